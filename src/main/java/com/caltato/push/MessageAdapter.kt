/*
 * Shows stored messages as rows, diffing each submitted list against the shown one. Rows are
 * matched by message id, and a row is rebound only when any field of its Message differs, so a
 * changed read flag refreshes just that row.
 */
package com.caltato.push

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of item_message. A tap calls onClick, a long press onDelete; swipes are handled by the
 * activity's ItemTouchHelper through getMessageAt.
 */
class MessageAdapter(
    private val onClick: (Message) -> Unit,
    private val onSwipe: (Message) -> Unit,
    private val onDelete: (Message) -> Unit
) : ListAdapter<Message, MessageAdapter.MessageViewHolder>(MessageDiffCallback) {

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textTitle: TextView = view.findViewById(R.id.textTitle)
        val textMessage: TextView = view.findViewById(R.id.textMessage)
        val textTime: TextView = view.findViewById(R.id.textTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = getItem(position)
        holder.textTitle.text = message.title
        holder.textMessage.text = message.message
        holder.textTime.text = message.createdAt
        // Listeners are reset on every bind to capture this row's current Message; a recycled view
        // would otherwise keep the callbacks of its previous item.
        holder.itemView.setOnClickListener { onClick(message) }
        holder.itemView.setOnLongClickListener {
            onDelete(message)
            // Returning true consumes the long press, so releasing the finger does not also fire
            // the click listener.
            true
        }
    }

    /**
     * Reads the list as of the last applied diff and throws for a position outside currentList.
     */
    fun getMessageAt(position: Int): Message = getItem(position)

    private object MessageDiffCallback : DiffUtil.ItemCallback<Message>() {
        override fun areItemsTheSame(oldItem: Message, newItem: Message) = oldItem.id == newItem.id
        // Message is a data class, so == compares all seven fields, isRead included.
        override fun areContentsTheSame(oldItem: Message, newItem: Message) = oldItem == newItem
    }
}

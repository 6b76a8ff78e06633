/*
 * Shows one received message in a Material alert dialog. newInstance copies the message fields
 * into the fragment arguments, and onCreateDialog reads them back to fill the bound layout, so the
 * dialog is built only from those arguments. Optional JSON data is pretty-printed through
 * formatJson or hidden.
 */
package com.caltato.push

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.caltato.push.databinding.DialogMessageDetailBinding

class MessageDetailDialog : DialogFragment() {

    companion object {
        private const val ARG_MESSAGE_ID = "message_id"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_DATA = "data"
        private const val ARG_CREATED_AT = "created_at"

        /**
         * Fields are stored as given, so a null field comes back as null; onCreateDialog turns
         * null title, message and time into empty strings but keeps null data.
         */
        fun newInstance(message: Message): MessageDetailDialog {
            val dialog = MessageDetailDialog()
            val args = Bundle().apply {
                putInt(ARG_MESSAGE_ID, message.id)
                putString(ARG_TITLE, message.title)
                putString(ARG_MESSAGE, message.message)
                putString(ARG_DATA, message.data)
                putString(ARG_CREATED_AT, message.createdAt)
            }
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogMessageDetailBinding.inflate(layoutInflater)

        val title = arguments?.getString(ARG_TITLE) ?: ""
        val message = arguments?.getString(ARG_MESSAGE) ?: ""
        val data = arguments?.getString(ARG_DATA)
        val createdAt = arguments?.getString(ARG_CREATED_AT) ?: ""

        binding.textTitle.text = title
        binding.textMessage.text = message
        binding.textTime.text = "Получено: $createdAt"

        // Показать JSON data если есть
        if (!data.isNullOrEmpty()) {
            // The label and the value are shown or hidden together, and an empty data string is
            // treated the same as a null one.
            binding.textData.visibility = View.VISIBLE
            binding.textDataLabel.visibility = View.VISIBLE
            binding.textData.text = formatJson(data)
        } else {
            binding.textData.visibility = View.GONE
            binding.textDataLabel.visibility = View.GONE
        }

        // The close button has no listener because the alert dialog dismisses itself when it is
        // tapped.
        return MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setPositiveButton("Закрыть", null)
            .create()
    }

    /**
     * Any parse failure returns the input unchanged, so non-JSON data is still shown; for example
     * {"a":1} becomes a three-line block indented by two spaces.
     */
    private fun formatJson(json: String): String {
        return try {
            val gson = GsonBuilder().setPrettyPrinting().create()
            val jsonElement = JsonParser.parseString(json)
            gson.toJson(jsonElement)
        } catch (e: Exception) {
            json
        }
    }
}

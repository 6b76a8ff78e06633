/*
 * Holds a send result; Gson maps the message_id and queued_at keys, and every field except success
 * may be null.
 */
package com.caltato.push

import com.google.gson.annotations.SerializedName

data class SendResponse(
    val success: Boolean,
    @SerializedName("message_id")
    val messageId: Int?,
    val token: String?,
    @SerializedName("queued_at")
    val queuedAt: String?
)

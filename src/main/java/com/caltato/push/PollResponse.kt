/*
 * Holds one poll reply parsed by Gson, with polled_at and wait_time mapped by name.
 */
package com.caltato.push

import com.google.gson.annotations.SerializedName

data class PollResponse(
    val success: Boolean,
    val messages: List<ApiMessage>?,
    val count: Int?,
    @SerializedName("polled_at") val polledAt: String?,
    @SerializedName("wait_time") val waitTime: Int?
)

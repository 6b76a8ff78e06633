/*
 * Gson-mapped server message; the JSON key created_at fills createdAt, and data may be null.
 */
package com.caltato.push

import com.google.gson.annotations.SerializedName

data class ApiMessage(
    val id: Int,
    val title: String,
    val message: String,
    val data: Map<String, Any>?,
    @SerializedName("created_at")
    val createdAt: String
)

/*
 * Holds a server reply: a success flag with optional message and error text.
 */
package com.caltato.push

data class UpdateSettingsResponse(
    val success: Boolean,
    val message: String?,
    val error: String?
)

/*
 * Holds the server's reply to a device-token registration request.
 */
package com.caltato.push

data class RegisterDeviceTokenResponse(
    val success: Boolean,
    val message: String?,
    val error: String?
)

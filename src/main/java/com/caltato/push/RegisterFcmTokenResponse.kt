package com.caltato.push

/**
 * DTO-модели для Retrofit
 */
data class RegisterFcmTokenResponse(
    val success: Boolean,
    val message: String?,
    val error: String?
)

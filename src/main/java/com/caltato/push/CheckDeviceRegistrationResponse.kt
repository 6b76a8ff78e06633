package com.caltato.push

// Ответ на проверку регистрации устройства
data class CheckDeviceRegistrationResponse(
    val success: Boolean,
    val registered: Boolean,
    val device_token: String?,
    val fcm_enabled: Boolean?,
    val registered_at: String?,
    val error: String?
)

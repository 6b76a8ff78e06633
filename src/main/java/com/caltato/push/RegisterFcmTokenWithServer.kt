/*
 * Sends the FCM token and its enabled flag to the server under the given device token, logging the
 * outcome.
 */
package com.caltato.push

import android.util.Log

/**
 * Выполняет регистрацию FCM токена на сервере
 */
internal suspend fun registerFcmTokenWithServer(deviceToken: String, fcmToken: String, fcmEnabled: Boolean) {
    try {
        val response = RetrofitClient.api.registerFcmToken(
            deviceToken,
            fcmToken,
            fcmEnabled
        )
        // A rejected request and a network exception are both only logged, and nothing is
        // returned, so callers cannot tell success from failure.
        if (response.success) {
            if (SettingsActivity.DEBUG) {
                Log.d("PushClient.Settings", "FCM токен зарегистрирован: ${response.message}")
            }
        } else {
            Log.e("PushClient.Settings", "Ошибка регистрации FCM: ${response.error}")
        }
    } catch (e: Exception) {
        Log.e("PushClient.Settings", "Ошибка сети при регистрации FCM: ${e.message}")
    }
}

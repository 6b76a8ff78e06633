/*
 * Sends a new device token to the server through RetrofitClient. On success it marks the device as
 * registered in push_prefs and passes the token to the activity. Each activity callback runs on
 * the main thread.
 */
package com.caltato.push

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Регистрирует новый токен устройства на сервере
 */
internal suspend fun registerNewDeviceTokenAsync(activity: SettingsActivity, newToken: String) {
    // Exceptions from the request go to showRegisterNetworkError; a response with success false
    // goes to showRegistrationError instead.
    try {
        val response = RetrofitClient.api.registerDeviceToken(newToken)

        if (response.success) {
            if (SettingsActivity.DEBUG)
                Log.d(
                    "PushClient.Settings",
                    "Новый токен зарегистрирован на сервере: ${response.message}"
                )

            // Токен зарегистрирован - обновляем настройки
            val prefs = activity.getSharedPreferences("push_prefs", 0)
            // The device_registered key is the one sendPendingChangesAsync checks, so it is set
            // only after the server accepts the token.
            prefs.edit().putBoolean("device_registered", true).apply()

            // The activity callbacks may touch the UI, so they switch to the main dispatcher
            // whatever dispatcher the caller uses.
            withContext(Dispatchers.Main) {
                activity.onDeviceRegistered(newToken)
            }
        } else {
            Log.e("PushClient.Settings", "Ошибка регистрации: ${response.error}")
            withContext(Dispatchers.Main) {
                activity.showRegistrationError(response)
            }
        }

    } catch (e: Exception) {
        Log.e("PushClient.Settings", "Ошибка сети: ${e.message}")
        withContext(Dispatchers.Main) {
            activity.showRegisterNetworkError(e)
        }
    }
}

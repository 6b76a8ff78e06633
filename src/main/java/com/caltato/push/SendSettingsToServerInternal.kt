/*
 * Sends device settings to the server in the background. It first registers the FCM token when FCM
 * is on and a token exists, then calls updateSettings with the flags and poll interval. Outcomes
 * are only logged; nothing is returned to the caller or retried.
 */
package com.caltato.push

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "PushClient.Settings"

fun SettingsActivity.sendSettingsToServerInternal(
    deviceToken: String,
    fcmToken: String,
    fcmEnabled: Boolean,
    workManagerEnabled: Boolean,
    pollInterval: Int
) {
    // The new CoroutineScope is not tied to the activity, so the function returns at once and the
    // requests go on even if the screen closes.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // The token is sent only when FCM is on and the token is non-empty; with FCM off it is
            // never registered.
            if (fcmEnabled && fcmToken.isNotEmpty()) {
                // Регистрируем FCM токен
                if (SettingsActivity.DEBUG) {
                    Log.d(TAG, "Регистрация FCM токена на сервере")
                }

                val fcmResponse = RetrofitClient.api.registerFcmToken(
                    deviceToken = deviceToken,
                    fcmToken = fcmToken,
                    fcmEnabled = fcmEnabled
                )

                if (fcmResponse.success) {
                    if (SettingsActivity.DEBUG) {
                        Log.d(TAG, "FCM токен зарегистрирован: ${fcmResponse.message}")
                    }
                } else {
                    Log.e(TAG, "Ошибка регистрации FCM токена: ${fcmResponse.error}")
                }
            } else if (fcmEnabled) {
                Log.w(TAG, "FCM включён но токен пуст")
            }

            // Обновляем настройки
            if (SettingsActivity.DEBUG) {
                Log.d(TAG, "Отправка updateSettings: fcm_enabled=$fcmEnabled, workmanager_enabled=$workManagerEnabled")
            }

            // This runs even after a failed registration, because that branch only logs.
            val settingsResponse = RetrofitClient.api.updateSettings(
                deviceToken = deviceToken,
                fcmEnabled = fcmEnabled,
                workManagerEnabled = workManagerEnabled,
                pollInterval = pollInterval
            )

            if (settingsResponse.success) {
                if (SettingsActivity.DEBUG) {
                    Log.d(TAG, "Настройки отправлены: ${settingsResponse.message}")
                }
            } else {
                Log.e(TAG, "Ошибка отправки настроек: ${settingsResponse.error}")
            }

        } catch (e: Exception) {
            // If registerFcmToken throws, control jumps here and updateSettings is skipped.
            Log.e(TAG, "Ошибка сети при отправке настроек: ${e.message}", e)
        }
    }
}

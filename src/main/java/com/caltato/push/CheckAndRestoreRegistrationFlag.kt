/*
 * Asks the server whether the device token is registered. On a successful positive answer it
 * stores the device_registered flag in the given preferences and refreshes the on-screen status;
 * otherwise it registers the token through registerDeviceTokenSync. Exceptions thrown inside are
 * logged rather than rethrown.
 */
package com.caltato.push

import android.content.SharedPreferences
import android.util.Log

/**
 * Проверяет, зарегистрировано ли устройство на сервере и автоматически регистрирует его если нужно
 */
internal suspend fun SettingsActivity.checkAndRestoreRegistrationFlag(deviceToken: String, prefs: SharedPreferences) {
    try {
        if (SettingsActivity.DEBUG) {
            Log.d("PushClient.Settings", "Проверка регистрации устройства на сервере...")
        }
        val response = RetrofitClient.api.checkDeviceRegistration(deviceToken)
        // Both fields must be true, so a failed check (success false) falls through to
        // re-registration just like an unregistered device.
        if (response.success && response.registered) {
            if (SettingsActivity.DEBUG) {
                Log.d("PushClient.Settings", "Устройство найдено на сервере - устанавливаем флаг device_registered")
            }
            // apply() updates the in-memory value at once but writes to disk asynchronously.
            prefs.edit().putBoolean("device_registered", true).apply()

            // Обновляем статус на экране
            updateRegistrationStatus(deviceToken)
        } else {
            if (SettingsActivity.DEBUG) {
                Log.d("PushClient.Settings", "Устройство не найдено на сервере - регистрируем...")
            }

            // Автоматически регистрируем устройство
            val registerSuccess = registerDeviceTokenSync(deviceToken)
            if (registerSuccess) {
                if (SettingsActivity.DEBUG) {
                    Log.d("PushClient.Settings", "Устройство успешно зарегистрировано")
                }
            } else {
                // A failed registration only logs and leaves device_registered unset.
                Log.e("PushClient.Settings", "Ошибка регистрации устройства")
            }
        }
    } catch (e: Exception) {
        Log.e("PushClient.Settings", "Ошибка проверки устройства: ${e.message}")
    }
}

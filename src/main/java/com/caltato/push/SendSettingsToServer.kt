/*
 * Waits for an FCM token to show up in shared preferences, then checks the network. Online, it
 * hands everything to sendSettingsToServerInternal; offline, it stores the settings with
 * pendingManager and shows the offline notice on the main thread.
 */
package com.caltato.push

import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val TAG = "PushClient.Settings"

// Ждёт появления FCM токена (до 10 попыток по 500 мс), затем отправляет настройки или откладывает их
suspend fun SettingsActivity.sendSettingsToServerWhenTokenReady(
    prefs: SharedPreferences,
    fcmEnabled: Boolean,
    workManagerEnabled: Boolean,
    pollInterval: Int,
    deviceToken: String
) {
    var fcmToken = ""
    var attempt = 1
    val maxAttempts = 10
    val delayMs = 500L

    while (attempt <= maxAttempts) {
        // The delay comes before each read, so even a token that is already saved costs 500 ms;
        // with no token the loop gives up after 10 waits, about 5 s.
        delay(delayMs)
        // A null from getString is turned into "", so a missing key counts as no token.
        fcmToken = prefs.getString("fcm_token", "") ?: ""
        if (fcmToken.isNotEmpty()) {
            if (SettingsActivity.DEBUG) {
                Log.d(TAG, "FCM токен получен после $attempt попыток")
            }
            break
        }
        attempt++
    }

    // Проверяем интернет после ожидания токена
    if (NetworkUtils.isNetworkAvailable(this)) {
        // Интернет появился - отправляем
        sendSettingsToServerInternal(deviceToken, fcmToken, fcmEnabled, workManagerEnabled, pollInterval)
    } else {
        // Интернета нет - сохраняем в отложенные
        if (SettingsActivity.DEBUG) {
            Log.d(TAG, "Нет интернета после получения FCM - сохраняем в отложенные")
        }
        // If no token arrived in time, the empty fcmToken is saved as is.
        pendingManager.savePendingChanges(fcmEnabled, workManagerEnabled, pollInterval, fcmToken, deviceToken)
        withContext(Dispatchers.Main) {
            showOfflineSettingsSaved(this@sendSettingsToServerWhenTokenReady)
        }
    }
}

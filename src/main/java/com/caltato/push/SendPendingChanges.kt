/*
 * Replays offline settings changes in a fixed order: it registers a pending device token, gets an
 * FCM token, registers that token, sends the settings, then clears the pending store. If device
 * registration fails, it stops and keeps the pending changes. If the FCM steps fail, it only drops
 * the FCM token and still sends the settings.
 */
package com.caltato.push

import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Отправляет отложенные изменения на сервер
 */
internal suspend fun sendPendingChangesAsync(
    activity: SettingsActivity,
    pending: PendingSettingsManager.PendingChanges,
    prefs: SharedPreferences
) {
    // 1. Регистрируем устройство если токен был изменен offline
    val pendingToken = pending.deviceToken
    // Registration is skipped when the pending token is null or empty, or when device_registered
    // is already true. For example, a pending token with the flag set goes straight to step 2.
    if (!pendingToken.isNullOrEmpty() && !prefs.getBoolean("device_registered", false)) {
        if (SettingsActivity.DEBUG) Log.d("PushClient.Settings", "Регистрация устройства с отложенным токеном: ${pendingToken.take(20)}...")

        val success = activity.registerDeviceTokenSync(pendingToken)

        if (!success) {
            Log.e("PushClient.Settings", "Регистрация устройства НЕ удалась - останавливаем выполнение")
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "Ошибка регистрации устройства", Toast.LENGTH_LONG).show()
            }
            // Returning here skips step 5, so the pending changes stay stored.
            return
        } else {
            if (SettingsActivity.DEBUG) Log.d("PushClient.Settings", "Устройство успешно зарегистрировано - продолжаем")
        }
    }

    // 2. Получаем FCM токен
    var fcmToken: String = pending.fcmToken ?: ""

    // Проверяем, нужна ли инициализация FCM
    if (pending.fcmEnabled == true && fcmToken.isEmpty()) {
        if (SettingsActivity.DEBUG) Log.d("PushClient.Settings", "FCM включён но токен пуст - инициализируем FCM и ждём получения токена")

        (activity.application as PushApplication).initializeFcm()

        // Ждём появления токена (максимум 10 секунд)
        var attempts = 0
        val maxAttempts = 20  // 20 попыток = 10 секунд

        // Polls the fcm_token preference every 500 ms and stops at the first non-empty value. For
        // example, a value that appears before the third read ends the loop with attempts at 3,
        // about 1.5 seconds.
        while (attempts < maxAttempts && fcmToken.isEmpty()) {
            delay(500)  // Ждём 500ms
            fcmToken = prefs.getString("fcm_token", "") ?: ""
            attempts++
        }

        if (fcmToken.isNotEmpty()) {
            if (SettingsActivity.DEBUG) Log.d("PushClient.Settings", "FCM токен получен после $attempts попыток")
        } else {
            Log.w("PushClient.Settings", "FCM токен не получен после 10 секунд - продолжаем без него")
        }
    }

    // 3. Регистрируем FCM токен если он получен
    if (fcmToken.isNotEmpty()) {
        // A pending device token wins over the stored one. An empty but non-null pending token
        // stays empty, so FCM registration is skipped.
        val deviceToken = pending.deviceToken ?: prefs.getString("device_token", "") ?: ""
        if (deviceToken.isNotEmpty()) {
            if (SettingsActivity.DEBUG) Log.d("PushClient.Settings", "Регистрация FCM токена с device_token: ${deviceToken.take(20)}...")

            // A null fcmEnabled is sent as false.
            val success = activity.registerFcmTokenSync(
                deviceToken,
                fcmToken,
                pending.fcmEnabled ?: false
            )
            if (!success) {
                Log.w("PushClient.Settings", "Регистрация FCM токена НЕ удалась - продолжаем без него")
            }
        }
    }

    // 4. Отправляем настройки
    val fcmEnabled = pending.fcmEnabled ?: false
    val workmanagerEnabled = pending.workManagerEnabled ?: false
    // Unset pending values are sent as false, false and 15.
    val pollInterval = pending.pollInterval ?: 15
    // Unlike step 3, this reads only the stored device_token, ignoring pending.deviceToken. It
    // sends an empty string if nothing is stored.
    val deviceToken = prefs.getString("device_token", "") ?: ""

    if (SettingsActivity.DEBUG) Log.d("PushClient.Settings", "Отправка настроек с токеном: ${deviceToken.take(20)}...")

    // Unless this call throws, the code goes on to clear the pending changes.
    activity.sendSettingsToServerInternal(
        deviceToken,
        fcmToken,
        fcmEnabled,
        workmanagerEnabled,
        pollInterval
    )

    // 5. Очищаем pending изменения
    withContext(Dispatchers.Main) {
        // Clearing runs together with the UI updates on the main dispatcher.
        activity.pendingManager.clearPendingChanges()
        activity.hidePendingChanges()
        Toast.makeText(activity, "Настройки синхронизированы", Toast.LENGTH_SHORT).show()
    }
}

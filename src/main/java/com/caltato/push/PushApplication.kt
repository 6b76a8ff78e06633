/*
 * Creates the notification channel when the process starts and holds the push setup routines that
 * settings code calls later. reloadPushServices reads two switches from the "push_prefs"
 * preferences. It then turns the FcmMessagingService component on or off, fetches an FCM token
 * once, and schedules periodic PushWorker polling. All state these methods share lives in
 * "push_prefs": fcm_token, device_token, the pending registration flags, device_registered and
 * poll_interval. Server calls run in coroutines on Dispatchers.IO that are tied to no lifecycle,
 * so their outcome shows up only as saved preferences and log lines.
 */
package com.caltato.push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Класс приложения: канал уведомлений, FCM и WorkManager
 */
class PushApplication : Application() {

    companion object {
        private const val TAG = "PushClient"
        /**
         * Gates every Log.d call, so release builds skip debug output, while Log.w and Log.e calls
         * always run.
         */
        internal const val DEBUG = BuildConfig.DEBUG
        /**
         * Notifications posted to this id use the channel settings fixed in
         * createNotificationChannel.
         */
        const val NOTIFICATION_CHANNEL_ID = "push_notifications"
        const val WORK_NAME = "push_poll_work"
        const val PREF_POLL_INTERVAL = "poll_interval"
        /**
         * Matches the 15-minute floor applied by coerceAtLeast in schedulePeriodicPolling.
         */
        const val DEFAULT_POLL_INTERVAL_MINUTES = 15L
        const val PREF_FCM_ENABLED = "fcm_enabled"
        const val PREF_WORKMANAGER_ENABLED = "workmanager_enabled"

    }

    override fun onCreate() {
        super.onCreate()

        if (DEBUG) Log.d(TAG, "Application onCreate")

        // Any exception from channel creation is logged instead of escaping onCreate. onCreate
        // never calls initializePushServices, so push services start only through
        // reloadPushServices.
        try {
            // СОЗДАЁМ канал уведомлений при старте
            createNotificationChannel()

            if (DEBUG) Log.d(TAG, "Application инициализирован успешно (минимально)")

        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при инициализации приложения", e)
        }

    }

    /**
     * Инициализация push-сервисов по настройкам пользователя
     */
    private fun initializePushServices() {

        // Читаем настройки пользователя
        val prefs = getSharedPreferences("push_prefs", MODE_PRIVATE)
        // Both switches default to false, so when nothing has been saved the FCM component is
        // disabled and no polling is scheduled.
        val fcmEnabled = prefs.getBoolean(PREF_FCM_ENABLED, false)
        val workManagerEnabled = prefs.getBoolean(PREF_WORKMANAGER_ENABLED, false)

        if (DEBUG) Log.d(TAG, "Настройки: FCM=$fcmEnabled, WorkManager=$workManagerEnabled")

        // ВКЛЮЧАЕМ/ВЫКЛЮЧАЕМ FCM сервис через PackageManager
        setComponentEnabled(FcmMessagingService::class.java, fcmEnabled)

        // Инициализируем FCM только если сервис включен в настройках
        if (fcmEnabled) {
            // Запускаем инициализацию FCM
            initializeFcm()
        } else {
            if (DEBUG) Log.d(TAG, "FCM отключён - сервис деактивирован")
        }

        // There is no else branch, so switching polling off here leaves already queued work in
        // place; cancelWorkManager must be called to stop it.
        if (workManagerEnabled) {
            // WorkManager включён - запускаем периодический polling
            schedulePeriodicPolling()
        }
    }

    /**
     * Проверяет наличие device_token и регистрирует на сервере
     */
    internal fun ensureDeviceTokenExists(prefs: SharedPreferences) {
        // The "" default plus isNullOrEmpty treats a missing key and an empty value the same way.
        val existingDeviceToken = prefs.getString("device_token", "")

        if (existingDeviceToken.isNullOrEmpty()) {
            // Генерируем новый device_token
            val newDeviceToken = "push_" + UUID.randomUUID().toString().replace("-", "")

            // Сохраняем в SharedPreferences
            prefs.edit()
                .putString("device_token", newDeviceToken)
                .apply()

            if (DEBUG) Log.d(TAG, "Сгенерирован новый device_token: $newDeviceToken")

            // Without a network the token is kept as pending together with its value. Nothing in
            // this class reads these pending keys back.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                if (DEBUG) Log.d(TAG, "Нет интернета - сохраняем регистрацию в отложенные")

                // Откладываем регистрацию до появления сети
                prefs.edit()
                    .putBoolean("pending_device_registration", true)
                    .putString("pending_device_token", newDeviceToken)
                    .apply()
            } else {
                // Интернет есть - регистрируем
                CoroutineScope(Dispatchers.IO).launch {
                    // Небольшая задержка (500 мс) перед регистрацией
                    delay(500)
                    // Passing null as the old token means no deletion follows.
                    // registerDeviceTokenOnServer starts its own coroutine, so this outer one ends
                    // right after the call.
                    registerDeviceTokenOnServer(newDeviceToken, null)
                }
            }
        } else {
            if (DEBUG) Log.d(TAG, "Device token существует: ${existingDeviceToken.take(20)}...")
        }
    }

    /**
     * Регистрирует device_token на сервере
     */
    private fun registerDeviceTokenOnServer(newDeviceToken: String, oldDeviceToken: String?) {
        // A fresh scope is created for each call and is never cancelled, so the request keeps
        // running even if the caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (DEBUG) Log.d(TAG, "📝 Регистрация устройства на сервере...")

                val response = RetrofitClient.api.registerDeviceToken(newDeviceToken)

                // device_registered is written only on success. On failure or on an exception
                // nothing is stored and no retry is scheduled.
                if (response.success) {
                    if (DEBUG) Log.d(TAG, "✅ Устройство зарегистрировано: ${response.message}")

                    // СОХРАНЯЕМ ФЛАГ - регистрация уже выполнена
                    getSharedPreferences("push_prefs", MODE_PRIVATE)
                        .edit()
                        .putBoolean("device_registered", true)
                        .apply()

                    // Удаляем старый device_token (если был)
                    if (!oldDeviceToken.isNullOrEmpty()) {
                        // The old token is handled only after the new one is accepted, so the
                        // device is never left with no registered token.
                        deleteDeviceTokenFromServer(oldDeviceToken)
                    }
                } else {
                    Log.e(TAG, "❌ Ошибка регистрации: ${response.error}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Ошибка регистрации device_token: ${e.message}")
            }
        }
    }

    /**
     * Помечает старый device_token на удаление (только логирование)
     */
    private fun deleteDeviceTokenFromServer(deviceToken: String) {
        // Only writes a log line; no request is sent.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Пока просто логируем
                if (DEBUG) Log.d(TAG, "Старый токен $deviceToken помечен на удаление")
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка удаления: ${e.message}")
            }
        }
    }

    /**
     * Включает/выключает компоненты через PackageManager
     */
    fun setComponentEnabled(clazz: Class<*>, enabled: Boolean) {
        val component = ComponentName(this, clazz)

        // Проверяем текущее состояние и меняем только если нужно
        val currentState = packageManager.getComponentEnabledSetting(component)
        // getComponentEnabledSetting returns COMPONENT_ENABLED_STATE_DEFAULT for a component never
        // changed at runtime. The first call therefore always writes an explicit state, even when
        // the manifest state already matches.
        val targetState = if (enabled)
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        if (currentState != targetState) {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            packageManager.setComponentEnabledSetting(
                component,
                targetState,
                PackageManager.DONT_KILL_APP
            )
            if (DEBUG) Log.d(
                TAG,
                "${clazz.simpleName} ${if (enabled) "включён" else "выключен"} (состояние изменено)"
            )
        } else {
            if (DEBUG) Log.d(
                TAG,
                "${clazz.simpleName} уже ${if (enabled) "включён" else "выключен"} - пропускаем"
            )
        }
    }

    /**
     * Инициализация Firebase Cloud Messaging
     */
    fun initializeFcm() {
        val prefs = getSharedPreferences("push_prefs", MODE_PRIVATE)
        val existingToken = prefs.getString("fcm_token", "")

        // A stored token is never refreshed here. A new one is requested only when the key is
        // missing or empty.
        if (!existingToken.isNullOrEmpty()) {
            if (DEBUG) Log.d(
                TAG,
                "FCM токен уже существует (${existingToken.take(20)}...) - не запрашиваем повторный"
            )
            return // ✅ НЕ запрашиваем если токен уже есть
        }

        // When offline, this returns without a pending flag or retry; a later reloadPushServices
        // call tries again.
        if (!isNetworkAvailable()) {
            Log.w(TAG, "Нет сети - откладываем инициализацию FCM")
            return
        }
        try {
            val messaging = FirebaseMessaging.getInstance()

            // The token arrives asynchronously, so initializeFcm returns before it is saved. The
            // listener writes through the prefs object captured above.
            messaging.token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    if (DEBUG) Log.d(TAG, "FCM токен получен: $token")

                    // Сохраняем токен в SharedPreferences
                    prefs.edit()
                        .putString("fcm_token", token)
                        .apply()

                    if (DEBUG) Log.d(TAG, "FCM токен сохранён в SharedPreferences")
                } else {
                    Log.e(TAG, "Ошибка получения FCM токена: ${task.exception}")
                }
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown while starting the request. Failures of the token
            // task itself reach the listener's else branch.
            Log.e(TAG, "Ошибка получения FCM токена", e)
        }
    }

    /**
     * Создание канала уведомлений
     */
    private fun createNotificationChannel() {
        // IMPORTANCE_HIGH allows heads-up display. Creating a channel whose id already exists
        // updates its name and description, but the importance and sound set first stay in place.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Push уведомления",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления от Push API"
            // Null audio attributes leave the system default attributes for the sound.
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Запуск периодического polling через WorkManager
     */
    internal fun schedulePeriodicPolling() {
        val prefs = getSharedPreferences("push_prefs", MODE_PRIVATE)
        // Example: a stored value of 5 is raised to 15 and 30 stays 30, since WorkManager does not
        // run periodic work more often than every 15 minutes.
        val intervalMinutes = prefs.getLong(
            PREF_POLL_INTERVAL,
            DEFAULT_POLL_INTERVAL_MINUTES
        ).coerceAtLeast(15)  // Минимум 15 минут

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The CONNECTED constraint makes each run wait for a network, so the worker needs no
        // offline handling of its own.
        val periodicRequest = PeriodicWorkRequestBuilder<PushWorker>(
            intervalMinutes, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .addTag("push_poll")
            .build()

        // Under UPDATE an existing job with this name is changed in place rather than replaced, so
        // repeated calls keep a single job and apply a new interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest
        )

        if (DEBUG) Log.d(TAG, "WorkManager запланирован: интервал $intervalMinutes мин")
    }

    /**
     * Отмена периодического polling
     */
    fun cancelWorkManager() {
        try {
            // getInstance throws IllegalStateException when WorkManager has not been initialized,
            // and the catch below treats that as nothing to cancel.
            val workManager = WorkManager.getInstance(this)
            workManager.cancelUniqueWork(WORK_NAME)
            if (DEBUG) Log.d(TAG, "WorkManager задачи отменены")
        } catch (e: IllegalStateException) {
            // WorkManager не инициализирован — нечего отменять
            if (DEBUG) Log.d(TAG, "WorkManager не инициализирован — пропускаем отмену задач")
        }
    }

    /**
     * Проверяет наличие интернет-соединения
     */
    private fun isNetworkAvailable(): Boolean {
        return NetworkUtils.isNetworkAvailable(this)
    }

    /**
     * Публичный метод для вызова из настроек при смене переключателей
     */
    fun reloadPushServices() {
        if (DEBUG) Log.d(TAG, "Перезагрузка push-сервисов")
        // This is the only path in this class that applies the saved switches, so it must run
        // after they change.
        initializePushServices()
    }

}

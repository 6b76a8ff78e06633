/*
 * Fetches new push messages in the background and shows them. doWork reads the device token from
 * the push_prefs preferences and checks the network, then polls the server for messages newer than
 * the highest known ID. It stores each returned message in the database, records the batch's
 * highest ID under last_message_id, posts one notification per message and sends a broadcast. The
 * return value decides rescheduling: an empty token, no network or an unexpected exception gives
 * retry. A stop before starting or an UnknownHostException gives failure. Every other path gives
 * success, including a poll that returns nothing.
 */
package com.caltato.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import java.net.UnknownHostException

/**
 * Воркер для получения push-уведомлений в фоновом режиме
 */
class PushWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Opened on first use; device_token and last_message_id are both read from this file, and
     * last_message_id is also written to it.
     */
    private val sharedPreferences by lazy {
        applicationContext.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
    }
    
    private val database by lazy {
        AppDatabase.getInstance(applicationContext)
    }
    
    private val api by lazy {
        RetrofitClient.api
    }

    companion object {
        private const val TAG = "PushClient.Worker"
        /**
         * With this false, every Log.d call is skipped, while Log.w and Log.e still write.
         */
        private const val DEBUG = false
    }

    override suspend fun doWork(): Result {
        return try {
            // Проверяем отмену задачи
            if (isStopped) {
                if (DEBUG) Log.d(TAG, "❌ Задача отменена")
                // The stop is only checked once, before any work, so a stop later in the run is
                // not seen here.
                return Result.failure()
            }

            val token = getToken()
            // A missing key also ends here, because getToken turns it into an empty string.
            if (token.isEmpty()) {
                Log.w(TAG, "❌ Токен пуст")
                return Result.retry()
            }

            if (DEBUG) {
                Log.d(TAG, "========================================")
                Log.d(TAG, "🔧 PushWorker запущен")
                Log.d(TAG, "Токен: ${token.take(20)}...")
            }

            // Проверяем наличие сети
            if (!isNetworkAvailable()) {
                Log.w(TAG, "❌ Нет сети - пропускаем выполнение")
                // Returning retry lets the run happen again later instead of polling without a
                // connection.
                return Result.retry()
            }

            // Получаем последний ID сообщения
            val lastMessageId = maxOf(database.getMaxMessageId(), sharedPreferences.getLong("last_message_id", 0).toInt())
            // The stored Long is cut to Int by toInt and compared with the database maximum; with
            // a database max of 12 and a stored 9, the poll starts after 12.
            if (DEBUG) {
                Log.d(TAG, "📬 Последний ID сообщения: $lastMessageId")
            }

            // Запрашиваем новые сообщения
            if (DEBUG) {
                Log.d(TAG, "📡 Запрос к серверу (pollMessages)...")
            }
            // The poll starts after the highest ID in the database or in last_message_id, so
            // stored or deleted messages are not fetched again.
            val response = api.pollMessages(token, lastMessageId, 0)

            if (DEBUG) {
                Log.d(TAG, "📥 Ответ сервера: success=${response.success}, messages=${response.messages?.size ?: 0}")
            }
            val messages = response.messages
            // A reply with success false, or with a null or empty list, takes the else branch and
            // still ends in success, leaving last_message_id as it was.
            if (response.success && messages != null && messages.isNotEmpty()) {
                    if (DEBUG) {
                        Log.d(TAG, "💾 Вставка сообщений в БД (${messages.size})...")
                    }

                    // Сохраняем сообщения в БД
                    val messageEntities = messages.map { apiMsg ->
                            Message(
                            id = apiMsg.id,
                            token = token,
                            title = apiMsg.title,
                            message = apiMsg.message,
                            data = apiMsg.data?.let { 
                                // If serialization throws, data is stored as null and the message
                                // itself is still saved.
                                try { Gson().toJson(it) } catch (e: Exception) { null }
                            },
                            createdAt = apiMsg.createdAt
                        )
                    }

                    // Messages are inserted before the preference is updated and notifications are
                    // shown. If the insert throws, the general catch returns retry with
                    // last_message_id unchanged, so the same batch is polled again.
                    database.insertMessages(messageEntities)

                    if (DEBUG) {
                        Log.d(TAG, "💾 Сохранено сообщений: ${messageEntities.size}")
                        messageEntities.forEach { msg ->
                            Log.d(TAG, "  → Сообщение #${msg.id}: ${msg.title.take(30)}...")
                        }
                    }

                    // Обновляем last_message_id в SharedPreferences
                    val maxId = messageEntities.maxOfOrNull { it.id } ?: 0
                    // This stores the highest ID from this batch: for IDs 5, 7 and 6 it stores 7.
                    // The next poll starts from this key or the database's MAX(id), whichever is
                    // higher. apply writes in the background.
                    sharedPreferences.edit().putLong("last_message_id", maxId.toLong()).apply()
                    if (DEBUG) {
                        Log.d(TAG, "📝 last_message_id обновлён: $maxId")
                    }

                    // Показываем уведомления
                    if (DEBUG) {
                        Log.d(TAG, "🔔 Показ уведомлений...")
                    }
                    // Each notification uses the message ID both as its notification ID and as its
                    // PendingIntent request code.
                    showNotifications(messageEntities)

                    // Отправляем broadcast для обновления UI
                    val intent = Intent("com.caltato.push.MESSAGE_RECEIVED")
                    // The broadcast carries only the action string and no extras.
                    applicationContext.sendBroadcast(intent)
                    if (DEBUG) {
                        Log.d(TAG, "📡 Отправлен broadcast для обновления UI")
                    }

                    if (DEBUG) {
                        Log.d(TAG, "🔔 Уведомления показаны")
                        Log.d(TAG, "✅ PushWorker завершён успешно")
                        Log.d(TAG, "========================================")
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "ℹ️ Нет новых сообщений")
                        Log.d(TAG, "========================================")
                    }
                }

            Result.success()

        } catch (e: UnknownHostException) {
            // This catch must stay above the general Exception catch, or that one would take it
            // and return retry instead of failure.
            Log.w(TAG, "❌ Нет сети - пропускаем retry")
            Result.failure()
        } catch (e: Exception) {
            Log.e(TAG, "❌ Ошибка: ${e.message}", e)
            if (DEBUG) {
                Log.d(TAG, "========================================")
            }
            // Any other error, including a server or parse failure, schedules another attempt.
            Result.retry()
        }
    }

    /**
     * Проверяет наличие интернет-соединения
     */
    private fun isNetworkAvailable(): Boolean {
        return NetworkUtils.isNetworkAvailable(applicationContext)
    }

    /**
     * Получает токен из SharedPreferences
     */
    private fun getToken(): String {
        // The elvis operator covers a null value stored under the key.
        return sharedPreferences.getString("device_token", "") ?: ""
    }

    /**
     * Показывает уведомления для сообщений
     */
    private fun showNotifications(messages: List<Message>) {
        val notificationManager = 
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        messages.forEach { message ->
            // Создаём PendingIntent для открытия приложения
            val intent = Intent(applicationContext, MainActivity::class.java)
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
            // replaces any task the app already has open.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra("message_id", message.id)
            
            // The request code differs per message, so each notification opens with its own
            // message_id extra; if an ID repeats, FLAG_UPDATE_CURRENT replaces the earlier extras.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                message.id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Создаём уведомление
            val notification = NotificationCompat.Builder(applicationContext, PushApplication.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(message.title)
                .setContentText(message.message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // A repeated message ID replaces the notification already shown for it rather than
            // adding a second one.
            notificationManager.notify(message.id, notification)
        }
    }
}

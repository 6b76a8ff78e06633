/*
 * Turns each incoming FCM message into a system notification and keeps the FCM token in step with
 * the server. onMessageReceived builds a notification on PushApplication's channel that reopens
 * MainActivity in a fresh task. It posts that notification and then sends MESSAGE_RECEIVED so that
 * an open main screen can poll. onNewToken saves the token to push_prefs first. It then uploads it
 * off the main thread together with the stored device token and FCM switch, so the saved token
 * survives even if the upload fails.
 */
package com.caltato.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Приём FCM push: уведомление и сигнал главному экрану обновить список
 */
class FcmMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "PushClient.FCM"
        private const val DEBUG = false
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A notification payload wins over data keys of the same meaning.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: ""
        val text = remoteMessage.notification?.body ?: remoteMessage.data["message"] ?: ""
        if (DEBUG) Log.d(TAG, "📬 FCM сообщение: $title")

        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK drops any activities already in the app's task, so a
        // tap lands on a fresh MainActivity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which is fine because the intent carries no extras; Android 12 and later
        // require FLAG_IMMUTABLE or FLAG_MUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, PushApplication.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Each push gets its own id, so a new one does not replace the previous notification.
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // toInt keeps only the low 32 bits of the millisecond clock, so pushes arriving in
        // different milliseconds get different ids.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)

        // Открытый главный экран опрашивает сервер по этому сигналу
        sendBroadcast(Intent("com.caltato.push.MESSAGE_RECEIVED"))
    }

    override fun onNewToken(token: String) {
        if (DEBUG) Log.d(TAG, "Новый FCM токен: ${token.take(20)}...")
        val prefs = getSharedPreferences("push_prefs", MODE_PRIVATE)
        prefs.edit().putString("fcm_token", token).apply()

        val deviceToken = prefs.getString("device_token", "") ?: ""
        val fcmEnabled = prefs.getBoolean(PushApplication.PREF_FCM_ENABLED, false)
        // The scope is throwaway, so the upload is not tied to the service's lifetime and nothing
        // waits for its result.
        CoroutineScope(Dispatchers.IO).launch {
            registerFcmTokenWithServer(deviceToken, token, fcmEnabled)
        }
    }
}

/*
 * Checks the background paths against the routes that PushTest serves: the periodic PushWorker,
 * its Result for each failure kind, the token-deletion message, and both FcmMessagingService
 * callbacks. Each test sets routes and prefs first, then inspects recorded requests, the database,
 * and Robolectric's shadow notifications and broadcasts.
 */
package com.caltato.push

import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : PushTest() {

    /**
     * Has the same push_ plus 32 hex digits shape that the app generates.
     */
    private val token = "push_0123456789abcdef0123456789abcdef"

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Counts every broadcast sent from the app context since the test began, so the asserts
     * compare totals.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.count { it.action == action }

    /**
     * Runs a PushWorker directly, bypassing scheduling and constraints, and blocks until its
     * Result returns.
     */
    private fun doWork() = runBlocking { TestListenableWorkerBuilder<PushWorker>(app).build().doWork() }

    @Test
    fun scheduledWorkerPollsStoresNotifiesAndBroadcasts() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        prefs.edit().putString("device_token", token).apply()
        // With id 5 already stored, the worker must ask only for newer messages.
        AppDatabase.getInstance(app).insertMessages(listOf(Message(5, token, "Старое", "", null, "2026-12-01")))
        routes["poll.php"] = pollReply(message(6, "Первое", "2026-12-02"), message(8, "Второе", "2026-12-03"))

        app.schedulePeriodicPolling()
        // single() also checks that the unique work name produced exactly one enqueued request.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("push_poll_work").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            // A periodic request waits for its constraints and its first period; marking both as
            // met makes it run now.
            setAllConstraintsMet(id)
            setPeriodDelayMet(id)
        }
        // The worker runs asynchronously; one broadcast covers both new messages.
        waitUntil { broadcasts("com.caltato.push.MESSAGE_RECEIVED") == 1 }

        assertEquals("5", requestsTo("poll.php").single().requestUrl!!.queryParameter("last_message_id"))
        // The stored list is ordered by id, highest first.
        assertEquals(listOf(8, 6, 5), AppDatabase.getInstance(app).getAllMessages().map { it.id })
        // There is one notification per new message, compared as a set because order is not
        // checked.
        assertEquals(setOf("Первое", "Второе"), notifications().map { shadowOf(it).contentTitle.toString() }.toSet())

        AppDatabase.getInstance(app).deleteAllMessages()
        routes["poll.php"] = pollReply()
        doWork()
        // The table is empty, yet the worker still asks from 8, so the last seen id is kept apart
        // from the stored rows.
        assertEquals("8", requestsTo("poll.php").last().requestUrl!!.queryParameter("last_message_id"))
    }

    @Test
    fun workerResultRules() {
        // There is no device_token in prefs yet.
        assertEquals(Result.retry(), doWork()) // no token
        prefs.edit().putString("device_token", token).apply()

        routes["poll.php"] = pollReply()
        assertEquals(Result.success(), doWork()) // nothing new
        assertEquals(0, broadcasts("com.caltato.push.MESSAGE_RECEIVED"))

        // With no route, the request fails at the server and the worker asks to retry rather than
        // giving up.
        routes.remove("poll.php")
        assertEquals(Result.retry(), doWork()) // server error

        // The .invalid top-level domain is reserved and never resolves, so the request fails at
        // name lookup.
        System.setProperty("push.server", "http://push-server.invalid:8080")
        assertEquals(Result.failure(), doWork()) // unknown host

        offline()
        // The bad host is still set, yet being offline yields retry instead of failure.
        assertEquals(Result.retry(), doWork())
    }

    @Test
    fun tokenDeletedMessageClearsRegistrationAndBroadcasts() {
        prefs.edit().putString("device_token", token).putBoolean("device_registered", true).apply()
        // The worker recognises a message with this title as the server's token-deletion notice.
        routes["poll.php"] = pollReply(message(1, "Токен устройства удален", "2026-12-01"))

        assertEquals(Result.success(), doWork())
        // The default of true means this passes only if the flag was explicitly written as false.
        assertFalse(prefs.getBoolean("device_registered", true))
        assertEquals(1, broadcasts("com.caltato.push.TOKEN_DELETED"))
        // The notice itself is stored, so id 1 becomes the highest id and is not fetched again.
        assertEquals(1, AppDatabase.getInstance(app).getMaxMessageId())
    }

    @Test
    fun fcmPushNotifiesAndBroadcasts() {
        val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()
        // This is a data-only message, so title and text come from the title and message data
        // keys.
        service.onMessageReceived(RemoteMessage.Builder("push@fcm.googleapis.com")
            .addData("title", "Заголовок").addData("message", "Текст").build())

        val notification = shadowOf(notifications().single())
        assertEquals("Заголовок", notification.contentTitle.toString())
        assertEquals("Текст", notification.contentText.toString())
        assertEquals("push_notifications", notifications().single().channelId)
        assertEquals(1, broadcasts("com.caltato.push.MESSAGE_RECEIVED"))
    }

    @Test
    fun newFcmTokenIsStoredAndRegistered() {
        // fcm_enabled is the key read through PREF_FCM_ENABLED, as the true in the uploaded body
        // confirms.
        prefs.edit().putString("device_token", token).putBoolean("fcm_enabled", true).apply()
        routes["register_fcm_token.php"] = """{"success":true}"""
        Robolectric.buildService(FcmMessagingService::class.java).create().get().onNewToken("fcm-2")

        assertEquals("fcm-2", prefs.getString("fcm_token", ""))
        waitUntil { requestsTo("register_fcm_token.php").isNotEmpty() }
        // The form body lists device_token, fcm_token and fcm_enabled in that order.
        assertEquals("device_token=$token&fcm_token=fcm-2&fcm_enabled=true",
            requestsTo("register_fcm_token.php").single().body.readUtf8())
    }
}

/*
 * Robolectric tests of the settings screen against the mocked push server from PushTest. Each test
 * seeds shared preferences, routes and sometimes pending changes, then builds the activity, clicks
 * its views and checks preferences, view text and visibility, toasts, WorkManager state and the
 * form bodies the server received. Server replies arrive on other threads, so checks that depend
 * on them go through waitUntil. Sends that only go out after a delay are reached by first
 * advancing the main looper clock with idleSeconds. Offline tests call offline() before open() so
 * the activity sees no connection from its first check.
 */
package com.caltato.push

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.android.material.switchmaterial.SwitchMaterial
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : PushTest() {

    /**
     * Has the push_ plus 32 lowercase hex digits form that the tests demand of generated tokens,
     * so a new token can be told apart from it only by value.
     */
    private val token = "push_0123456789abcdef0123456789abcdef"

    @Before
    fun storeToken() {
        prefs.edit().putString("device_token", token).apply()
        // By default the registration check answers "registered" for this same token, so opening
        // the activity needs no register call unless a test replaces this route.
        routes["check_device_registration.php"] = """{"success":true,"registered":true,"device_token":"$token"}"""
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its on-open work
     * (registration check, version fetch) has been started when get() returns.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SettingsActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /**
     * readUtf8 drains the recorded body buffer, so each request's body can be read this way only
     * once.
     */
    private fun form(endpoint: String) = requestsTo(endpoint).last().body.readUtf8()

    /**
     * Advances the main looper clock, running tasks posted with delays that fall due within the
     * given seconds.
     */
    private fun idleSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun tokenIsShownAndCopied() {
        val activity = open()
        assertEquals(token, activity.text(R.id.textToken))

        activity.findViewById<View>(R.id.buttonCopyToken).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(token, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Токен скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openingWithoutTokenMakesAndRegistersOne() {
        // Clearing removes the token stored by storeToken, so the activity has to make one itself.
        prefs.edit().clear().apply()
        routes["register_device_token.php"] = """{"success":true,"message":"ok"}"""
        val activity = open()

        val made = prefs.getString("device_token", "")!!
        assertTrue(made.matches(Regex("push_[0-9a-f]{32}")))
        assertEquals(made, activity.text(R.id.textToken))
        // clone() keeps the recorded body intact while this condition is polled repeatedly.
        waitUntil { requestsTo("register_device_token.php").any { it.body.clone().readUtf8().contains(made) } }
    }

    @Test
    fun newTokenIsStoredShownAndRegistered() {
        routes["register_device_token.php"] = """{"success":true,"message":"ok"}"""
        val activity = open()
        activity.findViewById<View>(R.id.buttonNewToken).performClick()

        val newToken = prefs.getString("device_token", "")!!
        // The button must replace the stored token, not keep it, and the result must still have
        // the generated format.
        assertTrue(newToken != token && newToken.matches(Regex("push_[0-9a-f]{32}")))
        assertEquals(newToken, activity.text(R.id.textToken))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Устройство зарегистрировано" }
        assertTrue(form("register_device_token.php").contains("device_token=$newToken"))
        assertTrue(prefs.getBoolean("device_registered", false))
        assertTrue(activity.text(R.id.textRegistrationStatus).contains("Зарегистрировано"))
    }

    @Test
    fun newTokenRefusedOrUnreachableShowsTheError() {
        routes["register_device_token.php"] = """{"success":false,"error":"занят"}"""
        val activity = open()
        activity.findViewById<View>(R.id.buttonNewToken).performClick()
        // On a refusal the server's error text is appended to the toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка регистрации: занят" }
        // The default here is true, so this passes only if the activity wrote false.
        assertFalse(prefs.getBoolean("device_registered", true))

        // With the route gone the dispatcher answers 404, which surfaces as a network error that
        // includes the HTTP code.
        routes.remove("register_device_token.php")
        activity.findViewById<View>(R.id.buttonNewToken).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Ошибка сети: HTTP 404") }
    }

    @Test
    fun newTokenOfflineIsKeptPending() {
        // Going offline before open() means the activity starts without a connection.
        offline()
        val activity = open()
        activity.findViewById<View>(R.id.buttonNewToken).performClick()

        val newToken = prefs.getString("device_token", "")!!
        assertEquals(newToken, PendingSettingsManager(app).getPendingChanges().deviceToken)
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutPendingChanges))
        assertEquals("Нет интернета - настройки сохранены локально", ShadowToast.getTextOfLatestToast())
        // While offline the new token is only queued; nothing is sent.
        assertTrue(requestsTo("register_device_token.php").isEmpty())
    }

    @Test
    fun registrationIsCheckedOnOpenAndRefreshedWhenTheServerDeletesTheToken() {
        // The server reports the stored token as unknown, so the activity must register it on its
        // own.
        routes["check_device_registration.php"] = """{"success":true,"registered":false}"""
        routes["register_device_token.php"] = """{"success":true,"message":"ok"}"""
        val activity = open()
        waitUntil { prefs.getBoolean("device_registered", false) }
        waitUntil { activity.text(R.id.textRegistrationStatus).contains("Зарегистрировано:") }
        assertTrue(form("register_device_token.php").contains("device_token=$token"))

        // A stored message with this title, carrying the device token, is what makes the screen
        // drop back to "not registered".
        AppDatabase.getInstance(app).insertMessages(listOf(Message(1, token, "Токен устройства удален", "", null, "2026-12-01")))
        waitUntil { activity.text(R.id.textRegistrationStatus).contains("Не зарегистрировано") }
    }

    @Test
    fun registeredOnServerSetsTheFlagWithoutRegistering() {
        val activity = open()
        waitUntil { activity.text(R.id.textRegistrationStatus).contains("Зарегистрировано:") }
        assertTrue(requestsTo("register_device_token.php").isEmpty())
    }

    @Test
    fun fcmSwitchSavesReloadsShowsTokenAndSendsSettings() {
        // Initialises the default Firebase app before the switch turns the FCM path on.
        FirebaseApp.initializeApp(app)
        prefs.edit().putString("fcm_token", "fcm-1").apply()
        routes["register_fcm_token.php"] = """{"success":true}"""
        routes["update_settings.php"] = """{"success":true}"""
        val activity = open()
        // The FCM token card stays hidden while FCM is off.
        assertEquals(View.GONE, activity.visibility(R.id.cardFcmToken))

        activity.findViewById<SwitchMaterial>(R.id.switchFcm).performClick()
        assertTrue(prefs.getBoolean("fcm_enabled", false))
        val state = app.packageManager.getComponentEnabledSetting(ComponentName(app, FcmMessagingService::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state)
        assertEquals(View.VISIBLE, activity.visibility(R.id.cardFcmToken))
        assertEquals("fcm-1", activity.text(R.id.textFcmToken))

        // The settings send reaches the server only after this delay has run.
        idleSeconds(1)
        waitUntil { requestsTo("update_settings.php").isNotEmpty() }
        assertTrue(form("register_fcm_token.php").contains("fcm_token=fcm-1"))
        // Checks the exact field order, and that with nothing stored workmanager_enabled defaults
        // to false and poll_interval to 15.
        assertEquals("device_token=$token&fcm_enabled=true&workmanager_enabled=false&poll_interval=15", form("update_settings.php"))
    }

    @Test
    fun settingsChangedOfflineAreKeptPending() {
        offline()
        val activity = open()
        // Toggled offline, the switch value goes into pending changes instead of a request.
        activity.findViewById<SwitchMaterial>(R.id.switchFcm).performClick()

        val pending = PendingSettingsManager(app).getPendingChanges()
        assertEquals(true, pending.fcmEnabled)
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutPendingChanges))
        assertTrue(activity.text(R.id.textPendingChanges).contains("FCM: вкл"))
        assertTrue(requestsTo("update_settings.php").isEmpty())
    }

    @Test
    fun workManagerSwitchSchedulesAndCancelsPolling() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        routes["update_settings.php"] = """{"success":true}"""
        val activity = open()
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchWorkManager)
        // single() also asserts that exactly one work entry exists under the unique name.
        fun state() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("push_poll_work").get().single().state

        switch.performClick()
        assertTrue(prefs.getBoolean("workmanager_enabled", false))
        assertEquals(WorkInfo.State.ENQUEUED, state())
        assertEquals(View.VISIBLE, activity.visibility(R.id.cardInterval))
        // Six seconds of looper time pass before the settings request is expected.
        idleSeconds(6)
        waitUntil { requestsTo("update_settings.php").isNotEmpty() }
        assertTrue(form("update_settings.php").contains("workmanager_enabled=true"))

        // Switching off cancels the same unique work instead of removing it, so its state reads
        // CANCELLED.
        switch.performClick()
        assertEquals(WorkInfo.State.CANCELLED, state())
        assertEquals(View.GONE, activity.visibility(R.id.cardInterval))
    }

    @Test
    fun pollIntervalIsSavedRescheduledAndSent() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        prefs.edit().putBoolean("workmanager_enabled", true).apply()
        routes["update_settings.php"] = """{"success":true}"""
        val activity = open()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerInterval)
        // With no interval stored, the spinner starts on the 15-minute entry.
        assertEquals("15 мин", spinner.selectedItem)

        // Calls the listener directly as a user selection would; position 2 maps to 60 minutes, as
        // the next assertion shows.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 2, 2)
        assertEquals(60L, prefs.getLong("poll_interval", 0))
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("push_poll_work").get().single().state)
        assertEquals("Интервал сохранён", ShadowToast.getTextOfLatestToast())
        idleSeconds(6)
        waitUntil { requestsTo("update_settings.php").isNotEmpty() }
        // poll_interval is the last form field, so endsWith pins its value.
        assertTrue(form("update_settings.php").endsWith("poll_interval=60"))
    }

    @Test
    fun networkStatusFollowsTheConnection() {
        // Each open() builds a new activity, which reads the connection state when it is created.
        assertEquals("Сеть: подключена", open().text(R.id.textNetworkStatus))
        offline()
        assertEquals("Сеть: нет подключения", open().text(R.id.textNetworkStatus))
    }

    @Test
    fun pendingChangesAreShownAndSent() {
        // Saved before open() so the activity shows the pending block on start.
        PendingSettingsManager(app).savePendingChanges(workManagerEnabled = true, pollInterval = 30, deviceToken = token)
        routes["register_device_token.php"] = """{"success":true}"""
        routes["update_settings.php"] = """{"success":true}"""
        val activity = open()
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutPendingChanges))
        assertTrue(activity.text(R.id.textPendingChanges).contains("интервал: 30 мин"))
        // Set after open() because the default check reply marks the device registered on open;
        // clearing the flag makes the send path register the token first.
        prefs.edit().putBoolean("device_registered", false).apply()

        activity.findViewById<View>(R.id.buttonSendPending).performClick()
        waitUntil { activity.visibility(R.id.layoutPendingChanges) == View.GONE }
        assertFalse(PendingSettingsManager(app).hasPendingChanges())
        // The token is registered before the settings are sent, and the settings body carries the
        // pending values.
        assertTrue(form("register_device_token.php").contains("device_token=$token"))
        waitUntil { requestsTo("update_settings.php").isNotEmpty() }
        assertEquals("device_token=$token&fcm_enabled=false&workmanager_enabled=true&poll_interval=30", form("update_settings.php"))
    }

    @Test
    fun pendingChangesStayWhenTheTokenIsRefused() {
        // Only a token is pending, so the send path's first step is registration.
        PendingSettingsManager(app).savePendingChanges(deviceToken = token)
        routes["register_device_token.php"] = """{"success":false,"error":"нет"}"""
        val activity = open()
        prefs.edit().putBoolean("device_registered", false).apply()

        activity.findViewById<View>(R.id.buttonSendPending).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка регистрации устройства" }
        // A refused registration keeps the pending changes and the visible block, and no settings
        // are sent.
        assertTrue(PendingSettingsManager(app).hasPendingChanges())
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutPendingChanges))
        assertTrue(requestsTo("update_settings.php").isEmpty())
    }

    @Test
    fun newerVersionShowsTheUpdateCard() {
        // version_code is above the installed build, so an update is offered.
        routes["version.json"] = """{"version_code":20015,"version_name":"2.0.15","release_date":"2026-12-10",
            "release_notes":"Исправления","download_url":"https://updates.example/app.apk"}"""
        val activity = open()
        waitUntil { activity.visibility(R.id.cardUpdateAvailable) == View.VISIBLE }
        assertEquals("Доступно обновление", activity.text(R.id.textUpdateTitle))
        assertEquals("Версия 2.0.15 (2026-12-10)", activity.text(R.id.textUpdateVersion))
        assertEquals("Исправления", activity.text(R.id.textUpdateNotes))
        // The version file is fetched once, from the root of the configured push server.
        assertEquals("/version.json", requestsTo("version.json").single().path)
    }

    @Test
    fun sameVersionShowsNoUpdateCard() {
        // Same version_code as the installed build, so no update is offered.
        routes["version.json"] = """{"version_code":20014,"version_name":"2.0.14","release_date":"",
            "release_notes":"","download_url":""}"""
        val activity = open()
        waitUntil { requestsTo("version.json").isNotEmpty() }
        // Gives the reply time to be handled before asserting the card stayed hidden.
        idleSeconds(1)
        assertEquals(View.GONE, activity.visibility(R.id.cardUpdateAvailable))
    }

    @Test
    fun aboutShowsTheVersion() {
        // The about text includes the installed version name.
        assertTrue(open().text(R.id.textAbout).contains("2.0.14"))
    }
}

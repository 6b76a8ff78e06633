/*
 * Lets the user view and replace the device token and toggle FCM, WorkManager and the poll
 * interval. Each change is written to push_prefs first, applied through PushApplication, and then
 * passed to sendSettings. sendSettings uploads at once when a network is present and otherwise
 * stores the values in PendingSettingsManager for the Send pending button. The registration badge
 * is redrawn from device_registered when the token changes or when a TOKEN_DELETED broadcast
 * arrives while the screen exists. An update check runs on each creation and fills the update card
 * only when checkForUpdate returns an update.
 */
package com.caltato.push

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.caltato.push.databinding.ActivitySettingsBinding
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Экран настроек: токен устройства, регистрация, FCM, WorkManager, интервал опроса, обновления
 */
class SettingsActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PushClient.Settings"
        // Для включения отладочных логов измените на true
        const val DEBUG = false
    }

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var prefs: SharedPreferences
    lateinit var pendingManager: PendingSettingsManager
    private lateinit var updateManager: UpdateManager

    // Сервер удалил токен: AppDatabase уже сбросил device_registered
    private val tokenDeletedReceiver = object : BroadcastReceiver() {
        // prefs is assigned in onCreate before this receiver is registered, so it is initialised
        // by the time any broadcast arrives.
        override fun onReceive(context: Context?, intent: Intent?) {
            updateRegistrationStatus(prefs.getString("device_token", "") ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        prefs = getSharedPreferences("push_prefs", MODE_PRIVATE)
        pendingManager = PendingSettingsManager(this)
        updateManager = UpdateManager(this)
        val app = application as PushApplication
        // Runs before device_token is read below, so the view and badge see whatever token this
        // call leaves in prefs.
        app.ensureDeviceTokenExists(prefs)

        val deviceToken = prefs.getString("device_token", "") ?: ""
        binding.textToken.text = deviceToken
        updateRegistrationStatus(deviceToken)
        binding.textAbout.text = getString(R.string.about_text, BuildConfig.VERSION_NAME)
        // The pending card is set once here from stored state; later offline saves update it
        // through showOfflineSettingsSaved and the pending helpers.
        if (pendingManager.hasPendingChanges()) showPendingChanges() else hidePendingChanges()

        // The registration flag check starts only when a network is present; offline, the badge
        // stays as stored.
        if (NetworkUtils.isNetworkAvailable(this)) {
            lifecycleScope.launch { checkAndRestoreRegistrationFlag(deviceToken, prefs) }
        }

        // RECEIVER_NOT_EXPORTED exists from Android 13 and limits delivery to this app's own
        // broadcasts; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(tokenDeletedReceiver, IntentFilter("com.caltato.push.TOKEN_DELETED"), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(tokenDeletedReceiver, IntentFilter("com.caltato.push.TOKEN_DELETED"))
        }

        binding.buttonCopyToken.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The copy comes from the view, which onCreate and the new-token button both keep
            // equal to the stored token.
            clipboard.setPrimaryClip(ClipData.newPlainText("device_token", binding.textToken.text))
            Toast.makeText(this, R.string.token_copied, Toast.LENGTH_SHORT).show()
        }

        binding.buttonNewToken.setOnClickListener {
            // Dashes are stripped, leaving push_ followed by 32 lowercase hex digits, the same
            // shape that firstLaunchStoresTokenAndLaterLaunchesKeepIt expects.
            val newToken = "push_" + UUID.randomUUID().toString().replace("-", "")
            // The new token is unregistered until the server accepts it.
            prefs.edit()
                .putString("device_token", newToken)
                .putBoolean("device_registered", false)
                .apply()
            binding.textToken.text = newToken
            // apply() updates the in-memory prefs at once, so this call already reads
            // device_registered as false before the disk write ends.
            updateRegistrationStatus(newToken)
            Toast.makeText(this, R.string.token_generated, Toast.LENGTH_SHORT).show()
            if (NetworkUtils.isNetworkAvailable(this)) {
                lifecycleScope.launch { registerNewDeviceTokenAsync(this@SettingsActivity, newToken) }
            } else {
                // Offline, only the token is queued here; the server learns about it when the
                // pending changes are sent.
                pendingManager.savePendingChanges(deviceToken = newToken)
                showOfflineSettingsSaved(this)
            }
        }

        // Each switch is set before its listener is attached, so restoring the saved state does
        // not save again, reload services or send settings.
        val fcmEnabled = prefs.getBoolean(PushApplication.PREF_FCM_ENABLED, false)
        binding.switchFcm.isChecked = fcmEnabled
        showFcmToken(fcmEnabled)
        binding.switchFcm.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PushApplication.PREF_FCM_ENABLED, isChecked).apply()
            // The flag is written before this call, so anything reloadPushServices reads from
            // push_prefs already has the new value.
            app.reloadPushServices()
            showFcmToken(isChecked)
            // sendSettings reads all values back from prefs, so it must run after the edit above.
            sendSettings()
        }

        val workManagerEnabled = prefs.getBoolean(PushApplication.PREF_WORKMANAGER_ENABLED, false)
        binding.switchWorkManager.isChecked = workManagerEnabled
        binding.cardInterval.visibility = if (workManagerEnabled) View.VISIBLE else View.GONE
        binding.switchWorkManager.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(PushApplication.PREF_WORKMANAGER_ENABLED, isChecked).apply()
            // Turning polling on reschedules through reloadPushServices; turning it off cancels
            // the work directly.
            if (isChecked) app.reloadPushServices() else app.cancelWorkManager()
            binding.cardInterval.visibility = if (isChecked) View.VISIBLE else View.GONE
            sendSettings()
        }

        // Each entry of poll_intervals starts with its minutes.
        val intervals = resources.getStringArray(R.array.poll_intervals).map { it.substringBefore(' ').toLong() }
        // indexOf returns -1 for a saved value missing from the array, and coerceAtLeast(0) then
        // shows the first entry; for example, a saved 20 with entries 15, 30 and 60 shows 15.
        // Passing false skips the selection animation.
        binding.spinnerInterval.setSelection(intervals.indexOf(pollInterval()).coerceAtLeast(0), false)
        binding.spinnerInterval.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner also reports the selection it starts with, which is already saved.
                if (intervals[position] == pollInterval()) return
                prefs.edit().putLong(PushApplication.PREF_POLL_INTERVAL, intervals[position]).apply()
                if (prefs.getBoolean(PushApplication.PREF_WORKMANAGER_ENABLED, false)) {
                    // The work is rescheduled only while polling is on; otherwise the new value
                    // just waits in prefs.
                    app.schedulePeriodicPolling()
                }
                Toast.makeText(this@SettingsActivity, R.string.interval_saved, Toast.LENGTH_SHORT).show()
                sendSettings()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.buttonSendPending.setOnClickListener {
            lifecycleScope.launch {
                // Pending changes are read when the button is clicked, so offline edits made after
                // the screen opened are included.
                sendPendingChangesAsync(this@SettingsActivity, pendingManager.getPendingChanges(), prefs)
            }
        }

        lifecycleScope.launch {
            // Bound to lifecycleScope, so the check is cancelled if the activity is destroyed
            // first; a null result leaves the card as laid out.
            val update = updateManager.checkForUpdate() ?: return@launch
            binding.textUpdateTitle.text = "Доступно обновление"
            binding.textUpdateVersion.text = "Версия ${update.versionName} (${update.releaseDate})"
            binding.textUpdateNotes.text = update.releaseNotes
            binding.cardUpdateAvailable.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // The label is refreshed only on resume; it does not follow connectivity changes while the
        // screen stays in front.
        binding.textNetworkStatus.text = if (NetworkUtils.isNetworkAvailable(this)) {
            "Сеть: подключена"
        } else {
            "Сеть: нет подключения"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the single registerReceiver in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(tokenDeletedReceiver)
        updateManager.cleanup()
    }

    private fun pollInterval(): Long =
        prefs.getLong(PushApplication.PREF_POLL_INTERVAL, PushApplication.DEFAULT_POLL_INTERVAL_MINUTES)

    private fun showFcmToken(enabled: Boolean) {
        binding.cardFcmToken.visibility = if (enabled) View.VISIBLE else View.GONE
        // fcm_token is read again on each call, so switching FCM on shows the latest token saved
        // by the messaging service; if no token is stored, the view shows empty text.
        binding.textFcmToken.text = prefs.getString("fcm_token", "")
    }

    /**
     * Sends the current switches and interval, or keeps them pending while offline.
     */
    private fun sendSettings() {
        // Values are read again from prefs instead of being passed in, so every caller sends the
        // full current set, not only the value that changed.
        val fcmEnabled = prefs.getBoolean(PushApplication.PREF_FCM_ENABLED, false)
        val workManagerEnabled = prefs.getBoolean(PushApplication.PREF_WORKMANAGER_ENABLED, false)
        val deviceToken = prefs.getString("device_token", "") ?: ""
        if (NetworkUtils.isNetworkAvailable(this)) {
            lifecycleScope.launch {
                // The interval is stored in minutes as a Long and sent as an Int.
                sendSettingsToServerWhenTokenReady(prefs, fcmEnabled, workManagerEnabled, pollInterval().toInt(), deviceToken)
            }
        } else {
            // All three values are queued together; the device token is not part of this offline
            // save.
            pendingManager.savePendingChanges(fcmEnabled, workManagerEnabled, pollInterval().toInt())
            showOfflineSettingsSaved(this)
        }
    }

    fun updateRegistrationStatus(token: String) {
        val registered = prefs.getBoolean("device_registered", false)
        binding.layoutRegistrationStatus.setBackgroundResource(
            if (registered) R.drawable.bg_status_registered else R.drawable.bg_status_pending
        )
        // take(20) shows at most 20 characters; a 37-character token of push_ plus 32 hex digits
        // shows as push_ plus its first 15 digits.
        binding.textRegistrationStatus.text = if (registered) {
            "✅ Зарегистрировано: ${token.take(20)}..."
        } else {
            "⏳ Не зарегистрировано"
        }
    }

    /**
     * Registers the token and sets device_registered on success; errors are shown, not thrown.
     */
    suspend fun registerDeviceTokenSync(token: String): Boolean {
        // The request runs on the caller's dispatcher, while UI updates switch to Main explicitly,
        // so this can be called from IO.
        return try {
            val response = RetrofitClient.api.registerDeviceToken(token)
            if (response.success) {
                // The flag is written before the UI refresh so that the refresh sees the
                // registered state.
                prefs.edit().putBoolean("device_registered", true).apply()
                withContext(Dispatchers.Main) { syncRegistrationStatus(token) }
                true
            } else {
                Log.e(TAG, "Ошибка регистрации: ${response.error}")
                withContext(Dispatchers.Main) { showSyncRegistrationError(response) }
                false
            }
        } catch (e: Exception) {
            // Any exception, including an unreadable reply, is shown and turned into false;
            // nothing propagates to the caller.
            Log.e(TAG, "Ошибка сети: ${e.message}")
            withContext(Dispatchers.Main) { showSyncNetworkError(e) }
            false
        }
    }

    /**
     * Like registerDeviceTokenSync but silent on screen: failures are only logged, and
     * device_registered is left untouched.
     */
    suspend fun registerFcmTokenSync(deviceToken: String, fcmToken: String, enabled: Boolean): Boolean {
        return try {
            val response = RetrofitClient.api.registerFcmToken(deviceToken, fcmToken, enabled)
            if (!response.success) Log.e(TAG, "Ошибка регистрации FCM: ${response.error}")
            response.success
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка сети при регистрации FCM: ${e.message}")
            false
        }
    }

    fun showPendingChanges() {
        val pending = pendingManager.getPendingChanges()
        // Only the fields that are set add a line under the heading; for example, pending FCM off
        // plus interval 30 gives three lines in total.
        val lines = mutableListOf("Не отправлено на сервер:")
        // isNullOrEmpty treats an empty token the same as no token change.
        if (!pending.deviceToken.isNullOrEmpty()) lines.add("• новый токен устройства")
        pending.fcmEnabled?.let { lines.add("• FCM: ${if (it) "вкл" else "выкл"}") }
        pending.workManagerEnabled?.let { lines.add("• WorkManager: ${if (it) "вкл" else "выкл"}") }
        pending.pollInterval?.let { lines.add("• интервал: $it мин") }
        binding.textPendingChanges.text = lines.joinToString("\n")
        // The card shows even when nothing is pending, with only the heading; onCreate checks
        // hasPendingChanges before calling this.
        binding.layoutPendingChanges.visibility = View.VISIBLE
    }

    fun hidePendingChanges() {
        binding.layoutPendingChanges.visibility = View.GONE
    }
}

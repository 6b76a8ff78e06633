/*
 * Keeps setting changes that are not yet applied in the private push_pending preferences, along
 * with a flag and the time of the latest save. savePendingChanges writes only the arguments that
 * are not null, so repeated calls merge into one set. getPendingChanges reads the values back, and
 * clearPendingChanges erases the whole file.
 */
package com.caltato.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Менеджер для управления отложенными изменениями настроек
 */
class PendingSettingsManager(context: Context) {
    private val prefs: SharedPreferences = 
        context.getSharedPreferences("push_pending", Context.MODE_PRIVATE)

    /**
     * Проверить наличие отложенных изменений
     */
    fun hasPendingChanges(): Boolean {
        // False until the first save, and false again after clearPendingChanges.
        return prefs.getBoolean("has_pending_changes", false)
    }

    /**
     * Сохранить отложенные изменения
     */
    fun savePendingChanges(
        fcmEnabled: Boolean? = null,
        workManagerEnabled: Boolean? = null,
        pollInterval: Int? = null,
        fcmToken: String? = null,
        deviceToken: String? = null
    ) {
        val editor = prefs.edit()
        // The flag is set even when every argument is null, so a call with no values still counts
        // as a pending change.
        editor.putBoolean("has_pending_changes", true)
        
        // A null argument leaves the earlier stored value untouched; saving pollInterval 30 and
        // then fcmEnabled true keeps both values.
        fcmEnabled?.let { editor.putBoolean("pending_fcm_enabled", it) }
        workManagerEnabled?.let { editor.putBoolean("pending_workmanager_enabled", it) }
        pollInterval?.let { editor.putInt("pending_poll_interval", it) }
        fcmToken?.let { editor.putString("pending_fcm_token", it) }
        deviceToken?.let { editor.putString("pending_device_token", it) }
        
        // Сохранить timestamp последнего изменения
        editor.putLong("pending_timestamp", System.currentTimeMillis())
        
        // apply writes to disk later, but reads through these preferences see the new values at
        // once.
        editor.apply()
    }

    /**
     * Получить сохраненные изменения
     */
    fun getPendingChanges(): PendingChanges {
        // contains separates a stored false from a missing key, so booleans and the interval come
        // back as null when never saved and their defaults are not used. The tokens fall back to
        // an empty string instead, and the timestamp falls back to 0.
        return PendingChanges(
            fcmEnabled = if (prefs.contains("pending_fcm_enabled")) 
                prefs.getBoolean("pending_fcm_enabled", false) else null,
            workManagerEnabled = if (prefs.contains("pending_workmanager_enabled")) 
                prefs.getBoolean("pending_workmanager_enabled", false) else null,
            pollInterval = if (prefs.contains("pending_poll_interval")) 
                prefs.getInt("pending_poll_interval", 15) else null,
            fcmToken = prefs.getString("pending_fcm_token", ""),
            deviceToken = prefs.getString("pending_device_token", ""),
            timestamp = prefs.getLong("pending_timestamp", 0)
        )
    }

    /**
     * Очистить отложенные изменения
     */
    fun clearPendingChanges() {
        // clear removes every key in this file, including the flag, and not just the pending
        // values.
        prefs.edit().clear().apply()
    }

    data class PendingChanges(
        val fcmEnabled: Boolean?,
        val workManagerEnabled: Boolean?,
        val pollInterval: Int?,
        val fcmToken: String?,
        val deviceToken: String?,
        val timestamp: Long
    )
}

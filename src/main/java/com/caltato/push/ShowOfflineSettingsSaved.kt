/*
 * Shows the pending-changes state and a long toast saying the settings were saved locally.
 */
package com.caltato.push

import android.widget.Toast

/**
 * Показывает сообщение об отложенных изменениях
 */
internal fun showOfflineSettingsSaved(activity: SettingsActivity) {
    activity.showPendingChanges()
    Toast.makeText(activity, "Нет интернета - настройки сохранены локально", Toast.LENGTH_LONG).show()
}

/*
 * Confirms with a short toast, then refreshes the displayed status for the new token.
 */
package com.caltato.push

import android.widget.Toast

internal fun SettingsActivity.onDeviceRegistered(newToken: String) {
    Toast.makeText(this, "Устройство зарегистрировано", Toast.LENGTH_SHORT).show()
    updateRegistrationStatus(newToken)
}

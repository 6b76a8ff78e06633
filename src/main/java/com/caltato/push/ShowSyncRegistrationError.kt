/*
 * Shows the response's error text in a long toast, under a shorter prefix than
 * showRegistrationError.
 */
package com.caltato.push

import android.widget.Toast

internal fun SettingsActivity.showSyncRegistrationError(response: RegisterDeviceTokenResponse) {
    Toast.makeText(this, "Ошибка: ${response.error}", Toast.LENGTH_LONG).show()
}

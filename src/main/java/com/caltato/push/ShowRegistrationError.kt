/*
 * Shows the response's error text in a long toast, prefixed as a registration error.
 */
package com.caltato.push

import android.widget.Toast

internal fun SettingsActivity.showRegistrationError(response: RegisterDeviceTokenResponse) {
    Toast.makeText(this, "Ошибка регистрации: ${response.error}", Toast.LENGTH_LONG).show()
}

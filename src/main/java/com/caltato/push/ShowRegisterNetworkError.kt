/*
 * Shows the exception's message in a long toast, prefixed as a network error.
 */
package com.caltato.push

import android.widget.Toast

internal fun SettingsActivity.showRegisterNetworkError(e: Exception) {
    Toast.makeText(this, "Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
}

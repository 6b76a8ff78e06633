/*
 * Shows the exception's message in a long toast, with the same text as showRegisterNetworkError.
 */
package com.caltato.push

import android.widget.Toast

internal fun SettingsActivity.showSyncNetworkError(e: Exception) {
    Toast.makeText(this, "Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
}

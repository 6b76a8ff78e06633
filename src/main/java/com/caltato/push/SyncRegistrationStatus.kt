package com.caltato.push

/**
 * Обновляет статус регистрации на экране после успешной регистрации
 */
internal fun SettingsActivity.syncRegistrationStatus(newToken: String) {
    // Delegates to updateRegistrationStatus with the token it is given.
    updateRegistrationStatus(newToken)
}

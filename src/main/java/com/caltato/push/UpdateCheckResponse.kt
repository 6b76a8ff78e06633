/*
 * Holds the reply to an update check; min_sdk defaults to 21 and force_update to false.
 */
package com.caltato.push

data class UpdateCheckResponse(
    val version_code: Int,
    val version_name: String,
    val release_date: String,
    val release_notes: String,
    val download_url: String,
    val min_sdk: Int = 21,
    val force_update: Boolean = false
)

/*
 * Carries one push send: target token, title, message text, and an optional data map that defaults
 * to null.
 */
package com.caltato.push

data class SendRequest(
    val token: String,
    val title: String,
    val message: String,
    val data: Map<String, Any>? = null
)

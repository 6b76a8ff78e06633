package com.caltato.push

/**
 * Сообщение в локальной базе; поля совпадают со столбцами таблицы messages
 */
data class Message(
    val id: Int,
    val token: String,
    val title: String,
    val message: String,
    val data: String?,
    val createdAt: String,
    val isRead: Boolean = false
)

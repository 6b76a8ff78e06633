/*
 * Stores push messages in one local SQLite table, served through a single shared helper from
 * getInstance. That path must be used, because the prefs initializer reads appContext, which only
 * getInstance assigns. insertMessages first scans a batch for the token-deletion title, clears the
 * device_registered preference and broadcasts TOKEN_DELETED. It then upserts the whole batch in
 * one transaction. getAllMessages returns rows newest first by createdAt, getMaxMessageId reports
 * the highest stored id, and the delete methods remove one row or every row.
 */
package com.caltato.push

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class AppDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    
    companion object {
        private const val DATABASE_NAME = "push_database"
        private const val DATABASE_VERSION = 2 // Увеличено для добавления поля isRead
        private const val TAG = "PushClient.Database"
		private val DEBUG = false
        private var instance: AppDatabase? = null
        private lateinit var appContext: Context
        
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            if (instance == null) {
                // Assigned before construction because the prefs field initializer below reads
                // appContext.
                appContext = context.applicationContext
                instance = AppDatabase(context.applicationContext)
            }
            return instance!!
        }
    }
    
    private val prefs: SharedPreferences = appContext.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
    
    override fun onCreate(db: SQLiteDatabase) {
        // The id comes from the message itself rather than autoincrement, so a repeated id
        // collides and is handled by CONFLICT_REPLACE in insertMessages.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS messages (
                id INTEGER PRIMARY KEY,
                token TEXT NOT NULL,
                title TEXT NOT NULL,
                message TEXT NOT NULL,
                data TEXT,
                createdAt TEXT NOT NULL,
                isRead INTEGER DEFAULT 0
            )
        """)
    }
    
    /**
     * Only the step from version 1 exists; a database created fresh at version 2 already gets
     * isRead from onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Добавляем поле isRead если его не было
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN isRead INTEGER DEFAULT 0")
        }
    }
    
    fun insertMessages(messages: List<Message>) {
		if (DEBUG) Log.d(TAG, "🔍 Проверка сообщений на удаление токена...")
        messages.forEach { if (DEBUG) Log.d(TAG, "  📝 Заголовок: '${it.title}'") }
        
        // Only the first matching title triggers the flag and broadcast because of the break; that
        // message is still written to the table below like any other.
        for (message in messages) {
            // Проверяем, является ли это сообщение об удалении токена
            if (message.title == "Токен устройства удален") {
				if (DEBUG) Log.d(TAG, "  🗑️ НАЙДЕНО сообщение об удалении!")
			
                // Устанавливаем флаг (устанавливаем false вместо удаления)
                prefs.edit().putBoolean("device_registered", false).apply()
                val currentFlag = prefs.getBoolean("device_registered", true)
				if (DEBUG) {
                    Log.d(TAG, "  ✅ Проверка флага после записи: device_registered = $currentFlag")
                }
                // Отправляем broadcast через applicationContext
                appContext.sendBroadcast(Intent("com.caltato.push.TOKEN_DELETED"))
				if (DEBUG) Log.d(TAG, "  📡 Отправлен broadcast TOKEN_DELETED")
                break
            }
        }
		if (DEBUG) Log.d(TAG, "  🔍 Проверка завершена")
        
        val db = writableDatabase
        // All rows of the batch commit together or not at all; if one insert throws,
        // endTransaction rolls back the rows already written.
        db.beginTransaction()
        
        try {
            for (message in messages) {
                val values = ContentValues().apply {
                    put("id", message.id)
                    put("token", message.token)
                    put("title", message.title)
                    put("message", message.message)
                    put("data", message.data)
                    put("createdAt", message.createdAt)
                    put("isRead", if (message.isRead) 1 else 0)
                }
                
                // REPLACE rewrites the whole row, so the incoming isRead wins. For example, a
                // stored id 5 with isRead 1, received again with isRead false, becomes unread.
                db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
    
    fun getAllMessages(): List<Message> {
        val db = readableDatabase
        val messages = mutableListOf<Message>()
        
        // createdAt is TEXT, so DESC sorts strings; this matches time order only for a fixed,
        // sortable date format.
        val cursor = db.query(
            "messages",
            null,
            null,
            null,
            null,
            null,
            "createdAt DESC"
        )
        
        cursor.use {
            while (it.moveToNext()) {
                messages.add(
                    Message(
                        id = it.getInt(it.getColumnIndexOrThrow("id")),
                        token = it.getString(it.getColumnIndexOrThrow("token")),
                        title = it.getString(it.getColumnIndexOrThrow("title")),
                        message = it.getString(it.getColumnIndexOrThrow("message")),
                        data = it.getString(it.getColumnIndexOrThrow("data")),
                        createdAt = it.getString(it.getColumnIndexOrThrow("createdAt")),
                        isRead = it.getInt(it.getColumnIndexOrThrow("isRead")) == 1
                    )
                )
            }
        }
        
        return messages
    }
    
    fun getMaxMessageId(): Int {
        val db = readableDatabase
        // MAX is an aggregate, so it returns one row even when the table is empty, with NULL as
        // its value.
        val cursor = db.rawQuery("SELECT MAX(id) FROM messages", null)
        
        cursor.use {
            if (it.moveToFirst()) {
                return it.getInt(0)
            }
        }
        
        return 0
    }
    
    fun deleteMessage(messageId: Int) {
        val db = writableDatabase
        // An id with no row deletes nothing and raises no error.
        db.delete("messages", "id = ?", arrayOf(messageId.toString()))
    }
    
    fun deleteAllMessages() {
        val db = writableDatabase
        // A null where clause removes every row; the table itself remains.
        db.delete("messages", null, null)
    }
}

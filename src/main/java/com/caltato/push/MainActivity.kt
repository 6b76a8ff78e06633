/*
 * Shows push messages stored in a local database and keeps them in step with a server poll keyed
 * by a device token kept in the "push_prefs" preferences. refreshMessages fetches messages newer
 * than a remembered id, writes them to the database and then redraws the list from the database
 * through loadMessagesFromDb, so the screen always reflects stored rows rather than the raw
 * response. A poll runs on every resume, on each in-app broadcast received while the screen is
 * resumed, on pull-to-refresh and from the menu. Swipe, adapter callbacks and the menu delete rows
 * and redraw the same way. onCreate must create the token and the adapter before any of these
 * paths run.
 */
package com.caltato.push

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.caltato.push.databinding.ActivityMainBinding
import java.util.UUID
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var adapter: MessageAdapter
    /**
     * Created on first use, which is inside a coroutine or click handler rather than during
     * construction, when the activity context is not yet ready.
     */
    private val database by lazy { AppDatabase.getInstance(this) }

    companion object {
        private const val TAG = "PushClient"
        /**
         * Request code passed with the notification permission request so the result can be
         * matched to it.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST = 1001
        // Для включения отладочных логов измените на true
        private const val DEBUG = false
    }

    // BroadcastReceiver для авто-обновления при получении push
    private val messageReceiver = object : BroadcastReceiver() {
        // The intent's contents are ignored; any matching broadcast just triggers a full poll. It
        // fires only between onResume and onPause, because that is the only time the receiver is
        // registered.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (DEBUG) Log.d(TAG, "📬 Получено сообщение о новом уведомлении - обновляем список")
            refreshMessages()
        }
    }

    /**
     * The order matters: binding must exist before the toolbar, and setupRecyclerView must run
     * before any list load, because adapter is lateinit. checkToken runs here so that the first
     * onResume poll already finds a token.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Any setup failure is logged and shown as a long toast instead of ending the activity.
        try {
            if (DEBUG) Log.d(TAG, "onCreate: начало")
            
            // Инициализация View Binding
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            if (DEBUG) Log.d(TAG, "onCreate: layout установлен")
            
            setSupportActionBar(binding.toolbar)
            supportActionBar?.title = "Уведомления"
            if (DEBUG) Log.d(TAG, "onCreate: toolbar установлен")
            
            setupRecyclerView()
            setupSwipeRefresh()
            // The empty view stays up until the asynchronous database read below replaces it.
            showEmptyView()
            
            if (DEBUG) Log.d(TAG, "onCreate: UI настроен")
            
            checkToken()
            
            // Запрос разрешения на уведомления (Android 13+)
            requestNotificationPermission()
            
            if (DEBUG) Log.d(TAG, "onCreate: завершено")
            
            // Загрузка сообщений из БД
            lifecycleScope.launch {
                loadMessagesFromDb()
            }
        } catch (e: Exception) {
            Log.e(TAG, "onCreate: ошибка", e)
            Toast.makeText(this, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        if (DEBUG) Log.d(TAG, "onResume: загрузка сообщений")
        // This also runs right after onCreate, so the first start both loads stored rows and polls
        // the server.
        refreshMessages()
        
        // Регистрируем BroadcastReceiver для авто-обновления
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ a registration flag is required; RECEIVER_NOT_EXPORTED keeps other apps
            // from delivering this action to the receiver.
            registerReceiver(messageReceiver, IntentFilter("com.caltato.push.MESSAGE_RECEIVED"), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(messageReceiver, IntentFilter("com.caltato.push.MESSAGE_RECEIVED"))
        }
        if (DEBUG) Log.d(TAG, "📡 BroadcastReceiver зарегистрирован")
    }

    override fun onPause() {
        super.onPause()
        // Отмена регистрации BroadcastReceiver
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is caught and only logged.
            unregisterReceiver(messageReceiver)
            if (DEBUG) Log.d(TAG, "📡 BroadcastReceiver отрегистрирован")
        } catch (e: IllegalArgumentException) {
            if (DEBUG) Log.d(TAG, "📡 Receiver уже отрегистрирован")
        }
    }

    /**
     * Runs in lifecycleScope, so the poll is cancelled if the activity is destroyed. An empty or
     * missing token stops it early. Network and database errors are only logged. Example: the
     * highest stored id is 40 and last_message_id is 45, so the poll asks from 45; if ids 46 and
     * 47 come back, both are inserted, last_message_id becomes 47 and the list is reloaded.
     */
    private fun refreshMessages() {
        lifecycleScope.launch {
            try {
                val prefs = getSharedPreferences("push_prefs", MODE_PRIVATE)
                val token = prefs.getString("device_token", "") ?: ""

                if (token.isEmpty()) {
                    Log.w(TAG, "Токен пуст, не загружаем сообщения")
                    return@launch
                }
                
                if (DEBUG) {
                    Log.d(TAG, "========================================")
                    Log.d(TAG, "📡 refreshMessages() запущен")
                    Log.d(TAG, "Токен: ${token.take(20)}...")
                }

                // Берём last_id: больший из MAX(id) в базе данных и last_message_id
                val lastId = maxOf(database.getMaxMessageId(), prefs.getLong("last_message_id", 0).toInt())
                
                if (DEBUG) Log.d(TAG, "📬 Загрузка сообщений, last_id=$lastId")
                
                // The poll starts from the higher of the highest stored id and the
                // "last_message_id" preference, so deleted messages are not fetched again.
                val response = RetrofitClient.api.pollMessages(token, lastId, 0)
                
                if (DEBUG) Log.d(TAG, "📥 Ответ API: success=${response.success}, messages=${response.messages?.size ?: 0}")

                // A failed response, a null list and an empty list all take the "no new messages"
                // branch and leave the preference and the database unchanged.
                if (response.success && !response.messages.isNullOrEmpty()) {
                    if (DEBUG) Log.d(TAG, "✅ Получено сообщений: ${response.messages.size}")
                    
                    // Сохраняем в БД
                    val entities = response.messages.map { msg ->
                        Message(
                            id = msg.id,
                            token = token,
                            title = msg.title,
                            message = msg.message,
                            data = msg.data?.let { Gson().toJson(it) },
                            createdAt = msg.createdAt
                        )
                    }
                    database.insertMessages(entities)
                    
                    // Сохраняем MAX(id) полученных сообщений
                    val maxId = entities.maxOf { it.id }
                    // The preference takes the highest id in this batch, so the next poll starts
                    // after it even if those rows are later deleted.
                    prefs.edit().putLong("last_message_id", maxId.toLong()).apply()
                    
                    if (DEBUG) Log.d(TAG, "📝 last_message_id обновлён: $lastId → $maxId")

                    // Обновляем UI
                    loadMessagesFromDb()
                    
                    // Авто-прокрутка к первому (новому) сообщению
                    binding.recyclerViewMessages.post {
                        binding.recyclerViewMessages.smoothScrollToPosition(0)
                        if (DEBUG) Log.d(TAG, "📜 Автопрокрутка к первому сообщению")
                    }

                    if (DEBUG) {
                        Log.d(TAG, "✅ Сообщения сохранены в БД")
                        Log.d(TAG, "========================================")
                    }
                } else {
                    if (DEBUG) Log.d(TAG, "ℹ️ Нет новых сообщений")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Ошибка загрузки: ${e.message}", e)
            }
        }
    }

    /**
     * Reads every stored row and toggles the two views: no rows shows the empty view, otherwise
     * the list is shown and handed to the adapter through submitList. Read errors are logged and
     * the current screen is left as it is.
     */
    private fun loadMessagesFromDb() {
        if (DEBUG) Log.d(TAG, "🔄 loadMessagesFromDb: начало")
        
        lifecycleScope.launch {
            try {
                if (DEBUG) Log.d(TAG, "📖 Чтение сообщений из БД...")
                val allMessages = database.getAllMessages()
                if (DEBUG) Log.d(TAG, "📚 Загружено ${allMessages.size} сообщений из БД")
                
                if (allMessages.isEmpty()) {
                    if (DEBUG) Log.d(TAG, "📭 Сообщений нет - показываем пустой экран")
                    showEmptyView()
                } else {
                    if (DEBUG) Log.d(TAG, "📬 Сообщения есть - показываем ${allMessages.size} шт")
                    binding.emptyView.visibility = View.GONE
                    binding.recyclerViewMessages.visibility = View.VISIBLE
                    adapter.submitList(allMessages)
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Ошибка загрузки из БД: ${e.message}", e)
            }
        }
    }

    private fun showEmptyView() {
        binding.emptyView.visibility = View.VISIBLE
        binding.recyclerViewMessages.visibility = View.GONE
    }

    private fun setupRecyclerView() {
        // The swipe and delete callbacks both go to deleteMessage, so either path removes the row
        // from the database and redraws the list.
        adapter = MessageAdapter(
            onClick = { message -> showMessageDetails(message) },
            onSwipe = { message -> deleteMessage(message) },
            onDelete = { message -> deleteMessage(message) }
        )

        binding.recyclerViewMessages.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewMessages.adapter = adapter

        setupSwipeToDelete()
    }

    private fun setupSwipeToDelete() {
        // Drag directions are 0 and only a right swipe is enabled, and onMove returns false, so
        // rows cannot be reordered. The swiped row is not restored; it disappears when the
        // reloaded list is submitted.
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val message = adapter.getMessageAt(viewHolder.adapterPosition)
                deleteMessage(message)
            }
        }

        ItemTouchHelper(swipeCallback).attachToRecyclerView(binding.recyclerViewMessages)
    }

    private fun setupSwipeRefresh() {
        // refreshMessages only launches a coroutine and returns at once, so the spinner is cleared
        // immediately rather than when the poll finishes.
        binding.swipeRefresh.setOnRefreshListener {
            refreshMessages()
            binding.swipeRefresh.isRefreshing = false
        }
    }

    private fun showMessageDetails(message: Message) {
        // The dialog is shown under the tag "MessageDetail" in the activity's fragment manager.
        MessageDetailDialog.newInstance(message).show(supportFragmentManager, "MessageDetail")
    }

    /**
     * Deletes by id, then redraws from the database and shows a toast. On failure the list is not
     * reloaded and an error toast is shown instead.
     */
    private fun deleteMessage(message: Message) {
        lifecycleScope.launch {
            try {
                // Deleting the newest row lowers MAX(id); the next poll still starts from last_message_id.
                database.deleteMessage(message.id)
                loadMessagesFromDb()
                Toast.makeText(this@MainActivity, "Сообщение удалено", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "❌ Ошибка удаления: ${e.message}", e)
                Toast.makeText(this@MainActivity, "Ошибка удаления", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Creates a token only when none is stored or it is empty; once stored, it is reused on every
     * later launch. It is "push_" followed by a UUID with its hyphens removed, which gives 32 hex
     * characters. apply writes to disk in the background, but later reads in the same process
     * already see the new value.
     */
    private fun checkToken() {
        val prefs = getSharedPreferences("push_prefs", MODE_PRIVATE)
        val token = prefs.getString("device_token", "") ?: ""

        if (token.isEmpty()) {
            // Генерация токена при первом запуске
            if (DEBUG) Log.d(TAG, "Токен не найден, генерируем новый")
            val newToken = "push_" + UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("device_token", newToken).apply()
            if (DEBUG) Log.d(TAG, "Новый токен: ${newToken.take(20)}...")
        }
    }

    /**
     * Below API 33 the method does nothing. From API 33 on it prompts only while
     * POST_NOTIFICATIONS is not yet granted.
     */
    private fun requestNotificationPermission() {
        // Для Android 13+ запрашиваем разрешение на уведомления
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Запрашиваем разрешение
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated menu show.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Handled items return true. Anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.action_refresh -> {
                refreshMessages()
                true
            }
            R.id.action_clear -> {
                deleteAllMessages()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Clears every row and redraws, which shows the empty view. last_message_id is left unchanged,
     * so the next poll still starts from it and the cleared messages are not fetched again.
     */
    private fun deleteAllMessages() {
        lifecycleScope.launch {
            try {
                database.deleteAllMessages()
                loadMessagesFromDb()
                Toast.makeText(this@MainActivity, "Все сообщения удалены", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "❌ Ошибка удаления всех сообщений: ${e.message}", e)
                Toast.makeText(this@MainActivity, "Ошибка удаления", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

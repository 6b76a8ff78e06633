/*
 * Drives MainActivity under Robolectric against the routes that PushTest serves, covering startup,
 * token creation, the permission request, polling and the list that results, plus tap, swipe, long
 * press, clear and menu actions. launch returns once the first poll request is recorded.
 * launchWithMessages also waits until the adapter lists every served message, then switches the
 * route to an empty reply so later polls add nothing. Assertions read the adapter's currentList,
 * the database and the recorded poll requests, chiefly their last_message_id.
 */
package com.caltato.push

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PushTest() {

    /**
     * setup() takes the activity through create, start and resume; the first poll is sent
     * asynchronously, so the helper waits until its request is recorded.
     */
    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { requestsTo("poll.php").isNotEmpty() }
        return activity
    }

    private fun recycler(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.recyclerViewMessages)

    /**
     * Ids are listed in display order.
     */
    private fun listed(activity: MainActivity) = (recycler(activity).adapter as MessageAdapter).currentList.map { it.id }

    private fun launchWithMessages(vararg messages: String): MainActivity {
        routes["poll.php"] = pollReply(*messages)
        val activity = launch()
        // Waits on the count alone, so the served messages need distinct ids.
        waitUntil { listed(activity).size == messages.size }
        routes["poll.php"] = pollReply()
        return activity
    }

    private fun row(activity: MainActivity, position: Int): RecyclerView.ViewHolder {
        recycler(activity).measure(0, 0)
        // A forced measure and layout at 1080 by 1920 makes the RecyclerView create holders for
        // the visible rows; a position off screen makes !! throw.
        recycler(activity).layout(0, 0, 1080, 1920)
        return recycler(activity).findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun startShowsToolbarTitleAndEmptyView() {
        routes["poll.php"] = pollReply()
        val activity = launch()

        assertEquals("Уведомления", activity.supportActionBar!!.title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        // With an empty reply, the empty view replaces the list.
        assertEquals(View.GONE, recycler(activity).visibility)
    }

    @Test
    fun appStartCreatesNotificationChannel() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // The channel exists without launching any activity, so it is created at application
        // start.
        assertNotNull(manager.getNotificationChannel("push_notifications"))
    }

    @Test
    fun firstLaunchStoresTokenAndLaterLaunchesKeepIt() {
        launch()
        val token = prefs.getString("device_token", "")!!
        // The first launch generated a token in the app's push_ plus 32 hex digits format.
        assertTrue(token, token.matches(Regex("push_[0-9a-f]{32}")))

        launch()
        // A second launch on the same prefs keeps the token, and every poll from both launches
        // used it.
        assertEquals(token, prefs.getString("device_token", ""))
        assertTrue(requestsTo("poll.php").all { it.requestUrl!!.queryParameter("token") == token })
    }

    @Test
    fun notificationPermissionIsRequestedOnlyWhileNotGranted() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        // The permission is not granted at first, so the first launch asks for exactly this one
        // permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Once the permission is granted, a new activity records no request at all.
        assertNull(shadowOf(second).lastRequestedPermission)
    }

    @Test
    fun pollStoresAndListsMessagesNewestFirst() {
        val activity = launchWithMessages(
            message(3, "Старое", "2026-12-01 10:00:00"),
            message(7, "Новое", "2026-12-02 10:00:00")
        )

        // The server sent the messages oldest first; the list shows them newest first.
        assertEquals(listOf(7, 3), listed(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyView).visibility)
        // With an empty database, the first poll asks from 0.
        assertEquals("0", requestsTo("poll.php").first().requestUrl!!.queryParameter("last_message_id"))
        assertEquals(listOf(7, 3), AppDatabase.getInstance(app).getAllMessages().map { it.id })
    }

    @Test
    fun menuRefreshPullToRefreshAndBroadcastPollFromHighestStoredId() {
        val activity = launchWithMessages(message(3, "A", "2026-12-01"), message(7, "B", "2026-12-02"))

        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        // After the menu poll is recorded, the pull-to-refresh listener is taken from
        // SwipeRefreshLayout's private mListener field by reflection and called directly.
        waitUntil { requestsTo("poll.php").size == 2 }
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(activity.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { requestsTo("poll.php").size == 3 }
        // The same broadcast that FcmMessagingService sends, here addressed to the app's package,
        // triggers the fourth poll.
        app.sendBroadcast(Intent("com.caltato.push.MESSAGE_RECEIVED").setPackage(app.packageName))
        waitUntil { requestsTo("poll.php").size == 4 }

        // drop(1) skips the launch poll, which asked from 0; each later trigger asks from 7, the
        // highest stored id.
        assertTrue(requestsTo("poll.php").drop(1).all { it.requestUrl!!.queryParameter("last_message_id") == "7" })
    }

    @Test
    fun unsuccessfulOrFailedPollChangesNothing() {
        // A reply with success false must be ignored even though it carries a message.
        routes["poll.php"] = """{"success":false,"messages":[${message(1, "A", "2026-12-01")}]}"""
        val activity = launch()
        // The next poll hits a missing route and fails.
        routes.remove("poll.php")
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        waitUntil { requestsTo("poll.php").size == 2 }

        // Neither poll stored anything, so the highest stored id is still 0.
        assertEquals(0, AppDatabase.getInstance(app).getMaxMessageId())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun tapOpensDetailsWithPrettyJsonOrWithoutData() {
        val activity = launchWithMessages(
            message(1, "Без данных", "2026-12-01 10:00:00"),
            message(2, "С данными", "2026-12-02 10:00:00", """{"order":42}""")
        )

        // Position 0 holds id 2 because the list shows newest first.
        row(activity, 0).itemView.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("MessageDetail") != null }
        var dialog = (activity.supportFragmentManager.findFragmentByTag("MessageDetail") as MessageDetailDialog).dialog!!
        assertEquals("С данными", dialog.findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals("Текст 2", dialog.findViewById<TextView>(R.id.textMessage).text.toString())
        assertEquals("Получено: 2026-12-02 10:00:00", dialog.findViewById<TextView>(R.id.textTime).text.toString())
        // The data is re-indented with two spaces, and 42 prints as 42.0, so numbers are read as
        // doubles before printing.
        assertEquals("{\n  \"order\": 42.0\n}", dialog.findViewById<TextView>(R.id.textData).text.toString())
        dialog.dismiss()

        row(activity, 1).itemView.performClick()
        // Waits on isShowing because the tag can still resolve to the fragment of the dismissed
        // dialog.
        waitUntil { (activity.supportFragmentManager.findFragmentByTag("MessageDetail") as MessageDetailDialog?)?.dialog?.isShowing == true }
        dialog = (activity.supportFragmentManager.findFragmentByTag("MessageDetail") as MessageDetailDialog).dialog!!
        // Without data, both the data text and its label are hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.textData).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.textDataLabel).visibility)
    }

    @Test
    fun swipeRightOrLongPressDeletesThatMessage() {
        val activity = launchWithMessages(message(1, "A", "2026-12-01"), message(2, "B", "2026-12-02"), message(3, "C", "2026-12-03"))

        val touchHelper = recycler(activity).getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(touchHelper) as ItemTouchHelper.Callback
        // Swipe directions sit in bits 8 to 15 and idle flags in bits 0 to 7; RIGHT is 8, so
        // swipe-only RIGHT gives 0x808, and shr 8 yields 8 only when no drag flag is set.
        assertEquals(ItemTouchHelper.RIGHT, callback.getMovementFlags(recycler(activity), row(activity, 1)) shr 8)
        // Swiping the middle row right deletes id 2.
        callback.onSwiped(row(activity, 1), ItemTouchHelper.RIGHT)
        waitUntil { listed(activity) == listOf(3, 1) }

        // Long-pressing row 0, now id 3, deletes it as well.
        row(activity, 0).itemView.performLongClick()
        waitUntil { listed(activity) == listOf(1) }
        // Both deletions also reached the database.
        assertEquals(listOf(1), AppDatabase.getInstance(app).getAllMessages().map { it.id })
    }

    @Test
    fun clearAllDeletesEveryMessage() {
        val activity = launchWithMessages(message(1, "A", "2026-12-01"), message(2, "B", "2026-12-02"))

        shadowOf(activity).clickMenuItem(R.id.action_clear)
        waitUntil { activity.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(0, AppDatabase.getInstance(app).getAllMessages().size)

        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        waitUntil { requestsTo("poll.php").size == 2 }
        // After the clear, the poll still asks from 2, so the last seen id survives deleting every
        // row.
        assertEquals("2", requestsTo("poll.php").last().requestUrl!!.queryParameter("last_message_id"))
    }

    @Test
    fun settingsMenuOpensSettings() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        // The settings menu item starts SettingsActivity with an explicit intent.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

package com.caltato.push

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltato.push.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PushTest() {

    private fun binding(activity: MainActivity) = ActivityMainBinding.bind(activity.findViewById<View>(R.id.toolbar).parent as View)

    @Test
    fun startShowsToolbarTitleAndEmptyView() {
        routes["poll.php"] = pollReply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { requestsTo("poll.php").isNotEmpty() }

        assertEquals("Уведомления", activity.supportActionBar!!.title)
        assertEquals(View.VISIBLE, binding(activity).emptyView.visibility)
        assertEquals(View.GONE, binding(activity).recyclerViewMessages.visibility)
    }
}

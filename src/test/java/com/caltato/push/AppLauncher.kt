package com.caltato.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here, against the server that push.server names (the
 * stand-in in stubs/): MainActivity resumes and polls, then the device token and the list are
 * printed and the screen is saved as target/screen.png. Not a test: `mvn test` leaves it out; the
 * README runs it by name. push.token starts the fresh device with that device token.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<PushApplication>()
        // What the manifest's providers do on a device; Robolectric creates none of them.
        WorkManager.initialize(app, Configuration.Builder().build())
        FirebaseApp.initializeApp(app)
        goOnline(app)
        val prefs = app.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)
        System.getProperty("push.token")?.let { prefs.edit().putString("device_token", it).apply() }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMessages)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (list.childCount > 0) return@repeat
            Thread.sleep(30)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        println("Device token: " + prefs.getString("device_token", ""))
        if (list.visibility != View.VISIBLE) println("List: empty")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("Row ${i + 1}: " + listOf(R.id.textTitle, R.id.textMessage, R.id.textTime)
                .joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}

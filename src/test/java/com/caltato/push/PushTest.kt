package com.caltato.push

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Gives the Robolectric device's active network internet, as a connected device has. */
fun goOnline(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/**
 * Base of the Robolectric tests: the push server is a MockWebServer behind the push.server
 * setting, answering each endpoint from [routes]; every request is kept in [requests].
 */
abstract class PushTest {
    val server = MockWebServer()
    val routes = mutableMapOf<String, String>()
    val requests = mutableListOf<RecordedRequest>()
    val app: PushApplication get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("push_prefs", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests.add(request) }
                val body = routes[request.requestUrl!!.pathSegments.last()] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            }
        }
        server.start()
        // The device is online until a test calls offline().
        goOnline(app)
        System.setProperty("push.server", server.url("/").toString().trimEnd('/'))
        // AppDatabase keeps one helper per process, while each test has its own application.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("push.server")
    }

    fun requestsTo(endpoint: String) = synchronized(requests) { requests.filter { it.path!!.contains(endpoint) } }

    fun pollReply(vararg messages: String) =
        """{"success":true,"messages":[${messages.joinToString(",")}],"count":${messages.size}}"""

    fun message(id: Int, title: String, createdAt: String, data: String = "null") =
        """{"id":$id,"title":"$title","message":"Текст $id","data":$data,"created_at":"$createdAt"}"""

    fun offline() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    /** Runs the main looper until [condition] holds, while the network calls finish on their threads. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }
}

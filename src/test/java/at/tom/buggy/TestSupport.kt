package at.tom.buggy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/** The backend for tests: MockWebServer answering "METHOD /path" (query left out) with set bodies. */
class FakeServer : Dispatcher() {
    val server = MockWebServer().apply { dispatcher = this@FakeServer }
    private val answers = HashMap<String, MockResponse>()

    /**
     * Registering the same call again replaces the earlier answer.
     */
    fun on(call: String, body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setBody(body).also { answers[call] = it }

    /**
     * The key is method plus encoded path, so a query string never changes which answer is picked.
     * Any call without a registered answer gets a 404 with an empty JSON object.
     */
    override fun dispatch(request: RecordedRequest): MockResponse =
        answers["${request.method} ${request.requestUrl!!.encodedPath}"] ?: MockResponse().setResponseCode(404).setBody("{}")

    /** Writes what the Settings screen saves: server, key and user. */
    fun configure(user: String? = "alex"): Context {
        val ctx = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the settings are stored before the code under test
        // reads them.
        Prefs.get(ctx).edit().putString(Prefs.KEY_SERVER_URL, server.url("/").toString())
            .putString(Prefs.KEY_API_KEY, "k1").putString(Prefs.KEY_ME, user).commit()
        return ctx
    }

    /** The next request the app sent to a path starting with [path], waiting while the main looper runs. */
    fun next(path: String): RecordedRequest {
        // At most 200 polls of 25 ms each, about 5 s, with the main looper idled before each poll.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // A request to another path is taken off the queue and dropped, so a later call cannot
            // return it.
            server.takeRequest(25, TimeUnit.MILLISECONDS)?.let { if (it.path!!.startsWith(path)) return it }
        }
        throw AssertionError("no request reached the server")
    }
}

/**
 * Robolectric's network has no VALIDATED capability, so WorkManager's CONNECTED constraint never
 * holds: give the active network that capability and tell the registered callbacks, as a device does.
 */
fun networkUp(ctx: Context) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
}

/** Runs the main looper until [done] holds (coroutines on Dispatchers.IO answer on other threads). */
fun idleUntil(done: () -> Boolean) {
    // At most 400 rounds with a 10 ms sleep each, about 4 s plus the time spent idling.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

fun queueTypes(ctx: Context): List<String> =
    SyncManager.queue(ctx).let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("type") } }

/**
 * Throws JSONException when the queue is empty, because the index becomes -1.
 */
fun lastQueued(ctx: Context): JSONObject = SyncManager.queue(ctx).let { it.getJSONObject(it.length() - 1) }

/** Every text shown below [view], depth first. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

/** The EditTexts of a dialog built around a LinearLayout of fields. */
fun dialogFields(dialog: Dialog): List<EditText> =
    (shadowOf(dialog as android.app.AlertDialog).view as ViewGroup).let { box -> (0 until box.childCount).map { box.getChildAt(it) as EditText } }

/** Clicks a dialog button; AlertDialog hands the click on through the main looper. */
fun press(dialog: Dialog, which: Int) {
    (dialog as android.app.AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

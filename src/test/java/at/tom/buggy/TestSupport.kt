package at.tom.buggy

import android.content.Context
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The backend for tests: MockWebServer answering "METHOD /path" (query left out) with set bodies. */
class FakeServer : Dispatcher() {
    val server = MockWebServer().apply { dispatcher = this@FakeServer }
    private val answers = HashMap<String, MockResponse>()

    fun on(call: String, body: String, code: Int = 200) {
        answers[call] = MockResponse().setResponseCode(code).setBody(body)
    }

    override fun dispatch(request: RecordedRequest): MockResponse =
        answers["${request.method} ${request.requestUrl!!.encodedPath}"] ?: MockResponse().setResponseCode(404).setBody("{}")

    /** Writes what the Settings screen saves: server, key and user. */
    fun configure(user: String? = "alex"): Context {
        val ctx = RuntimeEnvironment.getApplication()
        Prefs.get(ctx).edit().putString(Prefs.KEY_SERVER_URL, server.url("/").toString())
            .putString(Prefs.KEY_API_KEY, "k1").putString(Prefs.KEY_ME, user).commit()
        return ctx
    }

    /** The next request the app sent, waiting while the main looper runs. */
    fun next(): RecordedRequest {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            server.takeRequest(25, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no request reached the server")
    }
}

/** Runs the main looper until [done] holds (coroutines on Dispatchers.IO answer on other threads). */
fun idleUntil(done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

fun queueTypes(ctx: Context): List<String> =
    SyncManager.queue(ctx).let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("type") } }

fun lastQueued(ctx: Context): JSONObject = SyncManager.queue(ctx).let { it.getJSONObject(it.length() - 1) }

/*
 * Wraps the backend's HTTP endpoints in blocking calls that each return parsed JSON (a JSONObject,
 * or a JSONArray pulled out of one). Every request goes through authReq, which reads the server
 * URL and API key from Prefs on each call, so changed settings apply to the next request without a
 * new client. execJson then runs the request synchronously on the shared OkHttpClient, so these
 * methods block the calling thread. Failed responses are split by status: most 4xx codes raise
 * PermanentApiException, while 408, 429, 5xx and network errors raise IOException, which lets
 * callers tell retryable failures from final ones.
 */
package at.tom.buggy

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Thin OkHttp wrapper around the backend endpoints.
 */
class ApiClient(private val ctx: Context) {

    /**
     * One OkHttp client is shared by all calls of this instance; a server that stalls longer than
     * 8 s to connect or 15 s between reads fails with a timeout IOException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    /**
     * Trailing slashes are stripped because every path starts with "/", so a server URL ending in
     * "/" still joins "/api/zones" with a single slash.
     */
    private fun base(): String = Prefs.serverUrl(ctx).trimEnd('/')
    private fun apiKey(): String = Prefs.apiKey(ctx)
    private fun deviceId(): String = Prefs.deviceId(ctx)

    fun startSession(
        user: String,
        source: String,
        note: String? = null,
        verified: Boolean? = null,
        startIso: String? = null,      // ISO UTC
        driverName: String? = null,    // sent only when not blank
    ): JSONObject {
        // Null optional arguments are left out of the body instead of being sent as JSON null, and
        // a blank driverName is left out too.
        val body = JSONObject().apply {
            put("user", user)
            put("source", source)
            put("device_id", deviceId())
            if (note != null) put("note", note)
            if (verified != null) put("verified", verified)
            if (startIso != null) put("start_time", startIso)
            if (!driverName.isNullOrBlank()) put("driver_name", driverName)
        }
        val req = authReq("/api/session/start")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        return execJson(req)
    }

    fun endSession(user: String): JSONObject {
        // The user goes into the query string, so it is URL-encoded; OkHttp requires a body for
        // POST, so an empty JSON-typed one is sent.
        val req = authReq("/api/session/end?user=${URLEncoder.encode(user, "UTF-8")}")
            .post("".toRequestBody(jsonType))
            .build()
        return execJson(req)
    }

    /**
     * If sinceMs is provided, returns events since that unix-ms time.
     * If sinceMs is null, returns only the latest event (limit=1).
     */
    fun events(sinceMs: Long?): JSONObject {
        // since_ms is only used when it is positive; null, 0 or a negative value all fall back to
        // the latest event, so events(0) behaves like events(null).
        val path = if (sinceMs != null && sinceMs > 0) {
            "/api/events?since_ms=$sinceMs"
        } else {
            "/api/events?limit=1"
        }
        val req = authReq(path).get().build()
        return execJson(req)
    }

    /** Undo the last session command for a user. */
    fun undoSession(user: String): JSONObject {
        val req = authReq("/api/session/undo?user=${URLEncoder.encode(user, "UTF-8")}")
            .post("".toRequestBody(jsonType))
            .build()
        return execJson(req)
    }

    fun zones(): JSONArray {
        val req = authReq("/api/zones").get().build()
        val data = execJson(req)
        // optJSONArray yields null when "zones" is missing or is not an array, and an empty array
        // is returned in that case.
        return data.optJSONArray("zones") ?: JSONArray()
    }

    fun zoneEvents(sinceMs: Long?): JSONObject {
        // A positive sinceMs asks for up to 20 events after that time; otherwise only the latest 5
        // are requested.
        val path = if (sinceMs != null && sinceMs > 0) {
            "/api/zones/events?limit=20&since_ms=$sinceMs"
        } else {
            "/api/zones/events?limit=5"
        }
        val req = authReq(path).get().build()
        return execJson(req)
    }

    // --- dashboard/history support ---

    fun driverNow(): JSONObject {
        val req = authReq("/api/driver/now").get().build()
        return execJson(req)
    }

    fun calendar(year: Int, month: Int): JSONObject {
        val req = authReq("/api/calendar?year=$year&month=$month").get().build()
        return execJson(req)
    }

    /** Sessions for one local calendar date ("YYYY-MM-DD"). */
    fun sessionsForDay(localDate: String): JSONArray {
        // The date is inserted unescaped and padded to a whole day with second precision, from
        // "YYYY-MM-DDT00:00:00" to "YYYY-MM-DDT23:59:59", with no 'Z' suffix, unlike isoUtc.
        val req = authReq("/api/sessions?from=${localDate}T00:00:00&to=${localDate}T23:59:59")
            .get().build()
        val data = execJson(req)
        return data.optJSONArray("sessions") ?: JSONArray()
    }

    /** Create a fully manual session with only a start time (no end). */
    fun createManualSession(user: String, startIso: String, note: String?, driverName: String? = null): JSONObject {
        val body = JSONObject().apply {
            put("user", user)
            // The source is fixed to "edit", and no end_time is sent, so the session is created
            // open.
            put("source", "edit")
            put("start_time", startIso)
            put("device_id", deviceId())
            if (note != null) put("note", note)
            if (!driverName.isNullOrBlank()) put("driver_name", driverName)
        }
        val req = authReq("/api/session").post(body.toString().toRequestBody(jsonType)).build()
        return execJson(req)
    }

    fun editSession(id: String, user: String?, startIso: String?, endIso: String?, note: String?): JSONObject {
        // Only non-null arguments are sent, so passing null cannot clear a field, it just leaves
        // it out of the body.
        val body = JSONObject().apply {
            if (user != null) put("user", user)
            if (startIso != null) put("start_time", startIso)
            if (endIso != null) put("end_time", endIso)
            if (note != null) put("note", note)
        }
        val req = authReq("/api/session/$id").put(body.toString().toRequestBody(jsonType)).build()
        return execJson(req)
    }

    fun deleteSession(id: String): JSONObject {
        val req = authReq("/api/session/$id").delete().build()
        return execJson(req)
    }

    // --- GPS tracker support ---

    fun reportLocation(lat: Double, lon: Double, accuracy: Double?, user: String?, source: String, note: String?): JSONObject {
        val body = JSONObject().apply {
            put("lat", lat)
            put("lon", lon)
            if (accuracy != null) put("accuracy_m", accuracy)
            if (user != null) put("user", user)
            put("source", source)
            if (note != null) put("note", note)
        }
        val req = authReq("/api/location").post(body.toString().toRequestBody(jsonType)).build()
        return execJson(req)
    }

    /** All known trackers. Returned as a JSONArray under key 'trackers'. */
    fun trackers(): JSONArray {
        val req = authReq("/api/trackers").get().build()
        val data = execJson(req)
        return data.optJSONArray("trackers") ?: JSONArray()
    }

    fun createTracker(name: String, identifier: String?, kind: String): JSONObject {
        // A null identifier is omitted here, whereas renameTracker sends it as an explicit null.
        val body = JSONObject().apply { put("name", name); if (identifier != null) put("identifier", identifier); put("kind", kind) }
        val req = authReq("/api/trackers").post(body.toString().toRequestBody(jsonType)).build()
        return execJson(req)
    }

    /** Mark a tracker as the active one. */
    fun setActiveTracker(id: String): JSONObject {
        val body = JSONObject().apply { put("is_active", true) }
        val req = authReq("/api/trackers/$id").put(body.toString().toRequestBody(jsonType)).build()
        return execJson(req)
    }

    /** Rename a tracker / set or clear its hardware identifier. Pass identifier=null to clear it. */
    fun renameTracker(id: String, name: String, identifier: String?): JSONObject {
        // org.json's put with a null value removes the key, so JSONObject.NULL is used to send an
        // explicit null and clear the identifier.
        val body = JSONObject().apply { put("name", name); put("identifier", identifier ?: JSONObject.NULL) }
        val req = authReq("/api/trackers/$id").put(body.toString().toRequestBody(jsonType)).build()
        return execJson(req)
    }

    fun deleteTracker(id: String): JSONObject {
        val req = authReq("/api/trackers/$id").delete().build()
        return execJson(req)
    }

    /** Most recent position fix from the server. */
    fun lastLocation(): JSONObject {
        val req = authReq("/api/location/last").get().build()
        return execJson(req)
    }

    fun stats(): JSONObject {
        val req = authReq("/api/stats").get().build()
        return execJson(req)
    }

    // --- plumbing ---

    private fun authReq(path: String) =
        Request.Builder().url(base() + path).addHeader("X-API-Key", apiKey())

    private fun execJson(req: Request): JSONObject {
        // The body is read before the status check so that error text can go into the exception; a
        // missing body counts as "{}", and use closes the response on every path.
        http.newCall(req).execute().use { resp ->
            val txt = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) {
                // For example, 401 or 404 throw PermanentApiException, while 408 (timeout), 429
                // (rate limit) and any 5xx throw IOException.
                if (resp.code in 400..499 && resp.code != 408 && resp.code != 429) {
                    throw PermanentApiException(resp.code, txt)
                }
                throw IOException("HTTP ${resp.code}: $txt")
            }
            // A success body that is not a JSON object, such as an empty string or a top-level
            // array, makes this constructor throw JSONException.
            return JSONObject(txt)
        }
    }

    companion object {
        /** Current UTC time as ISO-8601 with 'Z' suffix. */
        fun isoNowUtc(): String = isoUtc(System.currentTimeMillis())

        /** Convert a unix-ms timestamp to UTC ISO. */
        fun isoUtc(millis: Long): String {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
            // milliseconds are dropped, so 1500 ms and 1999 ms format to the same second.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f.format(Date(millis))
        }
    }
}

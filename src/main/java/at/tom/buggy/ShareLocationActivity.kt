/*
 * Takes a location that was shared or opened as a link, gets latitude and longitude from it, and
 * after the user confirms, reports the point to the server or queues it. onCreate checks setup and
 * reads the incoming text. A coroutine resolves coordinates on the IO dispatcher and then opens
 * one of two dialogs: a confirmation that leads to save, or an error that offers openPinMap. Every
 * button and cancel in either dialog ends in finish().
 */
package at.tom.buggy

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Empfängt einen geteilten Maps-/geo:-Link, löst ihn zu Koordinaten auf,
 * zeigt eine Bestätigung — und speichert ihn erst nach "Speichern".
 * Kann er nichts erkennen, erklärt ein Dialog das und bietet die Pin-Karte des Servers an.
 */
class ShareLocationActivity : AppCompatActivity() {

    /**
     * Redirects are off so that each hop's Location header can be checked for coordinates before
     * it is followed. The timeouts limit how long each hop can take.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // save reads the user from Prefs and openPinMap reads the server URL and API key, so
        // nothing runs until setup exists.
        if (!Prefs.isConfigured(this)) {
            Toast.makeText(this, R.string.toast_setup_first, Toast.LENGTH_LONG).show()
            finish(); return
        }

        val raw = extractSharedText(intent)
        if (raw.isNullOrBlank()) {
            Toast.makeText(this, R.string.share_no_data, Toast.LENGTH_LONG).show()
            finish(); return
        }
        Log.i(TAG, "Geteilter Inhalt: $raw")

        lifecycleScope.launch {
            // Resolving may make network calls, so it runs on IO. The dialogs are then shown back
            // on the main thread.
            val coords = withContext(Dispatchers.IO) { resolveCoordinates(raw) }
            if (coords == null) showError(raw)
            else confirmAndSave(coords.first, coords.second)
        }
    }

    /** Teilen (ACTION_SEND), geo:-Link (ACTION_VIEW) oder Freitext. */
    private fun extractSharedText(i: Intent): String? {
        // A geo: data URI takes priority over any extras. Any other data URI falls through to the
        // action switch.
        i.data?.toString()?.let { if (it.startsWith("geo:")) return it }
        return when (i.action) {
            Intent.ACTION_SEND -> i.getStringExtra(Intent.EXTRA_TEXT)
                ?: i.getStringExtra(Intent.EXTRA_SUBJECT)
            Intent.ACTION_VIEW -> i.dataString
            else -> i.getStringExtra(Intent.EXTRA_TEXT)
        }
    }

    /** Koordinaten aus dem Text ziehen; sonst bis zu vier Redirects des Links folgen. */
    private fun resolveCoordinates(text: String): Pair<Double, Double>? {
        // If the text already contains coordinates, no network request is made.
        parseCoordinates(text)?.let { return it }
        // Only the first http(s) URL found in the text is followed.
        val url = Regex("""https?://\S+""").find(text)?.value ?: return null
        var current = url
        // The loop makes at most four hops. For example, a short link whose Location header
        // contains /@48.2082,16.3738 resolves on the first hop. A network error or a response
        // without a Location header returns null.
        repeat(4) {
            val location = try {
                http.newCall(
                    Request.Builder().url(current).header("User-Agent", "Mozilla/5.0").build()
                ).execute().use { it.header("Location") }
            } catch (e: Exception) {
                Log.w(TAG, "Redirect fehlgeschlagen", e); null
            } ?: return null
            parseCoordinates(location)?.let { return it }
            // A relative or non-http Location stops resolution, because it cannot be requested as
            // it is.
            if (!location.startsWith("http")) return null
            current = location
        }
        return null
    }

    private fun parseCoordinates(text: String): Pair<Double, Double>? {
        // Decoding first lets encoded characters such as %2C match the patterns. A malformed
        // escape falls back to the raw text.
        val t = try { URLDecoder.decode(text, "UTF-8") } catch (e: Exception) { text }
        // Patterns are tried in order. The last one matches a bare pair with at least four
        // decimals, such as "48.2082, 16.3738". Coordinates without a decimal part match none of
        // the patterns.
        val patterns = listOf(
            """geo:(-?\d+\.\d+),(-?\d+\.\d+)""",
            """[?&]q=(-?\d+\.\d+),\s*(-?\d+\.\d+)""",
            """[?&]query=(-?\d+\.\d+),\s*(-?\d+\.\d+)""",
            """[?&]destination=(-?\d+\.\d+),\s*(-?\d+\.\d+)""",
            """[?&]ll=(-?\d+\.\d+),\s*(-?\d+\.\d+)""",
            """/@(-?\d+\.\d+),(-?\d+\.\d+)""",
            """!3d(-?\d+\.\d+)!4d(-?\d+\.\d+)""",
            """(-?\d{1,2}\.\d{4,}),\s*(-?\d{1,3}\.\d{4,})"""
        )
        for (p in patterns) {
            val m = Regex(p).find(t) ?: continue
            val lat = m.groupValues[1].toDoubleOrNull() ?: continue
            val lon = m.groupValues[2].toDoubleOrNull() ?: continue
            // A pair that is out of range does not end the search; the next pattern is tried.
            if (lat in -90.0..90.0 && lon in -180.0..180.0) return lat to lon
        }
        return null
    }

    /** Bestätigung, dann speichern. */
    private fun confirmAndSave(lat: Double, lon: Double) {
        lifecycleScope.launch {
            // Looking up the tracker is network work, so it finishes before the dialog appears. A
            // null name shows a placeholder and later becomes the label "Geteilter Standort".
            val trackerName = withContext(Dispatchers.IO) { activeTrackerName() }
            val where = trackerName ?: getString(R.string.share_unknown_tracker)
            AlertDialog.Builder(this@ShareLocationActivity)
                .setTitle(R.string.share_title)
                .setMessage(getString(R.string.share_msg, where,
                    String.format(Locale.US, "%.5f", lat),
                    String.format(Locale.US, "%.5f", lon)))
                .setPositiveButton(R.string.share_save) { _, _ ->
                    save(lat, lon, trackerName)
                }
                .setNegativeButton(R.string.cancel) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        }
    }

    private fun activeTrackerName(): String? = try {
        val arr = ApiClient(this).trackers()
        var name: String? = null
        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            // The first tracker marked is_active supplies the name. If there is none, or any
            // exception occurs, the result is null.
            if (t.optBoolean("is_active", false)) { name = t.optString("name", null); break }
        }
        name
    } catch (e: Exception) { null }

    private fun save(lat: Double, lon: Double, trackerName: String?) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                try {
                    ApiClient(this@ShareLocationActivity).reportLocation(
                        lat, lon, null, Prefs.me(this@ShareLocationActivity),
                        "tracker", trackerName ?: "Geteilter Standort"
                    ); true
                } catch (e: Exception) {
                    // If the direct report fails for any reason, the same point is queued, and the
                    // toast then says "queued" instead of "saved".
                    SyncManager.enqueueLocation(
                        this@ShareLocationActivity, lat, lon, null,
                        Prefs.me(this@ShareLocationActivity),
                        "tracker", trackerName ?: "Geteilter Standort")
                    false
                }
            }
            Toast.makeText(this@ShareLocationActivity,
                if (ok) R.string.share_saved else R.string.share_queued,
                Toast.LENGTH_LONG).show()
            // CLEAR_TOP brings back an existing HomeActivity instead of stacking a new one.
            startActivity(Intent(this@ShareLocationActivity, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    /** Nichts lesbares erkannt → Hinweis; ist es ein Findhub-"gemeinsam"-Link, der eigens. */
    private fun showError(raw: String) {
        // Case-insensitive matching decides whether the Find Hub explanation or the generic
        // failure dialog is shown.
        val isFindHub = raw.contains("findhub.app.google", true) ||
            raw.contains("Mein Gerät finden", true) || raw.contains("gemeinsam", true)
        val msg = if (isFindHub) getString(R.string.share_findhub_msg)
                  else getString(R.string.share_fail_msg, raw.take(140))
        val title = if (isFindHub) R.string.share_findhub_title else R.string.share_fail_title
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.share_open_map) { _, _ -> openPinMap() }
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /** Öffnet die Pin-Karte des Servers. */
    private fun openPinMap() {
        val base = Prefs.serverUrl(this).trimEnd('/')
        // The key is encoded because it goes into a query parameter. The browser fallback opens
        // /pin without the key.
        val key = URLEncoder.encode(Prefs.apiKey(this), "UTF-8")
        val pinUrl = "$base/pin?key=$key"
        try {
            startActivity(Intent(this, MapPinActivity::class.java).putExtra("url", pinUrl))
        } catch (e: Exception) {
            // Fallback: Pin-Karte im Browser öffnen.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/pin"))) }
            catch (e2: Exception) { Toast.makeText(this, R.string.share_fail_title, Toast.LENGTH_LONG).show() }
        }
        // The activity finishes whichever start succeeded, including when only the toast was
        // shown.
        finish()
    }

    companion object { private const val TAG = "BuggyShare" }
}

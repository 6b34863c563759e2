/*
 * Covers three paths that feed the server. ShareLocationActivity reads coordinates from shared
 * text or geo links and posts them after confirmation. DriverTileService queues a ride start from
 * a quick settings tile. SyncManager replays its queue once networkUp is called. Share tests wait
 * for a new dialog, then read its title or message and press its buttons. Queue tests fill the
 * queue directly and read requests in the order FakeServer received them, checking which entries
 * remain after errors.
 */
package at.tom.buggy

import android.content.Intent
import android.net.Uri
import android.service.quicksettings.Tile
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import at.tom.buggy.tile.DriverTileService
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(ProviderRobolectricTestRunner::class)
class ShareTileQueueTest {
    private val fake = FakeServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = fake.server.shutdown()

    private fun share(intent: Intent): Pair<ShareLocationActivity, AlertDialog> {
        // The dialog from before the build is remembered, and the wait is for a different one that
        // is showing. Otherwise a dialog left from an earlier share in the same test would be
        // taken for the new one.
        val before = ShadowDialog.getLatestDialog()
        val a = Robolectric.buildActivity(ShareLocationActivity::class.java, intent).setup().get()
        idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        return a to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun sharedMapsLinkIsConfirmedAndSaved() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        // Plain-text shares and geo: views must both resolve to ShareLocationActivity through the
        // manifest's intent filters.
        assertEquals(ShareLocationActivity::class.java.name, app.packageManager.resolveActivity(send, 0)!!.activityInfo.name)
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.2,16.3"))
        assertEquals(ShareLocationActivity::class.java.name, app.packageManager.resolveActivity(geo, 0)!!.activityInfo.name)

        fake.on("GET /api/trackers", """{"trackers":[{"id":1,"name":"Rad","is_active":true}]}""")
        fake.on("POST /api/location", """{"ok":true}""")
        fake.configure()
        val (a, dialog) = share(send.putExtra(Intent.EXTRA_TEXT, "Hier: https://maps.google.com/?q=48.2082,16.3738"))
        // The single active tracker, Rad, is named in the message, and the coordinates show with
        // five decimals.
        assertEquals("Position von Rad:\n48.20820, 16.37380", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val body = JSONObject(fake.next("/api/location").body.readUtf8())
        // The posted body keeps the parsed numbers, uses source tracker and puts the tracker name
        // in note.
        assertEquals("48.2082 16.3738 tracker Rad", "${body["lat"]} ${body["lon"]} ${body["source"]} ${body["note"]}")
        idleUntil { a.isFinishing }
        assertEquals("Standort gespeichert.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreadableFindHubAndRedirectTextsAreToldApart() {
        // /short answers with a 302 to a maps place URL. The share screen must follow the redirect
        // and read 48.5, 16.5 from its @ part.
        fake.on("GET /short", "").setResponseCode(302).addHeader("Location", "https://www.google.com/maps/place/Hof/@48.5,16.5,17z")
        fake.configure()
        val text = { t: String -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t) }
        // Text without coordinates gets the "Kein Standort erkannt" dialog. Its positive button
        // opens the pin page with the key, then the activity finishes.
        var (a, dialog) = share(text("Treffpunkt beim Bäcker"))
        assertEquals("Kein Standort erkannt", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { a.isFinishing }
        assertEquals(fake.server.url("/pin?key=k1").toString(), shadowOf(a).nextStartedActivity.getStringExtra("url"))

        // A shared device-location link without coordinates gets its own title, distinct from
        // unreadable text.
        dialog = share(text("Sieh dir an, wo mein Gerät ist: https://findhub.app.google/x")).second
        assertEquals("Geteilter Gerätestandort", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog = share(text("Link: ${fake.server.url("/short")}")).second
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("48.50000, 16.50000"))
    }

    @Test
    fun parserReadsEveryLinkPattern() {
        // parseCoordinates is private, so it is called by reflection on an activity built without
        // running its lifecycle.
        val parse = ShareLocationActivity::class.java.getDeclaredMethod("parseCoordinates", String::class.java).apply { isAccessible = true }
        val a = Robolectric.buildActivity(ShareLocationActivity::class.java).get()
        // The cases cover geo URIs; the q, query, destination and ll parameters; @ paths; !3d/!4d
        // data; a percent-encoded comma; and bare "lat, lon" text. Two inputs must give null:
        // latitude 95, beyond 90, and a number pair inside ordinary text.
        val cases = mapOf(
            "geo:48.1,16.2?z=10" to (48.1 to 16.2),
            "https://maps.google.com/?q=48.1%2C16.2" to (48.1 to 16.2),
            "https://www.google.com/maps/search/?api=1&query=-33.8,151.2" to (-33.8 to 151.2),
            "https://www.google.com/maps/dir/?api=1&destination=48.1,16.2" to (48.1 to 16.2),
            "https://maps.apple.com/?ll=48.1,16.2" to (48.1 to 16.2),
            "https://www.google.com/maps/@48.1,16.2,15z" to (48.1 to 16.2),
            "https://www.google.com/maps/place/X/data=!3d48.1!4d16.2" to (48.1 to 16.2),
            "Standort 48.20820, 16.37380 jetzt" to (48.2082 to 16.3738),
            "geo:95.0,16.2" to null,
            "Version 1.5, 2.5" to null,
        )
        // The input serves as the assert message, so a failure names the link that broke.
        for ((input, expected) in cases) assertEquals(input, expected, parse.invoke(a, input))
    }

    @Test
    fun tileClickQueuesAStartAndShowsTheTileActive() {
        val tile = Robolectric.buildService(DriverTileService::class.java).create().get()
        // Before configure is called, a tile click must queue nothing.
        tile.onClick()
        assertEquals(0, SyncManager.queue(app).length())

        val ctx = fake.configure("sam")
        // onStartListening refreshes the label with the device user, capitalised.
        tile.onStartListening()
        assertEquals("Ich fahre (Sam)", tile.qsTile.label)
        tile.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // The tile's start uses the device user, source manual and note Tile.
        assertEquals("start sam manual Tile", lastQueued(ctx).run { "${getString("type")} ${getString("user")} ${getString("source")} ${getString("note")}" })
    }

    @Test
    fun everyQueuedCommandIsReplayedInOrder() {
        // Each of the seven command types has its own route, and every route answers ok.
        val calls = listOf("POST /api/session/start", "POST /api/session/end", "POST /api/session/undo", "POST /api/session",
            "PUT /api/session/5", "DELETE /api/session/5", "POST /api/location")
        calls.forEach { fake.on(it, """{"ok":true}""") }
        val ctx = fake.configure()
        // startedAtMs 0 must go out as the epoch in ISO form, which the first request body is
        // checked for.
        SyncManager.enqueueStart(ctx, "alex", "manual", startedAtMs = 0L)
        SyncManager.enqueueEnd(ctx, "alex")
        SyncManager.enqueueUndo(ctx, "alex")
        SyncManager.enqueueManual(ctx, "sam", "2024-03-05T09:00:00Z", null)
        SyncManager.enqueueEdit(ctx, "5", null, null, "2024-03-05T10:00:00Z", null)
        SyncManager.enqueueDelete(ctx, "5")
        SyncManager.enqueueLocation(ctx, 48.1, 16.2, null, "alex", "app", null)
        networkUp(ctx)

        // Each request is awaited by the /api segment after "api". For example, "POST
        // /api/session/start" splits into "POST ", "api", "session", "start", giving /api/session.
        // Requests are taken in queue order, so a reordering fails the comparison below.
        val sent = calls.map { fake.next("/api/" + it.split("/")[2]) }
        assertEquals(calls, sent.map { "${it.method} ${it.requestUrl!!.encodedPath}" })
        assertTrue(sent[0].body.readUtf8().contains("\"start_time\":\"1970-01-01T00:00:00Z\""))
        // The queue empties only once all seven have succeeded.
        idleUntil { SyncManager.queue(ctx).length() == 0 }
    }

    @Test
    fun clientErrorsDropEntriesServerErrorsKeepThemWithAllLaterOnes() {
        // The 409 on end drops that entry. The 429 on start keeps it, along with the undo queued
        // behind it.
        fake.on("POST /api/session/end", "{}", 409)
        fake.on("POST /api/session/start", "{}", 429)
        val ctx = fake.configure()
        SyncManager.enqueueEnd(ctx, "alex")
        SyncManager.enqueueStart(ctx, "alex", "manual")
        SyncManager.enqueueUndo(ctx, "alex") // sent now, it would get a 404 and be dropped
        networkUp(ctx)
        // Waiting for the start request ensures the pass got past end before the queue is checked.
        fake.next("/api/session/start")
        idleUntil { queueTypes(ctx) == listOf("start", "undo") }
    }

    @Test
    fun entryQueuedWhileAPassRunsIsKeptAndSent() {
        // The start answer is delayed 500 ms, so the end below is queued while the pass is still
        // running.
        fake.on("POST /api/session/start", "{}").setHeadersDelay(500, TimeUnit.MILLISECONDS)
        fake.on("POST /api/session/end", "{}")
        val ctx = fake.configure()
        SyncManager.enqueueStart(ctx, "alex", "manual")
        networkUp(ctx)
        fake.next("/api/session/start")
        SyncManager.enqueueEnd(ctx, "alex")
        fake.next("/api/session/end")
        // Both entries must end up sent, so the one added during the pass is neither lost nor left
        // behind.
        idleUntil { SyncManager.queue(ctx).length() == 0 }
    }
}

/*
 * Tests HomeActivity, the dashboard, against a FakeServer that answers the driver, stats,
 * location, zones and calendar endpoints. Each test waits for the dashboard's texts to fill in,
 * then compares the formatted German texts, the intents started by clicks and the commands left in
 * the SyncManager queue. One test covers the application start itself: a notification channel, one
 * unique zone-alert work item, and the launcher opening settings when fake.configure() was not
 * called.
 */
package at.tom.buggy

import android.app.AlertDialog
import android.app.NotificationManager
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.work.WorkManager
import at.tom.buggy.databinding.ActivityCalendarBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(ProviderRobolectricTestRunner::class)
class HomeActivityTest {
    private val fake = FakeServer()

    @After
    fun tearDown() = fake.server.shutdown()

    private fun open() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun appStartSetsUpChannelsZoneWorkerAndOpensSettingsFirst() {
        val app = RuntimeEnvironment.getApplication()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(BuggyApp.CHANNEL_ZONE))
        // The unique name buggy_zone_alert must hold exactly one work item after the application
        // starts.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("buggy_zone_alert").get().size)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        // configure is not called here, so the first activity the home screen starts is the
        // settings screen.
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun dashboardShowsTheServersAnswersAndOpensItsPages() {
        val now = System.currentTimeMillis()
        // All times are built from now with ApiClient.isoUtc, so the running session and the
        // location stay recent whatever the clock says.
        fake.on("GET /api/driver/now", """{"session":{"user":"gast","driver_name":"Kim","source":"manual","start_time":"${ApiClient.isoUtc(now)}"}}""")
        // The total is 90 min, split 60 and 30 between the users. The same object serves all three
        // periods, so the texts read "1,5 h", "1,0 h" and "0,5 h", with a decimal comma.
        val stat = """{"total_min":90,"by_user":{"alex":60,"sam":30}}"""
        fake.on("GET /api/stats", """{"d30":$stat,"d90":$stat,"d210":$stat}""")
        fake.on("GET /api/location/last", """{"location":{"lat":48.1,"lon":16.2,"source":"pin","ts_ms":$now}}""")
        // Only Garage is active, hence "1 Zonen überwacht". It is also inside, hence "In Zone
        // Garage".
        fake.on("GET /api/zones", """{"zones":[{"name":"Garage","active":true,"inside":true},{"name":"Feld","active":false,"inside":false}]}""")
        fake.on("GET /api/calendar", """{"sessions":[
            {"id":1,"user":"alex","start_time":"${ApiClient.isoUtc(now - 7_200_000)}","end_time":"${ApiClient.isoUtc(now - 3_600_000)}"},
            {"id":2,"user":"sam","start_time":"${ApiClient.isoUtc(now - 60_000)}","end_time":null,"note":"Ausflug"}]}""")
        fake.configure()
        val a = open()
        val entries = a.findViewById<LinearLayout>(R.id.layoutMonthEntries)
        // Each endpoint's answer fills its card separately, so the test waits for both month
        // entries and all four main texts.
        idleUntil { entries.childCount == 2 && listOf(R.id.tvDriverNow, R.id.tvStat30Total, R.id.tvLocation, R.id.tvZoneState).all { text(a, it).isNotEmpty() } }

        assertEquals("Kim fährt", text(a, R.id.tvDriverNow))
        assertEquals("1,5 h", text(a, R.id.tvStat30Total))
        assertEquals("Alex 1,0 h · Sam 0,5 h", text(a, R.id.tvStat210Detail))
        // Coordinates show with five decimals. With ts_ms equal to now, the meta text is expected
        // to begin with "Live".
        assertEquals("48.10000, 16.20000", text(a, R.id.tvLocation))
        assertTrue(text(a, R.id.tvLocationMeta).startsWith("Live"))
        assertEquals("In Zone Garage", text(a, R.id.tvZoneState))
        assertEquals("1 Zonen überwacht", text(a, R.id.tvZoneMeta))
        // The second entry has no end and has a note, so its line ends with "läuft", the
        // capitalised user and the note.
        assertTrue((entries.getChildAt(1) as TextView).text.endsWith("läuft  Sam · Ausflug"))

        a.findViewById<View>(R.id.cardLocation).performClick()
        // The location card opens a geo URI that uses the stored coordinates both as centre and as
        // query.
        assertEquals("geo:48.1,16.2?q=48.1,16.2", shadowOf(a).nextStartedActivity.dataString)
        a.findViewById<View>(R.id.btnZones).performClick()
        val zones = shadowOf(a).nextStartedActivity
        // The zones page gets a server URL carrying the API key as a query parameter; the expected
        // value assumes the key k1.
        assertEquals(fake.server.url("/zones?key=k1").toString(), zones.getStringExtra("url"))
        assertEquals("Zonen", zones.getStringExtra("title"))
        // Day cells are plain TextViews in the grid. Tapping "15" passes the shown year and month,
        // zero padded, as the date extra.
        val grid = a.findViewById<GridLayout>(R.id.gridDays)
        (0 until grid.childCount).map { grid.getChildAt(it) as TextView }.first { it.text == "15" }.performClick()
        assertEquals(String.format("%04d-%02d-15", a.calYear, a.calMonth), shadowOf(a).nextStartedActivity.getStringExtra("date"))
        // calYear and calMonth are read after the click, so they already hold the next month, and
        // the request must match them.
        a.findViewById<View>(R.id.btnCalNext).performClick()
        assertEquals("/api/calendar?year=${a.calYear}&month=${a.calMonth}",
            fake.next("/api/calendar?year=${a.calYear}&month=${a.calMonth}").path)
    }

    @Test
    fun failingServerShowsNoConnection() {
        // No answers are registered with on(), so every card must show its offline text rather
        // than stay empty.
        fake.configure()
        val a = open()
        idleUntil { text(a, R.id.tvZoneState).isNotEmpty() && text(a, R.id.tvLocation).isNotEmpty() && text(a, R.id.tvStat90Total).isNotEmpty() }
        assertEquals("Keine Verbindung", text(a, R.id.tvDriverNow))
        assertEquals("Server nicht erreichbar", text(a, R.id.tvDriverNowMeta))
        assertEquals("Keine Verbindung", text(a, R.id.tvStat90Total))
        assertEquals("Keine Verbindung", text(a, R.id.tvLocation))
        assertEquals("Zonenstatus unbekannt", text(a, R.id.tvZoneState))
    }

    @Test
    fun rideButtonsAndGuestDialogQueueCommands() {
        // sam is the device user, yet btnTom starts a ride for Alex. The warning toast names that
        // mismatch.
        val ctx = fake.configure("sam")
        val a = open()
        a.findViewById<View>(R.id.btnTom).performClick()
        assertEquals("Achtung: Fahrt für Alex gestartet, nicht für dich.", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.btnGast).performClick()
        // The guest dialog confirmed with empty fields must not add to the queue, so the count
        // stays at 1.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, SyncManager.queue(ctx).length())

        a.findViewById<View>(R.id.btnGast).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialogFields(dialog).let { it[0].setText("Kim"); it[1].setText("Tour") }
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        // Undo is queued for the device user, sam, as the third entry shows.
        a.findViewById<View>(R.id.btnUndo).performClick()

        assertEquals(listOf("start", "start", "undo"), queueTypes(ctx))
        val q = SyncManager.queue(ctx)
        assertEquals("alex", q.getJSONObject(0).getString("user"))
        assertEquals("manual", q.getJSONObject(0).getString("source"))
        assertEquals("gast Kim Tour", q.getJSONObject(1).run { "${getString("user")} ${getString("driver_name")} ${getString("note")}" })
        assertEquals("sam", q.getJSONObject(2).getString("user"))
        // The sync status counts the three entries still waiting.
        assertEquals("3 Einträge warten auf Übertragung", text(a, R.id.tvSyncStatus))
    }

    @Test
    fun calendarBindingInflates() {
        val themed = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Buggy)
        // Inflated through the app theme wrapped around the application context. The day grid must
        // have seven columns.
        assertEquals(7, ActivityCalendarBinding.inflate(LayoutInflater.from(themed)).gridDays.columnCount)
    }
}

/*
 * Tests SettingsActivity and SetupActivity. Saving requires a chosen user, trims and normalises
 * the entered values, and starts or stops BluetoothWatchService depending on the auto switch.
 * Further tests cover the connection-test toasts, the tracker dialogs that send PUT and DELETE
 * requests, and the setup check list of ✓ and ✗ lines.
 */
package at.tom.buggy

import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import at.tom.buggy.bluetooth.BluetoothWatchService
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(ProviderRobolectricTestRunner::class)
class SettingsActivityTest {
    private val fake = FakeServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = fake.server.shutdown()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun saveWritesPreferencesAndStartsOrStopsTheWatcher() {
        var a = open()
        // Saving without a chosen user shows a toast and stores no user.
        a.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Bitte wähle, wer du bist.", ShadowToast.getTextOfLatestToast())
        assertNull(Prefs.me(app))

        // The spaces around the URL must be trimmed on save.
        a.findViewById<EditText>(R.id.etServerUrl).setText(" http://127.0.0.1:8098 ")
        a.findViewById<EditText>(R.id.etApiKey).setText("k1")
        a.findViewById<EditText>(R.id.etBuggyMac).setText("aa:bb:cc:dd:ee:ff")
        // Choosing rbTobi stores the user sam. The lower-case MAC is stored upper-cased.
        a.findViewById<RadioButton>(R.id.rbTobi).isChecked = true
        a.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(listOf("http://127.0.0.1:8098", "k1", "sam", "AA:BB:CC:DD:EE:FF"),
            listOf(Prefs.serverUrl(app), Prefs.apiKey(app), Prefs.me(app), Prefs.buggyMac(app)))
        assertEquals(BluetoothWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing) // battery optimisation still on

        // A fresh screen with auto switched off stops the watcher on save and then finishes.
        a = open()
        a.findViewById<MaterialSwitch>(R.id.swAuto).isChecked = false
        a.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(BluetoothWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun testConnectionToastsTheResult() {
        // An answer of session null still counts as a working connection.
        fake.on("GET /api/driver/now", """{"session":null}""")
        fake.configure()
        val a = open()
        a.findViewById<View>(R.id.btnTestConn).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Verbindung zum Server klappt." }
        // With the key cleared and a 401 answer, the same button reports no connection.
        a.findViewById<EditText>(R.id.etApiKey).setText("")
        fake.on("GET /api/driver/now", "{}", 401)
        a.findViewById<View>(R.id.btnTestConn).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Keine Verbindung zum Server." }
    }

    @Test
    fun trackerDialogsSendTheirRequests() {
        // Two trackers exist and only Rad is active, hence the summary "2 angelegt · aktiv: Rad".
        fake.on("GET /api/trackers", """{"trackers":[{"id":1,"name":"Rad","identifier":"Tag1","is_active":true},
            {"id":2,"name":"Box","identifier":"Tag2","is_active":false}]}""")
        fake.on("PUT /api/trackers/2", """{"ok":true}""")
        fake.on("DELETE /api/trackers/2", """{"ok":true}""")
        fake.configure()
        val a = open()
        idleUntil { text(a, R.id.tvTrackerSummary) == "2 angelegt · aktiv: Rad" }
        // The dialog appears asynchronously after the click, so this waits until the latest dialog
        // is showing.
        val trackerDialog = {
            a.findViewById<View>(R.id.btnTrackers).performClick()
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            ShadowAlertDialog.getLatestAlertDialog()
        }

        // Item 1 is Box, which is inactive, so tapping it sends PUT with is_active true.
        shadowOf(trackerDialog()).clickOnItem(1)
        var req = fake.next("/api/trackers/2")
        assertEquals("PUT {\"is_active\":true}", "${req.method} ${req.body.readUtf8()}")

        // The positive button opens a choice list where item 1 again picks Box to rename. The
        // cleared identifier goes out as JSON null.
        press(trackerDialog(), AlertDialog.BUTTON_POSITIVE)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val rename = ShadowAlertDialog.getLatestAlertDialog()
        dialogFields(rename).let { it[0].setText("Kiste"); it[1].setText("") }
        press(rename, AlertDialog.BUTTON_POSITIVE)
        req = fake.next("/api/trackers/2")
        assertEquals("PUT {\"name\":\"Kiste\",\"identifier\":null}", "${req.method} ${req.body.readUtf8()}")

        // The negative button opens the delete choice, and item 1 deletes Box via /api/trackers/2.
        press(trackerDialog(), AlertDialog.BUTTON_NEGATIVE)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("DELETE", fake.next("/api/trackers/2").method)
    }

    @Test
    fun setupCheckMarksSavedConfigurationAndMissingPermission() {
        fake.on("GET /api/driver/now", """{"session":null}""")
        fake.configure()
        // Only fine location is granted. Background location and notifications must therefore show
        // ✗, while the saved settings and the location permission show ✓.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // The server line depends on a network call, so the test waits for it before reading all
        // texts.
        idleUntil { "✓ Server erreichbar" in texts(a.window.decorView) }
        val shown = texts(a.window.decorView)
        assertTrue(shown.containsAll(listOf("✓ Server, API-Key und Benutzer gespeichert", "✓ Standort-Berechtigung",
            "✗ Standort im Hintergrund", "✗ Benachrichtigungen")))
    }
}

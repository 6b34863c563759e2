/*
 * Tests DayDetailActivity for the fixed date 2024-03-05 against a FakeServer. It checks that the
 * sessions request spans that whole day and that each row shows user, times, source and note. It
 * also checks that the edit, delete and add dialogs turn their input into queued commands. The
 * default time zone is UTC, so server times ending in Z display unchanged.
 */
package at.tom.buggy

import android.app.AlertDialog
import android.content.Intent
import android.widget.LinearLayout
import at.tom.buggy.databinding.RowSessionBinding
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(ProviderRobolectricTestRunner::class)
class DayDetailActivityTest {
    /**
     * The time zone is set while the field is built, before any test runs. So 07:00Z shows as
     * 07:00, and a typed 7:15 becomes 07:15:00Z.
     */
    private val fake = FakeServer().apply { TimeZone.setDefault(TimeZone.getTimeZone("UTC")) }

    @After
    fun tearDown() = fake.server.shutdown()

    private fun open(): DayDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DayDetailActivity::class.java).putExtra("date", "2024-03-05")
        return Robolectric.buildActivity(DayDetailActivity::class.java, intent).setup().get()
    }

    /**
     * Waits until the list has exactly count children, then binds each child to the row binding so
     * its views can be read by name.
     */
    private fun rows(a: DayDetailActivity, count: Int): List<RowSessionBinding> {
        val list = a.findViewById<LinearLayout>(R.id.listSessions)
        idleUntil { list.childCount == count }
        return (0 until count).map { RowSessionBinding.bind(list.getChildAt(it)) }
    }

    @Test
    fun rowsShowTheDaysSessions() {
        fake.on("GET /api/sessions", """{"sessions":[
            {"id":7,"user":"gast","driver_name":"Kim","source":"manual","note":"Tour","start_time":"2024-03-05T07:00:00Z","end_time":"2024-03-05T08:30:00Z"},
            {"id":8,"user":"alex","source":"bluetooth","note":null,"start_time":"2024-03-05T10:00:00Z","end_time":null}]}""")
        fake.configure()
        val rows = rows(open(), 2)
        // The day is requested from 00:00:00 to 23:59:59 with no zone suffix.
        assertEquals("/api/sessions?from=2024-03-05T00:00:00&to=2024-03-05T23:59:59", fake.next("/api/sessions").path)
        // A guest row shows driver_name instead of the user.
        assertEquals(listOf("Kim", "07:00–08:30", "manual", "Tour"), rows[0].run { listOf(tvUser, tvTimes, tvSource, tvNote).map { it.text.toString() } })
        // An own row shows the user capitalised ("alex" becomes "Alex"). A null end_time shows as
        // "läuft", and a null note shows as empty text.
        assertEquals(listOf("Alex", "10:00–läuft", "bluetooth", ""), rows[1].run { listOf(tvUser, tvTimes, tvSource, tvNote).map { it.text.toString() } })
    }

    @Test
    fun addEditAndDeleteQueueEntriesAndBadTimesNone() {
        fake.on("GET /api/sessions", """{"sessions":[{"id":7,"user":"alex","source":"manual","note":"x","start_time":"2024-03-05T07:00:00Z","end_time":"2024-03-05T08:30:00Z"}]}""")
        val ctx = fake.configure()
        val a = open()
        val row = rows(a, 1)[0]

        row.btnEdit.performClick()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        val (start, end, note) = dialogFields(dialog)
        assertEquals(listOf("07:00", "08:30", "x"), listOf(start, end, note).map { it.text.toString() })
        // The start is typed without a leading zero and the end is cleared. The asserts below
        // expect 07:15:00Z and no end_time key at all.
        start.setText("7:15"); end.setText(""); note.setText("neu")
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        val edit = lastQueued(ctx)
        assertEquals("edit 7 2024-03-05T07:15:00Z neu", edit.run { "${getString("type")} ${getString("id")} ${getString("start_time")} ${getString("note")}" })
        assertFalse(edit.has("end_time"))

        // Delete queues nothing until its confirmation dialog's positive button is pressed.
        row.btnDelete.performClick()
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals("delete 7", lastQueued(ctx).run { "${getString("type")} ${getString("id")}" })

        a.findViewById<android.view.View>(R.id.btnAddTom).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // "9 Uhr" is not read as a time, so this add must queue nothing; the queue types below
        // contain only edit, delete and manual.
        dialogFields(dialog)[0].setText("9 Uhr")
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        a.findViewById<android.view.View>(R.id.btnAddGast).performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The guest dialog takes the name first and the start second. It queues user gast, with
        // the name as driver_name.
        dialogFields(dialog).let { it[0].setText("Kim"); it[1].setText("09:00") }
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("edit", "delete", "manual"), queueTypes(ctx))
        assertEquals("gast 2024-03-05T09:00:00Z Kim", lastQueued(ctx).run { "${getString("user")} ${getString("start_time")} ${getString("driver_name")}" })
    }
}

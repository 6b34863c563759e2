package at.tom.buggy

import android.app.AlertDialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.tom.buggy.databinding.ActivityDayDetailBinding
import at.tom.buggy.databinding.RowSessionBinding
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fahrten eines Tages: anzeigen, hinzufügen, bearbeiten, löschen (über die Offline-Queue). */
class DayDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDayDetailBinding

    /** Local date "YYYY-MM-DD" from the extra "date". */
    private lateinit var date: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDayDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.day_detail_title)
        date = intent.getStringExtra("date") ?: HomeActivity.format("yyyy-MM-dd", System.currentTimeMillis())
        binding.tvDateTitle.text = localMillis("00:00")
            ?.let { HomeActivity.format("EEEE, d. MMMM yyyy", it) } ?: date
        binding.btnAddTom.setOnClickListener { showAdd("alex") }
        binding.btnAddTobi.setOnClickListener { showAdd("sam") }
        binding.btnAddGast.setOnClickListener { showAdd("gast") }
        load()
    }

    private fun load() = lifecycleScope.launch {
        val sessions = withContext(Dispatchers.IO) {
            try { ApiClient(this@DayDetailActivity).sessionsForDay(date) } catch (e: Exception) { null }
        }
        binding.listSessions.removeAllViews()
        if (sessions == null) {
            Toast.makeText(this@DayDetailActivity, R.string.toast_conn_fail, Toast.LENGTH_LONG).show()
            return@launch
        }
        if (sessions.length() == 0) {
            binding.listSessions.addView(TextView(this@DayDetailActivity).apply { setText(R.string.no_sessions_today) })
        }
        for (i in 0 until sessions.length()) addRow(sessions.getJSONObject(i))
    }

    private fun addRow(s: JSONObject) {
        val row = RowSessionBinding.inflate(layoutInflater, binding.listSessions, true)
        row.tvUser.text = HomeActivity.displayName(s)
        row.tvUser.setTextColor(getColor(HomeActivity.userColor(s.optString("user"))))
        row.tvTimes.text = HomeActivity.sessionTimes(this, s)
        row.tvSource.text = s.strOrEmpty("source")
        row.tvNote.text = s.strOrEmpty("note")
        row.btnEdit.setOnClickListener { showEdit(s) }
        row.btnDelete.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_msg)
                .setPositiveButton(R.string.delete) { _, _ ->
                    SyncManager.enqueueDelete(this, s.getString("id"))
                    Toast.makeText(this, R.string.toast_deleted, Toast.LENGTH_SHORT).show()
                    load()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    private fun showEdit(s: JSONObject) {
        val hhmm = { key: String -> HomeActivity.parseIso(s.strOrEmpty(key))?.let { HomeActivity.format("HH:mm", it) } ?: "" }
        val etStart = field("HH:mm", hhmm("start_time"))
        val etEnd = field("HH:mm", hhmm("end_time"))
        val etNote = field(getString(R.string.note_hint), s.strOrEmpty("note"))
        dialog(getString(R.string.edit_session_title), etStart, etEnd, etNote) {
            val start = isoAt(etStart) ?: return@dialog false
            val endText = etEnd.text.toString().trim()
            val end = if (endText.isEmpty()) null else isoAt(etEnd) ?: return@dialog false
            SyncManager.enqueueEdit(this, s.getString("id"), null, start, end, etNote.text.toString().trim())
            true
        }
    }

    private fun showAdd(user: String) {
        val etDriver = field(getString(R.string.gast_hint), "")
        val etStart = field("HH:mm", HomeActivity.format("HH:mm", System.currentTimeMillis()))
        val etNote = field(getString(R.string.note_hint), "")
        val fields = if (user == "gast") arrayOf(etDriver, etStart, etNote) else arrayOf(etStart, etNote)
        dialog(getString(R.string.add_for, HomeActivity.capitalized(user)), *fields) {
            val driver = etDriver.text.toString().trim()
            if (user == "gast" && driver.isEmpty()) {
                Toast.makeText(this, R.string.gast_hint, Toast.LENGTH_SHORT).show()
                return@dialog false
            }
            val start = isoAt(etStart) ?: return@dialog false
            SyncManager.enqueueManual(this, user, start, etNote.text.toString().trim().ifBlank { null }, driver)
            Toast.makeText(this, R.string.toast_added, Toast.LENGTH_SHORT).show()
            true
        }
    }

    private fun field(hint: String, value: String) = EditText(this).apply {
        this.hint = hint
        setText(value)
    }

    /** A dialog with [fields]; [onSave] returns false when nothing was queued. */
    private fun dialog(title: String, vararg fields: EditText, onSave: () -> Boolean) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        fields.forEach { box.addView(it) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(box)
            .setPositiveButton(R.string.save) { _, _ -> if (onSave()) load() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun localMillis(hhmm: String): Long? = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { isLenient = false }.parse("$date $hhmm")?.time
    } catch (e: Exception) { null }

    /** The field's HH:mm on this day as ISO UTC; a toast and null when it isn't HH:mm. */
    private fun isoAt(field: EditText): String? {
        val text = field.text.toString().trim()
        val millis = if (Regex("""\d{1,2}:\d{2}""").matches(text)) localMillis(text) else null
        if (millis == null) Toast.makeText(this, "Zeit bitte als HH:mm angeben", Toast.LENGTH_SHORT).show()
        return millis?.let { ApiClient.isoUtc(it) }
    }
}

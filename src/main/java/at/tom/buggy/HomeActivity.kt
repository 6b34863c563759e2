package at.tom.buggy

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.tom.buggy.bluetooth.BluetoothWatchService
import at.tom.buggy.databinding.ActivityHomeBinding
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Dashboard: wer fährt, Sync-Status, Statistik, Standort, Zonen und Monatskalender. */
class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding

    /** Shown calendar month (month 1-12); CalendarFetch reads both. */
    var calYear = Calendar.getInstance().get(Calendar.YEAR)
    var calMonth = Calendar.getInstance().get(Calendar.MONTH) + 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Prefs.applyBuggyDefaults(this)
        if (!Prefs.isConfigured(this)) startActivity(Intent(this, SettingsActivity::class.java))
        else BluetoothWatchService.startIfEnabled(this)

        binding.btnTom.setOnClickListener { startRide("alex") }
        binding.btnTobi.setOnClickListener { startRide("sam") }
        binding.btnGast.setOnClickListener { showGastDialog() }
        binding.btnUndo.setOnClickListener {
            val me = Prefs.me(this) ?: return@setOnClickListener
            SyncManager.enqueueUndo(this, me)
            Toast.makeText(this, R.string.undo_toast, Toast.LENGTH_SHORT).show()
            showSyncStatus()
        }
        binding.btnHeaderSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.btnLogout.setOnClickListener {
            Prefs.get(this).edit().remove(Prefs.KEY_ME).apply()
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.btnHeader3d.setOnClickListener { openServerPage("model", getString(R.string.buggy_model_title)) }
        binding.btnZones.setOnClickListener { openServerPage("zones", getString(R.string.zones_page_title)) }
        binding.btnLocationMap.setOnClickListener { startActivity(Intent(this, MapPinActivity::class.java)) }
        binding.btnCalPrev.setOnClickListener { moveMonth(-1) }
        binding.btnCalNext.setOnClickListener { moveMonth(1) }
    }

    override fun onResume() {
        super.onResume()
        showSyncStatus()
        loadDriver()
        loadStats()
        loadLocation()
        loadZones()
        loadCalendar()
    }

    /** Opens the geo: position in a map app; called by HomeActivityClickListener. */
    fun openInMapApp(view: View, lat: Double, lng: Double) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng")))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(view.context, R.string.loc_no_map_app, Toast.LENGTH_LONG).show()
        }
    }

    private fun serverPage(path: String): String =
        Prefs.serverUrl(this).trimEnd('/') + "/$path?key=" + URLEncoder.encode(Prefs.apiKey(this), "UTF-8")

    private fun openServerPage(path: String, title: String) {
        startActivity(Intent(this, MapPinActivity::class.java).putExtra("url", serverPage(path)).putExtra("title", title))
    }

    private fun startRide(user: String) {
        SyncManager.enqueueStart(this, user, "manual")
        val msg = if (user == Prefs.me(this)) R.string.toast_driver_set else R.string.toast_other_user_warning
        Toast.makeText(this, getString(msg, capitalized(user)), Toast.LENGTH_SHORT).show()
        showSyncStatus()
    }

    private fun showGastDialog() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val etName = EditText(this).apply { hint = getString(R.string.gast_hint) }
        val etNote = EditText(this).apply { hint = getString(R.string.note_hint) }
        box.addView(etName)
        box.addView(etNote)
        AlertDialog.Builder(this)
            .setTitle(R.string.gast_title)
            .setView(box)
            .setPositiveButton(R.string.gast_ok) { _, _ ->
                val name = etName.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.gast_hint, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val note = etNote.text.toString().trim().ifBlank { null }
                SyncManager.enqueueStart(this, "gast", "manual", note, driverName = name)
                Toast.makeText(this, getString(R.string.toast_driver_set, name), Toast.LENGTH_SHORT).show()
                showSyncStatus()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showSyncStatus() {
        val pending = SyncManager.queue(this).length()
        val last = Prefs.get(this).getLong(Prefs.KEY_LAST_SYNC, 0L)
        binding.tvSyncStatus.text =
            if (pending > 0) getString(R.string.sync_pending, pending)
            else getString(R.string.sync_ok, if (last > 0) format("dd.MM. HH:mm", last) else "–")
    }

    private fun loadDriver() = lifecycleScope.launch {
        val data = withContext(Dispatchers.IO) { DriverNowFetch(this@HomeActivity).fetch() }
        val s = data?.optJSONObject("session")
        when {
            data == null -> {
                binding.tvDriverNow.setText(R.string.no_connection)
                binding.tvDriverNowMeta.setText(R.string.no_connection_meta)
            }
            s == null -> {
                binding.tvDriverNow.setText(R.string.no_driver)
                binding.tvDriverNowMeta.text = ""
            }
            else -> {
                binding.tvDriverNow.text = getString(R.string.current_driver, displayName(s))
                binding.tvDriverNowMeta.text = getString(R.string.driver_meta,
                    format("HH:mm", parseIso(s.strOrEmpty("start_time")) ?: 0L), s.strOrEmpty("source"))
            }
        }
    }

    private fun loadStats() = lifecycleScope.launch {
        val data = withContext(Dispatchers.IO) { StatsFetch(this@HomeActivity).fetch() }
        val rows = listOf(
            Triple("d30", binding.tvStat30Total, binding.tvStat30Detail),
            Triple("d90", binding.tvStat90Total, binding.tvStat90Detail),
            Triple("d210", binding.tvStat210Total, binding.tvStat210Detail),
        )
        for ((key, total, detail) in rows) {
            val o = data?.optJSONObject(key)
            if (o == null) {
                total.setText(R.string.no_connection)
                detail.text = ""
                continue
            }
            total.text = hours(o.optInt("total_min"))
            val byUser = o.optJSONObject("by_user") ?: JSONObject()
            detail.text = byUser.keys().asSequence()
                .joinToString(" · ") { "${capitalized(it)} ${hours(byUser.optInt(it))}" }
        }
    }

    private fun loadLocation() = lifecycleScope.launch {
        val data = withContext(Dispatchers.IO) { LoadLocationFetch(this@HomeActivity).fetch() }
        val loc = data?.optJSONObject("location")
        if (data == null) {
            binding.tvLocation.setText(R.string.no_connection)
            binding.tvLocationMeta.setText(R.string.no_connection_meta)
            return@launch
        }
        if (loc == null) {
            binding.tvLocation.setText(R.string.loc_none)
            binding.tvLocationMeta.setText(R.string.loc_tap_to_set)
            binding.cardLocation.setOnClickListener { startActivity(Intent(this@HomeActivity, MapPinActivity::class.java)) }
            return@launch
        }
        val lat = loc.getDouble("lat")
        val lon = loc.getDouble("lon")
        val ts = loc.optLong("ts_ms")
        val ageMin = (System.currentTimeMillis() - ts) / 60_000
        val age = if (ageMin < 60) getString(R.string.loc_live, ageMin.toInt())
                  else getString(R.string.loc_stale, format("dd.MM. HH:mm", ts))
        binding.tvLocation.text = getString(R.string.loc_at,
            String.format(Locale.US, "%.5f", lat), String.format(Locale.US, "%.5f", lon))
        binding.tvLocationMeta.text = "$age · ${loc.strOrEmpty("note").ifBlank { loc.strOrEmpty("source") }}"
        binding.cardLocation.setOnClickListener(HomeActivityClickListener(this@HomeActivity, lat, lon))
        binding.webLocMap.loadUrl(serverPage("pin") + "&lat=$lat&lon=$lon")
    }

    private fun loadZones() = lifecycleScope.launch {
        val zones = withContext(Dispatchers.IO) { ZonesFetch(this@HomeActivity).fetch() }
        if (zones == null) {
            binding.tvZoneState.setText(R.string.zones_unknown)
            binding.tvZoneMeta.setText(R.string.no_connection)
            return@launch
        }
        if (zones.length() == 0) {
            binding.tvZoneState.setText(R.string.zones_none)
            binding.tvZoneMeta.setText(R.string.zones_none_meta)
            return@launch
        }
        val active = (0 until zones.length()).map { zones.getJSONObject(it) }.filter { it.optBoolean("active") }
        val inside = active.firstOrNull { it.optBoolean("inside") }
        binding.tvZoneState.text = when {
            inside != null -> getString(R.string.zones_inside, inside.optString("name"))
            active.isEmpty() || active.any { it.isNull("inside") } -> getString(R.string.zones_unknown)
            else -> getString(R.string.zones_outside)
        }
        binding.tvZoneMeta.text =
            if (active.isEmpty()) getString(R.string.zones_paused) else getString(R.string.zones_watched, active.size)
    }

    private fun moveMonth(delta: Int) {
        val c = Calendar.getInstance().apply { clear(); set(calYear, calMonth - 1 + delta, 1) }
        calYear = c.get(Calendar.YEAR)
        calMonth = c.get(Calendar.MONTH) + 1
        loadCalendar()
    }

    private fun loadCalendar() = lifecycleScope.launch {
        val data = withContext(Dispatchers.IO) { CalendarFetch(this@HomeActivity).fetch() }
        val sessions = data?.optJSONArray("sessions") ?: JSONArray()
        val first = Calendar.getInstance().apply { clear(); set(calYear, calMonth - 1, 1) }
        binding.tvCalMonth.text = SimpleDateFormat("MMMM yyyy", Locale.GERMAN).format(first.time)

        val byDay = HashMap<Int, MutableList<JSONObject>>()
        for (i in 0 until sessions.length()) {
            val s = sessions.getJSONObject(i)
            val start = parseIso(s.strOrEmpty("start_time")) ?: continue
            val day = Calendar.getInstance().apply { timeInMillis = start }.get(Calendar.DAY_OF_MONTH)
            byDay.getOrPut(day) { mutableListOf() }.add(s)
        }
        val now = System.currentTimeMillis()
        val today = Calendar.getInstance()
        val isThisMonth = today.get(Calendar.YEAR) == calYear && today.get(Calendar.MONTH) + 1 == calMonth

        val grid = binding.gridDays
        grid.removeAllViews()
        // Monday first: Calendar.MONDAY (2) gives no blank cell, SUNDAY (1) six.
        repeat((first.get(Calendar.DAY_OF_WEEK) + 5) % 7) { grid.addView(dayCell("")) }
        for (day in 1..first.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            val cell = dayCell(day.toString())
            val list = byDay[day].orEmpty()
            cell.setBackgroundResource(when {
                isThisMonth && day == today.get(Calendar.DAY_OF_MONTH) -> R.drawable.bg_day_today
                list.isNotEmpty() && list.all { (parseIso(it.strOrEmpty("start_time")) ?: 0L) > now } -> R.drawable.bg_day_reserved
                else -> R.drawable.bg_day
            })
            list.firstOrNull()?.let { cell.setTextColor(getColor(userColor(it.optString("user")))) }
            val date = String.format(Locale.US, "%04d-%02d-%02d", calYear, calMonth, day)
            cell.setOnClickListener {
                startActivity(Intent(this@HomeActivity, DayDetailActivity::class.java).putExtra("date", date))
            }
            grid.addView(cell)
        }

        binding.tvMonthEntriesTitle.setText(R.string.month_entries_title)
        binding.layoutMonthEntries.removeAllViews()
        if (sessions.length() == 0) {
            binding.layoutMonthEntries.addView(TextView(this@HomeActivity).apply { setText(R.string.month_entries_none) })
        }
        for (i in 0 until sessions.length()) {
            val s = sessions.getJSONObject(i)
            val day = format("dd.", parseIso(s.strOrEmpty("start_time")) ?: 0L)
            val note = s.strOrEmpty("note")
            binding.layoutMonthEntries.addView(TextView(this@HomeActivity).apply {
                text = "$day ${sessionTimes(this@HomeActivity, s)}  ${displayName(s)}" + if (note.isNotBlank()) " · $note" else ""
                setTextColor(getColor(userColor(s.optString("user"))))
            })
        }
    }

    private fun dayCell(label: String) = TextView(this).apply {
        text = label
        gravity = Gravity.CENTER
        setPadding(0, 16, 0, 16)
        layoutParams = GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
        ).apply { width = 0; setMargins(2, 2, 2, 2) }
    }

    companion object {
        /** "alex" → "Alex"; a guest shows its driver name. */
        fun displayName(s: JSONObject): String =
            s.strOrEmpty("driver_name").ifBlank { capitalized(s.strOrEmpty("user")) }

        fun capitalized(user: String) = user.replaceFirstChar { it.uppercase() }

        fun userColor(user: String): Int = when (user) {
            "alex" -> R.color.tom
            "sam" -> R.color.tobi
            else -> R.color.gast
        }

        /** Parses the server's ISO UTC time ("2024-03-05T07:30:00Z"); null when unreadable. */
        fun parseIso(iso: String): Long? = try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso)?.time
        } catch (e: Exception) { null }

        /** Local time of [millis] in [pattern]. */
        fun format(pattern: String, millis: Long): String =
            SimpleDateFormat(pattern, Locale.GERMAN).format(millis)

        fun hours(minutes: Int): String = String.format(Locale.GERMAN, "%.1f h", minutes / 60.0)

        /** "08:00–09:30"; without an end "läuft" while it runs, else "offen". */
        fun sessionTimes(ctx: Context, s: JSONObject): String {
            val start = parseIso(s.strOrEmpty("start_time")) ?: 0L
            val end = parseIso(s.strOrEmpty("end_time"))
            val endText = when {
                end != null -> format("HH:mm", end)
                start <= System.currentTimeMillis() -> ctx.getString(R.string.entry_running)
                else -> ctx.getString(R.string.entry_open_end)
            }
            return "${format("HH:mm", start)}–$endText"
        }
    }
}

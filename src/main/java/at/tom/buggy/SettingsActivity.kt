/*
 * Lets the user edit the server URL, API key, chosen buggy Bluetooth device, the current user and
 * the auto-tracking switch, and manage the server-side tracker list. On start the fields are
 * filled from Prefs, and save() writes them back before starting or stopping
 * BluetoothWatchService. Tracker operations go through ApiClient inside lifecycleScope coroutines,
 * doing network work on Dispatchers.IO and updating the UI on the main thread. Each tracker change
 * ends with loadTrackerSummary() so the summary line on the page follows the server state.
 */
package at.tom.buggy

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import at.tom.buggy.bluetooth.BluetoothWatchService
import at.tom.buggy.databinding.ActivitySettingsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** URL, API-Key, Buggy-Gerät wählen (gekoppelte BT-Geräte), Benutzer, Auto-Tracking an/aus, Tracker. */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. A grant continues straight into the paired-device list,
     * so the user does not have to tap again.
     */
    private val btPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showPairedDevices()
        else Toast.makeText(this, R.string.bt_perm_denied, Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val sp = Prefs.get(this)
        // A blank stored URL shows the example server as a prefilled suggestion; it is only stored
        // once the user saves or tests the connection.
        binding.etServerUrl.setText(Prefs.serverUrl(this).ifBlank { "https://server.example" })
        binding.etApiKey.setText(sp.getString(Prefs.KEY_API_KEY, ""))
        binding.etBuggyMac.setText(sp.getString(Prefs.KEY_BUGGY_MAC, ""))
        binding.etBuggyName.setText(sp.getString(Prefs.KEY_BUGGY_NAME, ""))
        // Auto-tracking defaults to on when the key was never written.
        binding.swAuto.isChecked = sp.getBoolean(Prefs.KEY_AUTO_ENABLED, true)
        // Only the two known stored user values select a radio button; a missing or unknown value
        // leaves both unchecked, and save() then refuses to continue until one is picked.
        when (sp.getString(Prefs.KEY_ME, null)) {
            "alex" -> binding.rbTom.isChecked = true
            "sam" -> binding.rbTobi.isChecked = true
        }

        binding.btnPickDevice.setOnClickListener { pickPairedDevice() }
        binding.btnSetupCheck.setOnClickListener { startActivity(Intent(this, SetupActivity::class.java)) }
        binding.btnSave.setOnClickListener { save() }
        binding.btnTestConn.setOnClickListener { testConnection() }
        binding.btnTrackers.setOnClickListener { showTrackerDialog() }
        // Filled asynchronously; until the request returns, the summary view keeps its layout
        // text.
        loadTrackerSummary()
    }

    private fun pickPairedDevice() {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31) on; older
        // versions go straight to the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            btPermLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }
        showPairedDevices()
    }

    private fun showPairedDevices() {
        val bm = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter? = bm.adapter
        if (adapter == null) {
            Toast.makeText(this, R.string.no_bluetooth, Toast.LENGTH_LONG).show()
            return
        }
        if (!adapter.isEnabled) {
            Toast.makeText(this, R.string.bt_disabled, Toast.LENGTH_LONG).show()
            return
        }
        try {
            // Reading bonded devices and their names can throw SecurityException if the permission
            // was revoked, hence the catch below.
            val devices = adapter.bondedDevices.toList()
            if (devices.isEmpty()) {
                Toast.makeText(this, R.string.no_paired_devices, Toast.LENGTH_LONG).show()
                return
            }
            // Each entry shows the device name, or "?" when it has none, above its MAC address.
            val labels = devices.map { "${it.name ?: "?"}\n${it.address}" }.toTypedArray()
            // Picking an entry only fills the MAC and name fields; nothing is stored until save().
            AlertDialog.Builder(this)
                .setTitle(R.string.choose_buggy_device)
                .setItems(labels) { _, which ->
                    binding.etBuggyMac.setText(devices[which].address ?: "")
                    binding.etBuggyName.setText(devices[which].name ?: "")
                }
                .show()
        } catch (e: SecurityException) {
            Toast.makeText(this, R.string.bt_perm_denied, Toast.LENGTH_LONG).show()
        }
    }

    private fun save() {
        // A user choice is required; without it nothing is written and the activity stays open.
        val me = when {
            binding.rbTom.isChecked -> "alex"
            binding.rbTobi.isChecked -> "sam"
            else -> {
                Toast.makeText(this, R.string.toast_pick_user, Toast.LENGTH_SHORT).show()
                return
            }
        }
        // All fields are trimmed, and the MAC is also uppercased, so "aa:bb:cc:dd:ee:ff" is stored
        // as "AA:BB:CC:DD:EE:FF".
        Prefs.get(this).edit()
            .putString(Prefs.KEY_SERVER_URL, binding.etServerUrl.text.toString().trim())
            .putString(Prefs.KEY_API_KEY, binding.etApiKey.text.toString().trim())
            .putString(Prefs.KEY_BUGGY_MAC, binding.etBuggyMac.text.toString().trim().uppercase())
            .putString(Prefs.KEY_BUGGY_NAME, binding.etBuggyName.text.toString().trim())
            .putString(Prefs.KEY_ME, me)
            .putBoolean(Prefs.KEY_AUTO_ENABLED, binding.swAuto.isChecked)
            .apply()
        Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_SHORT).show()
        // With auto-tracking on, the service is started even when the battery prompt follows; with
        // it off, the service is stopped.
        if (binding.swAuto.isChecked) {
            BluetoothWatchService.startIfEnabled(this)
            // Akku-Optimierung noch aktiv → nachfragen.
            if (!isIgnoringBatteryOptimizations()) {
                askBatteryOptimization()
                // Skips finish() here because the battery dialog's buttons close the activity
                // themselves.
                return
            }
        } else {
            BluetoothWatchService.stop(this)
        }
        finish()
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /** Fragt nach einer Ausnahme von der Akku-Optimierung. */
    private fun askBatteryOptimization() {
        // Not cancelable, so the user must press one of the two buttons, and both of them finish
        // the activity.
        AlertDialog.Builder(this)
            .setTitle(R.string.battery_opt_title)
            .setMessage(R.string.battery_opt_msg)
            .setPositiveButton(R.string.battery_opt_ok) { _, _ ->
                try {
                    // Opens the system list of battery-optimization exceptions; if no activity
                    // handles that intent, the app's own details page is tried, and a second
                    // failure is ignored.
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (e: Exception) {
                    try {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                    } catch (_: Exception) { }
                }
                finish()
            }
            .setNegativeButton(R.string.battery_opt_later) { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /** Kurze Zusammenfassung der Trackers auf der Settings-Seite. */
    private fun loadTrackerSummary() {
        // Without a configured server there is nothing to query, and the summary is left
        // unchanged.
        if (!Prefs.isConfigured(this)) return
        lifecycleScope.launch {
            // Any request error yields null and ends the coroutine, so a failed load keeps the
            // previous summary text.
            val arr = withContext(Dispatchers.IO) {
                try { ApiClient(this@SettingsActivity).trackers() } catch (e: Exception) { null }
            } ?: return@launch
            // Stops at the first tracker flagged is_active, so with several active ones the
            // earliest in the list is shown.
            var active: String? = null
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                if (t.optBoolean("is_active")) { active = t.optString("name"); break }
            }
            // Example: three trackers with the second one active and named X gives "3 angelegt ·
            // aktiv: X"; three with none active gives "3 angelegt · keiner aktiv".
            binding.tvTrackerSummary.text =
                if (arr.length() == 0) getString(R.string.tracker_none)
                else if (active != null) "${arr.length()} angelegt · aktiv: $active"
                else "${arr.length()} angelegt · keiner aktiv"
        }
    }

    /** Tracker verwalten: aktiven Tracker setzen, umbenennen, anlegen, löschen. */
    private fun showTrackerDialog() {
        if (!Prefs.isConfigured(this)) {
            Toast.makeText(this, R.string.toast_setup_first, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val arr = withContext(Dispatchers.IO) {
                // A failed request becomes an empty array, so the user sees the "no trackers"
                // dialog with only the add option.
                try { ApiClient(this@SettingsActivity).trackers() } catch (e: Exception) { JSONArray() }
            }
            val names = ArrayList<String>()
            val ids = ArrayList<String>()
            // -1 means no preselected item; unlike the summary there is no break, so with several
            // active trackers the last one is checked.
            var checked = -1
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                ids.add(t.getString("id"))
                val ident = t.strOrEmpty("identifier")
                // The label appends the identifier after " - " only when it is not blank.
                names.add(t.optString("name") + (if (ident.isNotBlank()) " - $ident" else ""))
                if (t.optBoolean("is_active")) checked = i
            }
            val dlg = AlertDialog.Builder(this@SettingsActivity).setTitle(R.string.tracker_section)
            if (names.isEmpty()) {
                dlg.setMessage(getString(R.string.tracker_none))
                dlg.setNeutralButton(R.string.tracker_add) { _, _ -> showAddTracker() }
                dlg.setNegativeButton(R.string.cancel, null)
            } else {
                // Tapping an item makes that tracker active and closes the dialog; ids and names
                // share indices because both are built in the same loop.
                dlg.setSingleChoiceItems(names.toTypedArray(), checked) { d, which ->
                    setActive(ids[which]); d.dismiss()
                }
                // The raw array is passed so the rename form can prefill the current name and
                // identifier by the same index.
                dlg.setPositiveButton(R.string.tracker_rename) { _, _ -> showRenameTracker(names, ids, arr) }
                dlg.setNeutralButton(R.string.tracker_add) { _, _ -> showAddTracker() }
                dlg.setNegativeButton(R.string.delete) { _, _ -> showDeleteTracker(names, ids) }
            }
            dlg.show()
        }
    }

    private fun showAddTracker() {
        // A vertical layout holds the name and optional identifier fields inside the dialog.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val etName = EditText(this).apply { hint = getString(R.string.tracker_name_hint) }
        val etIdent = EditText(this).apply { hint = "Name in \"Mein Gerät finden\" (optional)" }
        box.addView(etName)
        box.addView(etIdent)
        AlertDialog.Builder(this)
            .setTitle(R.string.tracker_add)
            .setView(box)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = etName.text.toString().trim()
                // An empty name shows the name hint as a toast; the dialog has already closed, so
                // the user has to open it again.
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.tracker_name_hint, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        try {
                            // A blank identifier is sent as null; the last argument is a fixed
                            // value passed with every new tracker.
                            ApiClient(this@SettingsActivity).createTracker(
                                name,
                                etIdent.text.toString().trim().ifBlank { null },
                                "finetrack"
                            )
                            true
                        } catch (e: Exception) { false }
                    }
                    Toast.makeText(
                        this@SettingsActivity,
                        if (ok) R.string.tracker_saved else R.string.toast_conn_fail,
                        Toast.LENGTH_SHORT
                    ).show()
                    // Refreshes the summary whether or not the create call succeeded.
                    loadTrackerSummary()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * First lists the trackers, then opens an edit form for the chosen one; which indexes names,
     * ids and arr alike, as all three follow the server's order.
     */
    private fun showRenameTracker(names: List<String>, ids: List<String>, arr: JSONArray) {
        AlertDialog.Builder(this)
            .setTitle(R.string.tracker_rename)
            .setItems(names.toTypedArray()) { _, which ->
                val cur = arr.getJSONObject(which)
                val box = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 24, 48, 8)
                }
                val etName = EditText(this).apply {
                    hint = getString(R.string.tracker_name_hint)
                    setText(cur.optString("name", ""))
                }
                val etIdent = EditText(this).apply {
                    hint = getString(R.string.tracker_ident_hint)
                    setText(cur.strOrEmpty("identifier"))
                }
                box.addView(etName)
                box.addView(etIdent)
                AlertDialog.Builder(this)
                    .setTitle(R.string.tracker_rename)
                    .setView(box)
                    .setPositiveButton(R.string.save) { _, _ ->
                        val newName = etName.text.toString().trim()
                        // Same empty-name rule as for creation: a toast, and no request is sent.
                        if (newName.isEmpty()) {
                            Toast.makeText(this, R.string.tracker_name_hint, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        lifecycleScope.launch {
                            val ok = withContext(Dispatchers.IO) {
                                try {
                                    // Clearing the identifier field sends null for it.
                                    ApiClient(this@SettingsActivity).renameTracker(
                                        ids[which],
                                        newName,
                                        etIdent.text.toString().trim().ifBlank { null }
                                    )
                                    true
                                } catch (e: Exception) { false }
                            }
                            Toast.makeText(
                                this@SettingsActivity,
                                if (ok) R.string.tracker_saved else R.string.toast_conn_fail,
                                Toast.LENGTH_SHORT
                            ).show()
                            loadTrackerSummary()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Choosing an entry deletes it right away; the title is the only confirmation shown.
     */
    private fun showDeleteTracker(names: List<String>, ids: List<String>) {
        AlertDialog.Builder(this)
            .setTitle(R.string.tracker_delete_confirm)
            .setItems(names.toTypedArray()) { _, which ->
                lifecycleScope.launch {
                    // Failure of any kind turns into the generic connection-failed toast.
                    val ok = withContext(Dispatchers.IO) {
                        try { ApiClient(this@SettingsActivity).deleteTracker(ids[which]); true } catch (e: Exception) { false }
                    }
                    Toast.makeText(this@SettingsActivity, if (ok) R.string.tracker_deleted else R.string.toast_conn_fail, Toast.LENGTH_SHORT).show()
                    loadTrackerSummary()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Only failure is reported with a toast; in both cases the summary is reloaded so it shows the
     * active tracker.
     */
    private fun setActive(id: String) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                try { ApiClient(this@SettingsActivity).setActiveTracker(id); true } catch (e: Exception) { false }
            }
            if (!ok) Toast.makeText(this@SettingsActivity, R.string.toast_conn_fail, Toast.LENGTH_SHORT).show()
            loadTrackerSummary()
        }
    }

    private fun testConnection() {
        // Uses the values currently typed in, not the saved ones, so the connection can be tested
        // before pressing save.
        val url = binding.etServerUrl.text.toString().trim()
        val key = binding.etApiKey.text.toString().trim()
        // Eingetragene Werte speichern, damit der Test gegen sie läuft
        Prefs.get(this).edit()
            .putString(Prefs.KEY_SERVER_URL, url)
            .putString(Prefs.KEY_API_KEY, key)
            .apply()
        // Runs on a plain background thread rather than lifecycleScope; the result toast is posted
        // back through runOnUiThread.
        Thread {
            // Any exception from the driverNow() request counts as a failed connection.
            val ok = try { ApiClient(this).driverNow(); true } catch (e: Exception) { false }
            runOnUiThread {
                Toast.makeText(
                    this,
                    if (ok) R.string.toast_conn_ok else R.string.toast_conn_fail,
                    Toast.LENGTH_LONG
                ).show()
            }
        }.start()
    }
}

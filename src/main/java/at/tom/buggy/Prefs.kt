/*
 * Keeps the app's settings in one private SharedPreferences file and exposes the key names that
 * other objects also write under. Getters for missing values return empty strings, null or true
 * rather than failing. Two reads write back: serverUrl replaces a stored legacy address with the
 * default, and deviceId creates and saves an ID on first use. applyBuggyDefaults only fills gaps,
 * and isConfigured combines the server, key and user getters.
 */
package at.tom.buggy

import android.content.Context
import android.content.SharedPreferences

object Prefs {

    private const val NAME = "buggy_prefs"
    const val KEY_SERVER_URL = "server_url"
    const val KEY_API_KEY = "api_key"
    const val KEY_ME = "me_user"
    const val KEY_LAST_AUTO_MS = "last_auto_ms"
    const val KEY_AUTO_ENABLED = "auto_enabled"
    const val KEY_BUGGY_MAC = "buggy_mac"
    const val KEY_BUGGY_NAME = "buggy_name"

    // Fester Default-Buggy
    const val DEFAULT_BUGGY_MAC = "AB:6D:E3:DF:F9:FD"
    const val DEFAULT_BUGGY_NAME = "CAR BT"

    /** Setzt den Default-Buggy, falls noch keiner konfiguriert ist (nie überschreibt). */
    fun applyBuggyDefaults(ctx: Context) {
        // All puts share one editor, and a single apply at the end stores them together.
        val sp = get(ctx)
        val e = sp.edit()
        // An empty or whitespace-only stored value also counts as unset, so it gets the default as
        // well.
        if (sp.getString(KEY_BUGGY_MAC, "").isNullOrBlank()) {
            e.putString(KEY_BUGGY_MAC, DEFAULT_BUGGY_MAC)
        }
        if (sp.getString(KEY_BUGGY_NAME, "").isNullOrBlank()) {
            e.putString(KEY_BUGGY_NAME, DEFAULT_BUGGY_NAME)
        }
        // contains is used instead of the value so that a stored false is kept. Only a missing key
        // gets true, which matches the default in autoEnabled.
        if (!sp.contains(KEY_AUTO_ENABLED)) e.putBoolean(KEY_AUTO_ENABLED, true)
        e.apply()
    }
    const val KEY_LAST_EVENT_MS = "last_event_ms"
    const val KEY_LAST_ZONE_EVENT_MS = "last_zone_ev_ms"
    const val KEY_LAST_SYNC = "last_sync_ms"
    const val KEY_DEVICE_ID = "device_id"

    /**
     * Each call resolves the same file by NAME. SyncManager also keeps its queue in this file.
     */
    fun get(ctx: Context): SharedPreferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun me(ctx: Context): String? = get(ctx).getString(KEY_ME, null)

    // Serveradresse; die veraltete Adresse wird beim Lesen migriert.
    const val DEFAULT_SERVER_URL = "https://tracker.example"
    private const val LEGACY_SERVER_URL = "http://203.0.113.10:18098"

    fun serverUrl(ctx: Context): String {
        val sp = get(ctx)
        // The stored value is trimmed, trailing slashes are stripped and case is ignored, so the
        // legacy address with a trailing slash or in upper case still matches. Any other value is
        // returned exactly as stored.
        val v = sp.getString(KEY_SERVER_URL, "") ?: ""
        // Migration: veraltete Speicherwerte ersetzen
        if (v.trim().trimEnd('/').equals(LEGACY_SERVER_URL, ignoreCase = true)) {
            sp.edit().putString(KEY_SERVER_URL, DEFAULT_SERVER_URL).apply()
            return DEFAULT_SERVER_URL
        }
        return v
    }

    fun apiKey(ctx: Context): String = get(ctx).getString(KEY_API_KEY, "") ?: ""

    fun deviceId(ctx: Context): String {
        val sp = get(ctx)
        var id = sp.getString(KEY_DEVICE_ID, null)
        if (id.isNullOrBlank()) {
            // Gives an ID of the form dev-<epoch millis>-<0..999999>. Once it is saved, later
            // calls return it unchanged.
            id = "dev-" + System.currentTimeMillis() + "-" + (Math.random() * 1_000_000).toInt()
            sp.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    fun autoEnabled(ctx: Context): Boolean = get(ctx).getBoolean(KEY_AUTO_ENABLED, true)

    fun buggyMac(ctx: Context): String = get(ctx).getString(KEY_BUGGY_MAC, "") ?: ""
    fun buggyName(ctx: Context): String = get(ctx).getString(KEY_BUGGY_NAME, "") ?: ""

    /**
     * Konfiguriert = Server + API-Key + Benutzer gesetzt.
     */
    fun isConfigured(ctx: Context): Boolean =
        serverUrl(ctx).isNotBlank() && apiKey(ctx).isNotBlank() && me(ctx) != null

}

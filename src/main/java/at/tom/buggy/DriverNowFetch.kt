package at.tom.buggy

import org.json.JSONObject

/** Lädt den aktuellen Fahrer-Status vom Server; null bei Fehler. */
internal class DriverNowFetch(private val activity: HomeActivity) {
  /**
   * All failures, including parse errors, collapse into null rather than propagating to the
   * caller.
   */
  fun fetch(): JSONObject? {
    return try { ApiClient(activity).driverNow() } catch (e: Exception) { null }
  }
}

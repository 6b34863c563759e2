package at.tom.buggy

import org.json.JSONObject

/** Lädt den letzten Standort vom Server; null bei Fehler. */
internal class LoadLocationFetch(private val activity: HomeActivity) {
  /**
   * Any exception from the request becomes null, so callers cannot tell failure from an empty
   * answer.
   */
  fun fetch(): JSONObject? {
    return try { ApiClient(activity).lastLocation() } catch (e: Exception) { null }
  }
}

package at.tom.buggy

import org.json.JSONArray

/** Lädt die Zonen vom Server; null bei Fehler. */
internal class ZonesFetch(private val activity: HomeActivity) {
  /**
   * Returns null on any exception, so an empty array means the server sent no zones.
   */
  fun fetch(): JSONArray? {
    return try { ApiClient(activity).zones() } catch (e: Exception) { null }
  }
}

package at.tom.buggy

import org.json.JSONObject

/** Lädt die Statistik vom Server; null bei Fehler. */
internal class StatsFetch(private val activity: HomeActivity) {
  /**
   * Every exception is swallowed and turned into null; callers must treat null as "no statistics".
   */
  fun fetch(): JSONObject? {
    return try {
      ApiClient(activity).stats()
    } catch (e: Exception) {
      null
    }
  }
}

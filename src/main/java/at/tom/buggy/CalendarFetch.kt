package at.tom.buggy

import org.json.JSONObject

/** Lädt den Kalender für den gewählten Monat; null bei Fehler. */
internal class CalendarFetch(private val activity: HomeActivity) {
  /**
   * Year and month are read from the activity at call time, so they must be set before fetching.
   */
  fun fetch(): JSONObject? {
    return try {
      ApiClient(activity).calendar(activity.calYear, activity.calMonth)
    } catch (e: Exception) {
      null
    }
  }
}

/*
 * Runs at process start to register the app's five notification channels and then schedule the
 * zone alert worker. The companion constants are the channel IDs that notifications are posted to.
 * Creating a channel that already exists does not reset the user's settings, so running this on
 * every launch is harmless. Channel names and descriptions are the German texts shown in system
 * settings.
 */
package at.tom.buggy

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** Application entry point — sets up the notification channels. */
class BuggyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // The channels are created before the worker is scheduled so that any notification the
        // worker posts has an existing channel.
        createChannels()
        // Schedule the zone alert worker; failures are ignored.
        runCatching { ZoneAlertWorker.schedule(this) }
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        // Bluetooth auto-detection feedback
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_AUTO, "Auto-Erkennung", NotificationManager.IMPORTANCE_DEFAULT).apply {
                // After a channel is first created, later calls can still update its name and
                // description but not its importance.
                description = "Bluetooth Auto-Erkennung"
            }
        )
        // Sync conflicts / warnings
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ERROR, "Fehler", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Sync-Fehler & Konflikte"
            }
        )
        // Device moved while you're not riding
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_MOVE, "Bewegungs-Alarm", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Pop-up, sobald der Buggy bewegt wird (ohne dass du fährst)"
                // Vibration is fixed when the channel is first created; changing it here later has
                // no effect on installed apps.
                enableVibration(true)
            }
        )
        // Zone alerts
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ZONE, "Zonen-Alarm", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Meldung, wenn der Buggy eine festgelegte Zone verlässt"
            }
        )
        // Background watcher (minimal importance, no badge)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_WATCH, "Bluetooth-Überwachung", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Läuft im Hintergrund, damit die Auto-Erkennung funktioniert"
                // The background watcher runs all the time, so no launcher badge is shown for its
                // entry.
                setShowBadge(false)
            }
        )
    }

    /**
     * These IDs must stay stable, because changing one creates a new channel with default settings
     * and leaves the old one behind.
     */
    companion object {
        const val CHANNEL_AUTO = "buggy_auto"
        const val CHANNEL_ERROR = "buggy_error"
        const val CHANNEL_MOVE = "buggy_move"
        const val CHANNEL_ZONE = "buggy_zone"
        const val CHANNEL_WATCH = "buggy_watch"
    }
}

package at.tom.buggy.bluetooth

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import at.tom.buggy.BuggyApp
import at.tom.buggy.LocationReporter
import at.tom.buggy.Prefs
import at.tom.buggy.R
import at.tom.buggy.SyncManager

/**
 * Vordergrund-Dienst für die Auto-Erkennung: verbindet sich der Buggy per Bluetooth, startet die
 * Fahrt; trennt er sich, endet sie und der Standort wird erfasst.
 */
class BluetoothWatchService : Service() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            onBuggyEvent(intent.action, device?.address ?: return)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_WATCH, notification(BuggyApp.CHANNEL_WATCH,
            getString(R.string.watch_notif_title), getString(R.string.watch_notif_text)))
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED).apply {
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun onBuggyEvent(action: String?, address: String) {
        val ctx = applicationContext
        val me = Prefs.me(ctx) ?: return
        if (!Prefs.autoEnabled(ctx) || !address.equals(Prefs.buggyMac(ctx), ignoreCase = true)) return
        val name = me.replaceFirstChar { it.uppercase() }
        when (action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val now = System.currentTimeMillis()
                val sp = Prefs.get(ctx)
                // Bluetooth often drops and reconnects: one start per minute at most.
                if (now - sp.getLong(Prefs.KEY_LAST_AUTO_MS, 0L) < RECONNECT_WINDOW_MS) return
                sp.edit().putLong(Prefs.KEY_LAST_AUTO_MS, now).apply()
                SyncManager.enqueueStart(ctx, me, "bluetooth", verified = true)
                notifyAuto("Fahrt gestartet", "$name fährt – Buggy verbunden")
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                SyncManager.enqueueEnd(ctx, me)
                LocationReporter.captureAndReport(ctx, "bluetooth")
                notifyAuto("Fahrt beendet", "Buggy getrennt – Standort wird gespeichert")
            }
        }
    }

    private fun notification(channel: String, title: String, text: String): Notification =
        NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_buggy)
            .setContentTitle(title)
            .setContentText(text)
            .build()

    private fun notifyAuto(title: String, text: String) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIF_AUTO, notification(BuggyApp.CHANNEL_AUTO, title, text))
    }

    companion object {
        private const val NOTIF_WATCH = 1
        private const val NOTIF_AUTO = 2
        private const val RECONNECT_WINDOW_MS = 60_000L

        /** Starts the watcher when auto-tracking is on and a buggy is saved. */
        fun startIfEnabled(ctx: Context) {
            if (!Prefs.autoEnabled(ctx) || Prefs.buggyMac(ctx).isBlank()) return
            ContextCompat.startForegroundService(ctx, Intent(ctx, BluetoothWatchService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BluetoothWatchService::class.java))
        }
    }
}

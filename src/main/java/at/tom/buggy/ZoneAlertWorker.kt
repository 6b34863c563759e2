package at.tom.buggy

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * Fragt regelmäßig die Zonen-Ereignisse ab und meldet jedes Verlassen einer Zone.
 */
class ZoneAlertWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        if (!Prefs.isConfigured(ctx)) return Result.success()
        val sp = Prefs.get(ctx)
        val since = sp.getLong(Prefs.KEY_LAST_ZONE_EVENT_MS, 0L)
        val events = try {
            ApiClient(ctx).zoneEvents(if (since > 0) since else null).optJSONArray("events") ?: JSONArray()
        } catch (e: PermanentApiException) {
            return Result.success()
        } catch (e: IOException) {
            return Result.retry()
        }
        var newest = since
        val nm = ctx.getSystemService(NotificationManager::class.java)
        for (i in 0 until events.length()) {
            val ev = events.getJSONObject(i)
            val ts = ev.optLong("ts_ms")
            if (ts <= since) continue
            if (ev.optString("type") == "exit") {
                val text = "Der Buggy hat „${ev.optString("zone")}“ um ${HomeActivity.format("HH:mm", ts)} verlassen"
                nm.notify(ts.hashCode(), NotificationCompat.Builder(ctx, BuggyApp.CHANNEL_ZONE)
                    .setSmallIcon(R.drawable.ic_buggy)
                    .setContentTitle(ctx.getString(R.string.zones_title))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .build())
            }
            newest = maxOf(newest, ts)
        }
        sp.edit().putLong(Prefs.KEY_LAST_ZONE_EVENT_MS, newest).apply()
        return Result.success()
    }

    companion object {
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<ZoneAlertWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "buggy_zone_alert", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}

package at.tom.buggy

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import org.json.JSONArray

/**
 * Sends queued entries one by one in their stored order.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Without server, API key and user, nothing is sent and the queue stays untouched.
        // success() avoids endless retries until configuration exists.
        if (!Prefs.isConfigured(ctx)) return Result.success()
        val api = ApiClient(ctx)

        val q = SyncManager.queue(ctx)
        val remaining = JSONArray()
        // An IOException on one entry ends the pass, so no later entry is sent ahead of a kept one.
        for (i in 0 until q.length()) {
            val item = q.getJSONObject(i)
            try {
                when (item.getString("type")) {
                    "start" -> api.startSession(
                        user = item.getString("user"),
                        source = item.getString("source"),
                        note = item.optString("note", null),
                        verified = if (item.has("verified")) item.getBoolean("verified") else null,
                        startIso = item.optString("start_time", null),
                        driverName = item.optString("driver_name", null),
                    )
                    "end" -> api.endSession(item.getString("user"))
                    "undo" -> api.undoSession(item.getString("user"))
                    "manual" -> api.createManualSession(
                        user = item.getString("user"),
                        startIso = item.getString("start_time"),
                        note = item.optString("note", null),
                        driverName = item.optString("driver_name", null),
                    )
                    "edit" -> api.editSession(
                        id = item.getString("id"),
                        user = item.optString("user", null),
                        startIso = item.optString("start_time", null),
                        endIso = item.optString("end_time", null),
                        note = item.optString("note", null),
                    )
                    "delete" -> api.deleteSession(item.getString("id"))
                    "location" -> api.reportLocation(
                        lat = item.getDouble("lat"),
                        lon = item.getDouble("lon"),
                        accuracy = if (item.has("accuracy_m")) item.getDouble("accuracy_m") else null,
                        user = item.optString("user", null),
                        source = item.optString("source", "app"),
                        note = item.optString("note", null),
                    )
                }
            } catch (e: PermanentApiException) {
                // Endgültig abgelehnt: wird NICHT zurück in die Queue gelegt,
                // sondern verworfen.
                Log.w("BuggySync", "Item verworfen (HTTP ${e.code}): $item")
            } catch (e: IOException) {
                // This and every later entry stay, in their order. Exceptions other than
                // PermanentApiException and IOException are not caught here and end the run
                // without rewriting the queue.
                for (j in i until q.length()) remaining.put(q.getJSONObject(j)) // bleiben in der Queue, werden nochmal versucht
                break
            }
        }
        // Entries enqueued during the pass have their own run appended after this one.
        val done = remaining.length() == 0
        // The stored queue is rewritten with the kept entries and those enqueued during the pass, so
        // successful and permanently rejected ones are removed.
        synchronized(SyncManager) {
            val now = SyncManager.queue(ctx)
            for (j in q.length() until now.length()) remaining.put(now.getJSONObject(j))
            SyncManager.setQueue(ctx, remaining)
        }
        // Set after every completed pass, even if some entries remain.
        Prefs.get(ctx).edit().putLong(Prefs.KEY_LAST_SYNC, System.currentTimeMillis()).apply()
        // retry() uses the exponential backoff from scheduleWork.
        return if (done) Result.success() else Result.retry()
    }
}

/*
 * Persists pending server operations as a JSON array under one key in the Prefs file, in insertion
 * order. Each enqueue method builds an object with a type, its fields and the enqueue time ts,
 * appends it, then schedules the unique work "buggy_sync". SyncWorker replays the array and
 * rewrites it under the same lock that addToQueue holds.
 */
package at.tom.buggy

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object SyncManager {

    private const val QUEUE_KEY = "sync_queue"

    fun enqueueStart(
        ctx: Context,
        user: String,
        source: String,
        note: String? = null,
        verified: Boolean? = null,
        startedAtMs: Long? = null,
        driverName: String? = null,
    ) {
        // Optional fields are left out instead of stored as null, and SyncWorker turns a missing
        // key back into null. startedAtMs is converted to an ISO string here, while enqueueManual
        // gets its start as a string already.
        val item = JSONObject().apply {
            put("type", "start")
            put("user", user)
            put("source", source)
            if (note != null) put("note", note)
            // A blank driverName is dropped, but a note is kept even if it is empty.
            if (!driverName.isNullOrBlank()) put("driver_name", driverName)
            if (verified != null) put("verified", verified)
            if (startedAtMs != null) put("start_time", ApiClient.isoUtc(startedAtMs))
            put("ts", System.currentTimeMillis())
        }
        addToQueue(ctx, item)
        scheduleWork(ctx)
    }

    fun enqueueEnd(ctx: Context, user: String) {
        val item = JSONObject().apply {
            put("type", "end")
            put("user", user)
            put("ts", System.currentTimeMillis())
        }
        addToQueue(ctx, item)
        scheduleWork(ctx)
    }

    fun enqueueUndo(ctx: Context, user: String) {
        val item = JSONObject().apply {
            put("type", "undo")
            put("user", user)
            put("ts", System.currentTimeMillis())
        }
        addToQueue(ctx, item)
        scheduleWork(ctx)
    }

    fun enqueueManual(ctx: Context, user: String, startIso: String, note: String?, driverName: String? = null) {
        val item = JSONObject().apply {
            put("type", "manual")
            put("user", user)
            put("start_time", startIso)
            if (note != null) put("note", note)
            if (!driverName.isNullOrBlank()) put("driver_name", driverName)
            put("ts", System.currentTimeMillis())
        }
        addToQueue(ctx, item)
        scheduleWork(ctx)
    }

    /**
     * Only non-null fields are written, and the worker passes each missing one on as null.
     */
    fun enqueueEdit(ctx: Context, id: String, user: String?, startIso: String?, endIso: String?, note: String?) {
        val item = JSONObject().apply {
            put("type", "edit")
            put("id", id)
            if (user != null) put("user", user)
            if (startIso != null) put("start_time", startIso)
            if (endIso != null) put("end_time", endIso)
            if (note != null) put("note", note)
            put("ts", System.currentTimeMillis())
        }
        addToQueue(ctx, item)
        scheduleWork(ctx)
    }

    fun enqueueDelete(ctx: Context, id: String) {
        val item = JSONObject().apply {
            put("type", "delete")
            put("id", id)
            put("ts", System.currentTimeMillis())
        }
        addToQueue(ctx, item)
        scheduleWork(ctx)
    }

    fun enqueueLocation(ctx: Context, lat: Double, lon: Double, accuracy: Double?, user: String?, source: String, note: String?) {
        val item = JSONObject().apply {
            put("type", "location")
            put("lat", lat)
            put("lon", lon)
            // SyncWorker uses "app" as the source only when the key is missing, so source here is
            // always sent as given.
            if (accuracy != null) put("accuracy_m", accuracy)
            if (user != null) put("user", user)
            put("source", source)
            if (note != null) put("note", note)
            put("ts", System.currentTimeMillis())
        }
        addToQueue(ctx, item)
        scheduleWork(ctx)
    }

    /**
     * Read-modify-write of the whole array. Entries keep insertion order, and the worker replays
     * them in that order. Synchronized with the worker's rewrite of the queue.
     */
    @Synchronized
    private fun addToQueue(ctx: Context, item: JSONObject) {
        val sp = Prefs.get(ctx)
        // A missing key parses as "[]", so the first item starts an empty array.
        val arr = JSONArray(sp.getString(QUEUE_KEY, "[]"))
        arr.put(item)
        // apply writes to disk asynchronously, but the next getString in this process already sees
        // the new string.
        sp.edit().putString(QUEUE_KEY, arr.toString()).apply()
    }

    /**
     * Returns a new parse each time, so changes to the result are not stored unless passed to
     * setQueue.
     */
    fun queue(ctx: Context): JSONArray = JSONArray(Prefs.get(ctx).getString(QUEUE_KEY, "[]"))

    fun setQueue(ctx: Context, arr: JSONArray) {
        // Not synchronized itself. SyncWorker calls it inside synchronized(SyncManager), which is
        // the same lock that @Synchronized takes on this object.
        Prefs.get(ctx).edit().putString(QUEUE_KEY, arr.toString()).apply()
    }

    /**
     * Schedules a run without queuing any item.
     */
    fun retryNow(ctx: Context) = scheduleWork(ctx)

    private fun scheduleWork(ctx: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE adds this run after any pending "buggy_sync" work. If that chain has
        // failed or was cancelled, a new chain is started.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "buggy_sync", ExistingWorkPolicy.APPEND_OR_REPLACE, req
        )
    }
}

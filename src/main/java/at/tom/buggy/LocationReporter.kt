package at.tom.buggy

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * Erfasst den aktuellen Standort und schickt ihn (über die Offline-Queue)
 * an den Server.
 *
 * Nutzt Google Fused Location. Liefert das Gerät keinen aktuellen
 * Standort, wird auf den zuletzt bekannten Standort zurückgefallen.
 */
object LocationReporter {
  private const val TAG = "BuggyLocation"

  /**
   * Either fine or coarse permission suffices, so coarse-only grants still pass and may yield less
   * precise fixes.
   */
  fun hasPermission(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  /**
   * Erfasst den Standort und queued ihn zur Übertragung. @p source ist ein
   * Kontextlabel, @p note ein optionaler Freitext.
   */
  @SuppressLint("MissingPermission") // gepruft per hasPermission
  fun captureAndReport(ctx: Context, source: String, note: String? = null) {
    // Without permission nothing is queued and no fallback is tried; the call returns silently
    // after logging.
    if (!hasPermission(ctx)) {
      Log.w(TAG, "keine Standort-Berechtigung — uebersprungen")
      return
    }
    val client = LocationServices.getFusedLocationProviderClient(ctx)
    val cts = CancellationTokenSource()
    // Waits at most 15 s for a fix and accepts a cached one up to 60 s old.
    val req = CurrentLocationRequest.Builder()
      .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
      .setDurationMillis(15_000)
      .setMaxUpdateAgeMillis(60_000)
      .apply {
        // Granularity is only set from API 31 on, where coarse-only grants can be distinguished; it
        // follows the granted permission, so a coarse-only grant gets a coarse fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
        }
      }
      .build()
    try {
      // Results arrive asynchronously; the token source is never cancelled, so the request runs
      // until it completes or times out.
      client.getCurrentLocation(req, cts.token)
        .addOnSuccessListener { loc ->
          if (loc != null) enqueue(ctx, loc, source, note)
          else {
            Log.w(TAG, "getCurrentLocation lieferte null — versuche letzte bekannte")
            // A null result is not an error, so the last known position is tried instead.
            fallbackLastKnown(ctx, source, note)
          }
        }
        .addOnFailureListener {
          Log.w(TAG, "getCurrentLocation fehlgeschlagen", it)
          fallbackLastKnown(ctx, source, note)
        }
    } catch (se: SecurityException) {
      // tritt auf, wenn die Berechtigung trotz Prüfung fehlt
      Log.w(TAG, "SecurityException bei getCurrentLocation", se)
    }
  }

  @SuppressLint("MissingPermission")
  private fun fallbackLastKnown(ctx: Context, source: String, note: String?) {
    // Permission is checked again because it may have been revoked while the first request was
    // pending.
    if (!hasPermission(ctx)) return
    try {
      LocationServices.getFusedLocationProviderClient(ctx).lastLocation
        .addOnSuccessListener { loc ->
          if (loc != null) enqueue(ctx, loc, source, note)
          else Log.w(TAG, "auch keine letzte bekannte Position verfuegbar")
        }
    } catch (se: SecurityException) {
      Log.w(TAG, "SecurityException bei lastLocation", se)
    }
  }

  private fun enqueue(ctx: Context, loc: Location, source: String, note: String?) {
    SyncManager.enqueueLocation(
      ctx,
      loc.latitude,
      loc.longitude,
      if (loc.hasAccuracy()) loc.accuracy.toDouble() else null,
      Prefs.me(ctx),
      source,
      note
    )
    Log.i(
      TAG,
      "Standort erfasst: ${loc.latitude}, ${loc.longitude} (±${loc.accuracy}m, $source)"
    )
  }
}

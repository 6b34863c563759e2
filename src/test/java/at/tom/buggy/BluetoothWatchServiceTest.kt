/*
 * Checks how BluetoothWatchService reacts to ACL connect and disconnect broadcasts. Each test
 * stores a user and a buggy MAC, creates the service, sends broadcasts through the application and
 * then reads the SyncManager queue and the posted notifications. Location comes from a shadow of
 * LocationServices whose client returns one fixed position, so location entries can be checked by
 * their numbers. Which location permission a test grants decides whether a position follows an
 * end.
 */
package at.tom.buggy

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import at.tom.buggy.bluetooth.BluetoothWatchService
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The gms location package has to be instrumented, otherwise the shadow cannot replace the static
 * LocationServices method.
 */
@RunWith(ProviderRobolectricTestRunner::class)
@Config(shadows = [BluetoothWatchServiceTest.ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
class BluetoothWatchServiceTest {

    /**
     * Stands in for the device's fused location service only: its client answers with [fix], and
     * refuses a request for fine granularity without the fine permission, as the service does.
     */
    @Implements(LocationServices::class)
    class ShadowLocationServices {
        companion object {
            /**
             * This is the position every location call returns. The disconnect test expects
             * exactly 48.2 and 16.4 in the queued entry.
             */
            val fix = Location("fused").apply { latitude = 48.2; longitude = 16.4; accuracy = 5f }

            /**
             * Builds a dynamic proxy of the client interface. Only getCurrentLocation and
             * getLastLocation get a real answer, a completed Task holding fix; every other method
             * answers null. The fine-permission check runs before the method name is looked at.
             */
            @JvmStatic
            @Implementation
            fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient =
                Proxy.newProxyInstance(ctx.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                    if ((args?.firstOrNull() as? CurrentLocationRequest)?.granularity == Granularity.GRANULARITY_FINE &&
                        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) throw SecurityException("fine location not granted")
                    if (method.name == "getCurrentLocation" || method.name == "getLastLocation") Tasks.forResult(fix) else null
                } as FusedLocationProviderClient
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The MAC is stored in lower case while send uses upper case by default. A match in the tests
     * therefore shows that letter case does not matter. The application is returned because it
     * holds both the queue and the notifications.
     */
    private fun watch(user: String = "alex"): Context {
        Prefs.get(app).edit().putString(Prefs.KEY_ME, user).putString(Prefs.KEY_BUGGY_MAC, "aa:bb:cc:dd:ee:ff").commit()
        Robolectric.buildService(BluetoothWatchService::class.java).create()
        return app
    }

    /**
     * Idles the main looper after the broadcast, so the service's receiver has run before the
     * caller asserts.
     */
    private fun send(action: String, mac: String = "AA:BB:CC:DD:EE:FF") {
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(mac)
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun buggyConnectQueuesOneVerifiedStart() {
        val ctx = watch()
        // A connect from another device must leave the queue empty.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, "11:22:33:44:55:66")
        assertEquals(0, SyncManager.queue(ctx).length())
        // Two connects from the buggy must still yield a single start.
        send(BluetoothDevice.ACTION_ACL_CONNECTED)
        send(BluetoothDevice.ACTION_ACL_CONNECTED)
        assertEquals(listOf("start"), queueTypes(ctx))
        assertEquals("alex bluetooth true", lastQueued(ctx).run { "${getString("user")} ${getString("source")} ${getBoolean("verified")}" })
        // The watcher's own CHANNEL_WATCH notification is filtered out. Exactly one other
        // notification, on CHANNEL_AUTO, must remain.
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf(BuggyApp.CHANNEL_AUTO), posted.map { it.channelId }.filter { it != BuggyApp.CHANNEL_WATCH })
    }

    @Test
    fun buggyDisconnectEndsTheRideAndQueuesThePositionWithPermission() {
        val ctx = watch()
        // Without any location permission, a disconnect queues only the end.
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        assertEquals(listOf("end"), queueTypes(ctx))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // The position arrives through the Task after the end, so the test waits until the second
        // end and one location are queued.
        idleUntil { queueTypes(ctx) == listOf("end", "end", "location") }
        assertEquals("48.2 16.4 alex bluetooth", lastQueued(ctx).run { "${getDouble("lat")} ${getDouble("lon")} ${getString("user")} ${getString("source")}" })
    }

    @Test
    fun disconnectWithOnlyApproximateLocationStillQueuesThePosition() {
        val ctx = watch()
        // Only coarse permission is granted, and the shadow refuses fine-granularity requests
        // without the fine permission. A queued location here shows the service still obtains a
        // position with approximate permission alone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        idleUntil { queueTypes(ctx) == listOf("end", "location") }
    }
}

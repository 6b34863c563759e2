/*
 * Runs ZoneAlertWorker's doWork directly against FakeServer, then checks the request it sent, the
 * zone notifications it posted and the event cursor stored under KEY_LAST_ZONE_EVENT_MS. Each test
 * sets the server answer, then calls configure to write the server settings.
 */
package at.tom.buggy

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(ProviderRobolectricTestRunner::class)
class ZoneAlertWorkerTest {
    private val fake = FakeServer()

    @After
    fun tearDown() = fake.server.shutdown()

    private fun run(ctx: Context) = runBlocking { TestListenableWorkerBuilder<ZoneAlertWorker>(ctx).build().doWork() }

    private fun cursor(ctx: Context) = Prefs.get(ctx).getLong(Prefs.KEY_LAST_ZONE_EVENT_MS, 0)

    @Test
    fun exitEventsNotifyOnceAndAdvanceTheCursor() {
        // Three events, two of them exits: two notifications are expected, and the cursor should
        // end at the largest ts_ms, 3000.
        fake.on("GET /api/zones/events", """{"events":[{"ts_ms":1000,"type":"exit","zone":"Garage"},
            {"ts_ms":2000,"type":"enter","zone":"Garage"},{"ts_ms":3000,"type":"exit","zone":"Feld"}]}""")
        val ctx = fake.configure()
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertEquals(Result.success(), run(ctx))
        // With the cursor still 0, the request carries only limit=5 and no since_ms.
        assertEquals("/api/zones/events?limit=5", fake.next("/api/zones").path)
        assertEquals(2, nm.allNotifications.size)
        assertTrue(nm.allNotifications.all { it.channelId == BuggyApp.CHANNEL_ZONE })
        assertEquals(3000L, cursor(ctx))

        assertEquals(Result.success(), run(ctx))
        // The cursor 3000 is now sent as since_ms with limit 20, and the count stays at two.
        assertEquals("/api/zones/events?limit=20&since_ms=3000", fake.next("/api/zones").path)
        assertEquals(2, nm.allNotifications.size)
    }

    @Test
    fun serverErrorRetriesAndKeepsTheCursor() {
        fake.on("GET /api/zones/events", "{}", 500)
        val ctx = fake.configure()
        // Presetting 3000 shows that a 500 answer leaves the cursor untouched while the worker
        // returns retry.
        Prefs.get(ctx).edit().putLong(Prefs.KEY_LAST_ZONE_EVENT_MS, 3000).commit()
        assertEquals(Result.retry(), run(ctx))
        assertEquals(3000L, cursor(ctx))
    }
}

/*
 * Runs the app's real start inside Robolectric rather than checking anything. The settings are
 * committed before the activity is built, so HomeActivity finds them from its very first start.
 * Once the dashboard has loaded, the view tree is read twice: first for its visible texts, then as
 * pixels drawn into one bitmap.
 */
package at.tom.buggy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README), not a test: does the host's part of a launch. It writes the settings given as
 * properties (buggy.server, buggy.key, buggy.user), starts HomeActivity from the launcher intent after
 * BuggyApp, waits until the dashboard has loaded, prints its texts and saves a PNG (buggy.png).
 */
@RunWith(ProviderRobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the values are stored before buildActivity below. Each
        // property falls back to a local default when it is not given.
        Prefs.get(app).edit()
            .putString(Prefs.KEY_SERVER_URL, System.getProperty("buggy.server", "http://127.0.0.1:8098"))
            .putString(Prefs.KEY_API_KEY, System.getProperty("buggy.key", "demo"))
            .putString(Prefs.KEY_ME, System.getProperty("buggy.user", "alex"))
            .commit()
        // This is the intent the home screen would use, so the manifest's launcher entry is
        // exercised. It is null if no launcher activity is declared.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        val loaded = listOf(R.id.tvDriverNow, R.id.tvStat30Total, R.id.tvLocation, R.id.tvZoneState, R.id.tvMonthEntriesTitle)
        // Waits at most 20 s. Each pass idles the main looper so posted UI updates run, then
        // sleeps 50 ms to give background work time. The loop ends early once none of the listed
        // texts is empty. If time runs out, the launch goes on and prints whatever has loaded.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline &&
            loaded.any { activity.findViewById<TextView>(it).text.isEmpty() }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        printTexts(root)
        // The view is measured and laid out at exactly the bitmap's 480×1800 px, so the drawing
        // fills the image whatever the emulated screen size is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 1800)
        val bitmap = Bitmap.createBitmap(480, 1800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("buggy.png", "target/dashboard.png"))
        // PNG is lossless, so the quality of 100 has no effect. use closes the stream even if
        // compress throws.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    /**
     * Walks the tree depth first and prints only texts that are non-blank and shown, so hidden or
     * empty labels are skipped. Buttons are TextViews too, so their labels print as well.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotBlank() && view.isShown) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

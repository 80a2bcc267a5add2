/*
 * The start command (README): runs the app the way Android would, with Robolectric as its host.
 * It starts the site stand-in from stubs/ and routes the app's https://….example requests to it,
 * launches the activity that the manifest declares as MAIN/LAUNCHER, and follows the app from
 * screen to screen, printing each one (the activity and the texts it shows). Given
 * -Darx.user and -Darx.password it signs in on the Login screen as a user would. The last screen
 * is saved as target/arx-start.png. It checks nothing: everything shown comes from the app.
 */
package place.arx.craft

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalin.fcl.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import site.SiteRouting
import site.SiteServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArxStart {

    @Test
    fun start() {
        val site = SiteServer.start()
        SiteRouting.install()
        try {
            val context = RuntimeEnvironment.getApplication()
            var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            var activity: Activity? = null
            var printed = emptyList<String>()
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                val current = Robolectric.buildActivity(type, intent).setup().get()
                activity = current
                printed = ArxRun.print(current)
                val user = System.getProperty("arx.user")
                if (current is place.arx.craft.ui.ArxLoginActivity && !user.isNullOrEmpty()) {
                    current.findViewById<TextView>(R.id.name).text = user
                    current.findViewById<TextView>(R.id.password).text = System.getProperty("arx.password").orEmpty()
                    println("(typed the name and password, pressed Sign in)")
                    current.findViewById<View>(R.id.signIn).performClick()
                }
                // Waits for the screen to open the next one, or for its texts to stay the same.
                var last = ArxRun.shown(current)
                var since = System.currentTimeMillis()
                val next = ArxRun.settle(30_000) {
                    val now = ArxRun.shown(current)
                    if (now != last) { last = now; since = System.currentTimeMillis() }
                    shadowOf(current).nextStartedActivity
                        ?: if (System.currentTimeMillis() - since > 3_000) Intent() else null
                }
                if (next?.component == null) break
                intent = next
            }
            if (ArxRun.shown(activity!!) != printed) ArxRun.print(activity)
            println("Screenshot: " + ArxRun.screenshot(activity, File("target/arx-start.png")).absolutePath)
        } finally {
            site.stop()
        }
    }
}

/** What the start needs to drive the app: waiting on its main looper, reading and drawing a screen. */
object ArxRun {

    /** Runs the main looper until [ready] gives a value or [millis] pass; returns that value. */
    fun <T> settle(millis: Long = 10_000, ready: () -> T?): T? {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            ready()?.let { return it }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(50)
        }
    }

    /** The texts of the visible text views on the screen, in layout order. */
    fun shown(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun print(activity: Activity): List<String> {
        println("== ${activity.javaClass.simpleName}")
        return shown(activity).onEach { println("   $it") }
    }

    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

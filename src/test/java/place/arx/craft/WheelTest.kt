/*
 * Tests the prize wheel screen against a stub site whose wheel settings are rewritten for each
 * test. wheelSite() edits the parsed site.json in memory, setting the cooldown and giving weight
 * only to the chosen prize so the result is fixed, then restarts the site from a temporary copy.
 * Drawn records what ArxWheelView draws: texts, the colors of filled arcs and rotation angles.
 * Time moves only by idling the main looper in 100 ms steps, so spins and countdowns advance in a
 * set order.
 */
package place.arx.craft

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.renlalin.fcl.R
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import place.arx.craft.ui.ArxWheelActivity
import place.arx.craft.ui.ArxWheelView

class WheelTest : ArxTest() {
    lateinit var a: ArxWheelActivity
    /**
     * JUnit creates a new instance for each test, so edits made by wheelSite() do not carry over
     * between tests.
     */
    val data = JsonParser.parseString(File("stubs/site/site.json").readText()).asJsonObject
    /**
     * These objects belong to data, so changing them changes what wheelSite() writes.
     */
    val prizes = data["wheel"].asJsonObject["prizes"].asJsonArray.map { it.asJsonObject }
    val wheel get() = a.findViewById<ArxWheelView>(R.id.wheel)
    val spin get() = a.findViewById<TextView>(R.id.spin)

    fun s(id: Int, vararg x: Any): String = app.getString(id, *x)

    fun shown(id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Only whole 100 ms steps run, for example 450 gives four steps, which is 400 ms.
     */
    fun idle(ms: Int) = repeat(ms / 100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    fun wheelSite(cooldown: Long, prize: Int) {
        data["wheel"].asJsonObject.addProperty("cooldownSec", cooldown)
        prizes.forEachIndexed { i, p -> p.addProperty("weight", if (i == prize) 1 else 0) }
        restartSite(Files.createTempFile("site", ".json").also { Files.writeString(it, data.toString()) })
    }

    fun open(ms: Long = 10_000) {
        a = open(ArxWheelActivity::class.java)
        until(ms) { a.findViewById<View>(R.id.loading).visibility == View.GONE }
    }

    fun spun() {
        spin.performClick()
        // The button must be disabled straight after the click, before the site answers.
        assertFalse(spin.isEnabled)
    }

    /**
     * The bitmap takes the view's size, so the view must already be laid out, because createBitmap
     * throws on a width or height of 0.
     */
    class Drawn(v: View) : Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)) {
        val texts = mutableListOf<String>()
        val colors = mutableListOf<Int>()
        val turns = mutableListOf<Float>()
        override fun drawText(t: String, x: Float, y: Float, p: Paint) { texts += t }
        override fun drawArc(o: RectF, s: Float, w: Float, c: Boolean, p: Paint) { if (p.style == Paint.Style.FILL) colors += p.color }
        override fun rotate(d: Float) { turns += d }
        /**
         * Runs after the lists are initialized, so the overridden draw calls can append to them.
         */
        init { v.draw(this) }
    }

    @Test
    fun spinsToThePrize() {
        wheelSite(86400, 4)
        signIn()
        open()
        Drawn(wheel).run {
            assertEquals(prizes.map { it["coins"].asString }, texts)
            assertEquals(prizes.map { Color.parseColor(it["color"].asString) }, colors)
        }
        assertEquals(s(R.string.arx_home_coins, "1,500"), shown(R.id.balance))
        assertEquals(s(R.string.arx_wheel_ready), shown(R.id.status))
        // With the Choreographer paused, animation frames run only as idle() advances time.
        ShadowChoreographer.setPaused(true)
        spun()
        assertEquals(s(R.string.arx_wheel_spinning), shown(R.id.status))
        until { wheel.isSpinning }
        // At 4.5 s no result is shown yet, and by 5.5 s the spin has ended on 100 coins.
        idle(4500)
        assertEquals("", shown(R.id.result))
        idle(1000)
        assertEquals(s(R.string.arx_wheel_won, 100), shown(R.id.result))
        // With 45° slices, slice 4's centre lies at 4 × 45 + 22.5 = 202.5°. The first rotation
        // plus that angle must come to 0 modulo 360, within 0.5°.
        assertEquals(0.0, Math.IEEEremainder(Drawn(wheel).turns[0] + 4 * 45 + 22.5, 360.0), 0.5)
        assertEquals(s(R.string.arx_home_coins, "1,600"), shown(R.id.balance))
        // 1,500 + 100 = 1,600. Only seconds of the 86400-second cooldown have passed, so the
        // countdown reads 23:59:5x.
        assertTrue(shown(R.id.status).startsWith(s(R.string.arx_wheel_next, "23:59:5")))
        assertFalse(spin.isEnabled)
    }

    @Test
    fun countdownEndsThenTooSoon() {
        // A 2-second cooldown with prize 0, which shows the nothing text.
        wheelSite(2, 0)
        signIn()
        open()
        spun()
        assertEquals(s(R.string.arx_wheel_nothing), until { shown(R.id.result).ifEmpty { null } })
        assertTrue(shown(R.id.status).startsWith(s(R.string.arx_wheel_next, "0:0")))
        // Advances one second per check until the countdown ends and the button is enabled again.
        until {
            idle(1000)
            spin.isEnabled
        }
        assertEquals(s(R.string.arx_wheel_ready), shown(R.id.status))
        // Spinning through ArxHub outside the screen starts a new cooldown, so the click on the
        // screen is expected to bring the countdown back.
        runBlocking { ArxHub.spin() }
        spin.performClick()
        until { shown(R.id.status).startsWith(s(R.string.arx_wheel_next, "0:0")) }
        assertFalse(spin.isEnabled)
    }

    @Test
    fun offlineRetryThenFailure() {
        signIn()
        site.stop()
        open(12_000)
        // With the site stopped, the status shows offline and the spin button becomes retry.
        assertEquals(s(R.string.arx_hub_offline), shown(R.id.status))
        assertEquals(s(R.string.arx_retry), spin.text)
        restartSite(Path.of("stubs/site/site.json"))
        signIn()
        spin.performClick()
        until { shown(R.id.status) == s(R.string.arx_wheel_ready) }
        assertEquals(s(R.string.arx_wheel_spin), spin.text)
        // The second restart drops the new session, so the spin fails with unauthorized and the
        // button stays enabled for another try.
        restartSite(Path.of("stubs/site/site.json"))
        spin.performClick()
        until { shown(R.id.status) == s(R.string.arx_hub_failed, "unauthorized") }
        assertTrue(spin.isEnabled)
    }
}

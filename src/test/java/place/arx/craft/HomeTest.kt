/*
 * Drives the home screen through Robolectric against the site server that ArxTest starts for each
 * test. It checks the player, online and coin notes, where each tile leads, how the notes change
 * after spins and claims, the redirect to splash when signed out, and the update card's download,
 * install and failure paths. home is built lazily so a test can sign in or rewrite the site data
 * before the activity exists. Checks go through until because the screen fills its views after the
 * looper runs, not during setup.
 */
package place.arx.craft

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.renlalin.fcl.R
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import place.arx.craft.ui.ArxHomeActivity
import place.arx.craft.ui.ArxKitsActivity
import place.arx.craft.ui.ArxSettingsActivity
import place.arx.craft.ui.ArxShopActivity
import place.arx.craft.ui.ArxSplashActivity
import place.arx.craft.ui.ArxWheelActivity

class HomeTest : ArxTest() {
    /**
     * Built on first use, after the test has signed in or replaced the site data; ArxTest records
     * the controller, so it is torn down after the test.
     */
    private val home = lazy { build(ArxHomeActivity::class.java) }

    /**
     * Reads from the current activity of home each time, so a lookup after pause and resume sees
     * the same screen.
     */
    private fun view(id: Int) = home.value.get().findViewById<TextView>(id)

    private fun card(a: Activity) = a.findViewById<View>(R.id.updateCard)

    /**
     * Polls through until, which runs the main looper and fails with "timed out" after 10 seconds
     * if the text never matches.
     */
    private fun shown(id: Int, text: String) = until { view(id).text.toString() == text }

    /**
     * Waits for the text first, so the color is compared only once the note has been refreshed,
     * not against its earlier style.
     */
    private fun note(id: Int, text: String, color: Int) {
        shown(id, text)
        assertEquals(app.getColor(color), view(id).currentTextColor)
    }

    /**
     * Returns the next intent the activity starts, waiting up to the timeout of until, so callers
     * can check its target class or data.
     */
    private fun click(id: Int): Intent {
        home.value.get().findViewById<View>(id).performClick()
        return until { started(home.value.get()) }
    }

    /**
     * Each pair is a (from, to) text replacement on stubs/site/site.json, applied in order, and
     * the server then restarts on the edited copy; check fails with IllegalStateException when a
     * fragment is absent, so a stale edit cannot silently leave the data unchanged.
     */
    private fun site(vararg edits: Pair<String, String>) = restartSite(
        File.createTempFile("site", ".json").apply {
            // The copy is removed when the JVM exits, not when the test ends.
            deleteOnExit()
            writeText(edits.fold(File("stubs/site/site.json").readText()) { s, (a, b) -> check(a in s); s.replace(a, b) })
        }.toPath(),
    )

    @Test
    fun showsThePlayerServerAndHubAndOpensItsPages() {
        signIn()
        assertEquals("Steve", view(R.id.playerName).text.toString())
        // 3 online of 50 and a balance shown as 1,500 come from the default site data.
        shown(R.id.online, app.getString(R.string.arx_home_online, 3, 50))
        assertEquals(View.VISIBLE, view(R.id.online).visibility)
        shown(R.id.playerNote, app.getString(R.string.arx_home_coins, "1,500"))
        note(R.id.wheelNote, app.getString(R.string.arx_wheel_tile_ready), R.color.arx_green)
        note(R.id.kitsNote, app.resources.getQuantityString(R.plurals.arx_kits_ready, 3, 3), R.color.arx_green)
        mapOf(
            R.id.wheelTile to ArxWheelActivity::class.java, R.id.shopTile to ArxShopActivity::class.java,
            R.id.kitsTile to ArxKitsActivity::class.java, R.id.settings to ArxSettingsActivity::class.java,
        ).forEach { (id, type) -> assertEquals(type.name, click(id).component!!.className) }
        // With the default data the player chip opens the hub's coin page.
        assertEquals("https://play.hub.example/en/coins", click(R.id.playerChip).dataString)
    }

    @Test
    fun notesFollowTheMenuOnResume() {
        signIn()
        shown(R.id.playerNote, app.getString(R.string.arx_home_coins, "1,500"))
        val balance = runBlocking {
            // The spin uses up the wheel and claiming every kit except iron leaves one ready; the
            // balance is then reread because these calls change it.
            ArxHub.spin()
            ArxHub.menu()!!.kits.filter { it.id != "iron" }.forEach { ArxHub.claim(it) }
            ArxHub.menu()!!.balance
        }
        // Pause and resume make the screen read the menu again, so the notes should now show the
        // new values.
        home.value.pause().resume()
        note(R.id.wheelNote, app.getString(R.string.arx_wheel_tile), R.color.arx_text_secondary)
        note(R.id.kitsNote, app.resources.getQuantityString(R.plurals.arx_kits_ready, 1, 1), R.color.arx_green)
        shown(R.id.playerNote, app.getString(R.string.arx_home_coins, "%,d".format(balance)))
        runBlocking { ArxHub.claim(ArxHub.menu()!!.kits.single { it.id == "iron" }) }
        home.value.pause().resume()
        // With iron also claimed no kit is ready, so the note falls back to the plain tile text in
        // the secondary color.
        note(R.id.kitsNote, app.getString(R.string.arx_kits_tile), R.color.arx_text_secondary)
    }

    @Test
    fun signedOutOfflineAndUnreachable() {
        // The engine starts without a sign-in, so each screen should start splash and finish
        // itself.
        engine()
        for (type in listOf(ArxHomeActivity::class.java, ArxKitsActivity::class.java, ArxShopActivity::class.java, ArxWheelActivity::class.java)) {
            val out = open(type)
            assertEquals(ArxSplashActivity::class.java.name, started(out)!!.component!!.className)
            assertTrue(out.isFinishing)
        }
        // The first edit marks the server offline; after the second, the chip opens the game
        // server's coin page rather than the hub's, as the assert below shows.
        site("\"online\": true, \"playersOnline\"" to "\"online\": false, \"playersOnline\"", "\"coins\", " to "")
        signIn()
        shown(R.id.online, app.getString(R.string.arx_home_offline))
        assertEquals("https://play.gameserver.example/en/coins", click(R.id.playerChip).dataString)
        site.stop()
        // Advances the main looper clock 30 seconds so the delayed work the screen posted runs
        // against the stopped server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        until { view(R.id.online).visibility == View.INVISIBLE }
    }

    @Test
    fun updateCardDownloadsAndInstalls() {
        signIn()
        // 0.2.5 and 262144 bytes are the newer release in the default site data.
        shown(R.id.updateTitle, app.getString(R.string.arx_update_title, "0.2.5"))
        val size = Formatter.formatShortFileSize(app, 262144)
        assertEquals(app.getString(R.string.arx_update_text, size), view(R.id.updateText).text.toString())
        // The button is clicked with the lock on site held; ArxUpdate.download sets the 0 percent
        // state on the calling thread before launching the transfer, so the asserts see that state
        // and a disabled button.
        synchronized(site) {
            view(R.id.updateButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(app.getString(R.string.arx_update_downloading, 0), view(R.id.updateText).text.toString())
            assertFalse(view(R.id.updateButton).isEnabled)
        }
        shown(R.id.updateButton, app.getString(R.string.arx_update_install))
        assertEquals(app.getString(R.string.arx_update_ready), view(R.id.updateText).text.toString())
        assertEquals(262144L, File(app.cacheDir, "update/arxcraft.apk").length())
        // Until the app may install packages, the first click opens the allow-unknown-sources
        // screen for this package instead of the installer.
        val allow = click(R.id.updateButton)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        assertEquals("package:place.arx.craft", allow.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        home.value.pause().resume()
        // After permission is granted, both the resume and a further click start the installer
        // with the APK type.
        val installers = listOf(started(home.value.get())!!, click(R.id.updateButton))
        installers.forEach {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("application/vnd.android.package-archive", it.type)
        }
    }

    @Test
    fun failedDownloadLaterAndNoNewerVersion() {
        signIn()
        shown(R.id.updateTitle, app.getString(R.string.arx_update_title, "0.2.5"))
        // With the server stopped, the download fails and the card offers retry.
        site.stop()
        view(R.id.updateButton).performClick()
        shown(R.id.updateButton, app.getString(R.string.arx_retry))
        val failed = view(R.id.updateText).text.toString()
        // The failure text formatted with an empty message gives the fixed part, so only that
        // prefix is compared and the exception's message may vary.
        assertTrue(failed, failed.startsWith(app.getString(R.string.arx_update_failed, "")))
        view(R.id.updateLater).performClick()
        until { card(home.value.get()).visibility == View.GONE }
        // Removing the 0.2.5 entry leaves no newer version, so check never moves the card from
        // Idle to Available.
        site(", {\"version\": \"0.2.5\", \"size\": 262144}" to "")
        signIn()
        val again = open(ArxHomeActivity::class.java)
        until { "1,500 coins" in texts(again) }
        // settle returns null if the card never becomes visible within one second, which is the
        // expected result here.
        assertNull(ArxRun.settle(1000) { card(again).visibility.takeIf { it == View.VISIBLE } })
    }
}

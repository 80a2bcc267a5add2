/*
 * Checks the splash screen's startup work: profile setup, the resolver file, runtime copies and
 * the route to login or home, plus the retry path after a failed start. next() opens the splash,
 * waits for the intent it starts, checks that the splash finishes and returns the target class.
 * Each runtime directory holds a file named version, compared with the bundled asset's version
 * file to tell whether the copy is current.
 */
package place.arx.craft

import android.view.View
import android.widget.TextView
import com.renlalin.fcl.R
import com.renlalin.fcl.setting.ConfigHolder
import com.renlalin.fcl.setting.Profile
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import place.arx.craft.ui.ArxHomeActivity
import place.arx.craft.ui.ArxLoginActivity
import place.arx.craft.ui.ArxSplashActivity

class StartTest : ArxTest() {
    private fun next(): Class<*>? {
        val splash = open(ArxSplashActivity::class.java)
        val intent = until { started(splash) }
        assertTrue(splash.isFinishing)
        return Class.forName(intent.component!!.className)
    }

    private fun version(dir: String) = File(dir, "version")

    private fun bundled(asset: String) = app.assets.open("$asset/version").reader().readText()

    @Test
    fun startsTheEngineThenOpensLoginOrHome() {
        // A leftover profile is added first, so the test shows that startup leaves exactly one
        // profile, pointed at the shared private directory.
        Profiles.addProfile(Profile("Old", File(app.filesDir, "old")))
        assertEquals(ArxLoginActivity::class.java, next())
        val common = File(FCLPath.PRIVATE_COMMON_DIR)
        assertEquals(common, Profiles.getProfiles().single().gameDir)
        assertEquals(common, Profiles.getSelectedProfile().gameDir)
        val lines = File(FCLPath.JAVA_PATH, "resolv.conf").readLines()
        // The regex allows no colon in the address, so every line must be nameserver followed by
        // an address without colons, and all three listed resolvers must be present.
        assertTrue(lines.all { it.matches(Regex("nameserver [^:\\s]+")) })
        assertTrue(lines.containsAll(listOf("1.1.1.1", "8.8.8.8", "77.88.8.8").map { "nameserver $it" }))
        assertEquals(bundled("app_runtime/jna"), version(FCLPath.JNA_PATH).readText())

        signIn()
        // This is a second start. One profile and one matching auth server afterwards show that
        // repeating startup adds no duplicates.
        assertEquals(ArxHomeActivity::class.java, next())
        assertEquals(1, Profiles.getProfiles().size)
        assertEquals(1, ConfigHolder.config().authlibInjectorServers.count { it.url.startsWith("https://auth.blockhub.example") })
    }

    @Test
    fun reinstallsOnlyStaleRuntimes() {
        engine()
        // Files that keep this old timestamp were not rewritten by the second engine() call.
        val old = 1_000_000_000L
        val current = listOf(FCLPath.JNA_PATH, FCLPath.CACIOCAVALLO_8_DIR, FCLPath.JAVA_25_PATH).map(::version)
        current.forEach { it.setLastModified(old) }
        // Writing 0 makes these version files differ from the bundled ones, so both must be
        // replaced with the bundled text.
        version(FCLPath.CACIOCAVALLO_17_DIR).writeText("0")
        version(FCLPath.LWJGL_DIR + "/3.4.1").writeText("0")
        // This one is only backdated, yet the test expects its timestamp to change after the
        // second start.
        version(FCLPath.LWJGL_DIR + "/3.3.3").setLastModified(old)
        engine()
        current.forEach { assertEquals(it.path, old, it.lastModified()) }
        assertEquals(bundled("app_runtime/caciocavallo17"), version(FCLPath.CACIOCAVALLO_17_DIR).readText())
        assertEquals(bundled("app_runtime/lwjgl/3.4.1"), version(FCLPath.LWJGL_DIR + "/3.4.1").readText())
        assertTrue(version(FCLPath.LWJGL_DIR + "/3.3.3").lastModified() != old)
    }

    @Test
    fun failedStartShowsTheReasonAndRetryRunsItAgain() {
        val runtime = File(app.filesDir, "app_runtime")
        runtime.deleteRecursively()
        // A plain file where the runtime folder belongs makes the start fail.
        runtime.writeText("not a folder")
        val splash = open(ArxSplashActivity::class.java)
        val retry = splash.findViewById<View>(R.id.retry)
        until { retry.visibility == View.VISIBLE }
        val stage = splash.findViewById<TextView>(R.id.stage).text.toString()
        // An empty argument yields the message's fixed prefix, so startsWith checks for the
        // failure text whatever the reason is.
        assertTrue(stage, stage.startsWith(app.getString(R.string.arx_start_failed, "")))
        assertTrue(stage, stage.contains(FCLPath.LWJGL_DIR))
        // Removing the file lets the retry succeed. The button hides at once and the splash moves
        // on to login.
        runtime.delete()
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        assertEquals(ArxLoginActivity::class.java.name, until { started(splash) }.component!!.className)
    }
}

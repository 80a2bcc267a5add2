/*
 * Drives the settings screen under Robolectric and checks that each control writes ArxSettings or
 * the AppCompat application locales, and that reopening the screen reads those values back. The
 * extension helpers work on any open ArxSettingsActivity: they click a view by id, read a
 * RadioGroup's checked button and read the memory label. The sign-out test follows the started
 * intents to the login screen, then checks that the splash screen also leads there. Three tests
 * call engine() first. The last test skips it and expects the screen to close at once.
 */
package place.arx.craft

import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.slider.Slider
import com.renlalin.fcl.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import place.arx.craft.ui.ArxLoginActivity
import place.arx.craft.ui.ArxSettingsActivity
import place.arx.craft.ui.ArxSplashActivity

class SettingsTest : ArxTest() {
    private fun settings() = open(ArxSettingsActivity::class.java)
    private fun ArxSettingsActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun ArxSettingsActivity.checked(id: Int) = findViewById<RadioGroup>(id).checkedRadioButtonId
    private fun ArxSettingsActivity.label() = findViewById<TextView>(R.id.memoryValue).text.toString()
    /**
     * Builds the exact memory label text, with the megabyte count passed as a string, so
     * assertions compare against the label's full text.
     */
    private fun mb(n: Int) = app.getString(R.string.arx_settings_memory_value, "$n")

    @Test
    fun signOutFromSettings() {
        signIn()
        val s = settings()
        // The about text is expected with 0.2.4 as its argument, so this assertion must follow
        // that version.
        assertTrue(texts(s).containsAll(listOf("Steve", app.getString(R.string.arx_settings_about_text, "0.2.4"))))
        s.click(R.id.signOut)
        val login = started(s)!!
        assertEquals(ArxLoginActivity::class.java.name, login.component!!.className)
        // NEW_TASK together with CLEAR_TASK makes login replace the whole back stack, so Back
        // cannot return to signed-in screens.
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        // A fresh splash screen must also lead to login, which shows that sign-out changed where
        // startup goes, not only the current screen.
        val splash = open(ArxSplashActivity::class.java)
        assertEquals(ArxLoginActivity::class.java.name, until { started(splash) }.component!!.className)
    }

    @Test
    fun graphics() {
        engine()
        val guard = ArxEngine.crashGuard(app)
        ArxSettings(app).graphics = "vulkan"
        // After one exit with code 1 is recorded, opening the screen is expected to leave exactly
        // one crash in the guard.
        guard.exited(1)
        val s = settings()
        assertEquals(R.id.graphicsVulkan, s.checked(R.id.graphics))
        assertEquals(1, guard.read().crashes)
        // Each pass records another exit before the click, and a count of 0 afterwards shows that
        // picking any renderer clears the crash count.
        for ((id, stored) in listOf(R.id.graphicsOpengl to "opengl", R.id.graphicsAuto to "auto", R.id.graphicsVulkan to "vulkan")) {
            guard.exited(1)
            s.click(id)
            assertEquals(stored, ArxSettings(app).graphics)
            assertEquals(0, guard.read().crashes)
        }
        // Writing the value directly and reopening the screen checks that the radio group is set
        // from storage when it opens, not only by clicks.
        ArxSettings(app).graphics = "opengl"
        assertEquals(R.id.graphicsOpengl, settings().checked(R.id.graphics))
    }

    @Test
    fun memory() {
        engine()
        ArxSettings(app).apply { autoMemory = false; memoryMb = 8192 }
        val s = settings()
        val slider = s.findViewById<Slider>(R.id.memory)
        // 8192 is stored but the label reads 4096, so the screen limits the shown value while the
        // stored one stays 8192 until the slider moves.
        assertEquals(mb(4096), s.label())
        assertTrue(slider.isEnabled)
        assertEquals(8192, ArxSettings(app).memoryMb)
        // Setting the value in code must store 1280 and relabel at once, so the screen cannot
        // ignore changes that do not come from touch.
        slider.value = 1280f
        assertEquals(1280, ArxSettings(app).memoryMb)
        assertEquals(mb(1280), s.label())
        s.click(R.id.memoryAuto)
        assertTrue(ArxSettings(app).autoMemory)
        assertFalse(slider.isEnabled)
        assertEquals(app.getString(R.string.arx_settings_memory_auto), s.label())
    }

    @Test
    fun language() {
        engine()
        val s = settings()
        s.click(R.id.langDe)
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The regional tag uk-UA must still check the Ukrainian button, so matching goes by
        // language and not by the full tag.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("uk-UA"))
        assertEquals(R.id.langUk, settings().checked(R.id.language))
        // A language with no button of its own, here French, falls back to the system choice.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("fr"))
        assertEquals(R.id.langSystem, settings().checked(R.id.language))
        // Choosing system must leave the application locale list empty, meaning the device locale
        // applies.
        s.click(R.id.langSystem)
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    /** Its own sandbox is a new process: the screen is restored before the engine has started. */
    @Test
    @Config(instrumentedPackages = ["place.arx.craft.fresh"])
    fun closesBeforeTheEngineStarts() {
        assertTrue(settings().isFinishing)
    }
}

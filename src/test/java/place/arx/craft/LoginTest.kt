/*
 * Tests the sign-in screen. Success must start the home screen and finish this one. Blank fields
 * are refused at once, while a wrong password waits for the server's message. A separate sandbox
 * shows the redirect to the splash screen while the engine is not ready.
 */
package place.arx.craft

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.renlalin.fcl.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import place.arx.craft.ui.ArxHomeActivity
import place.arx.craft.ui.ArxLoginActivity
import place.arx.craft.ui.ArxSplashActivity

class LoginTest : ArxTest() {
    private lateinit var login: ArxLoginActivity

    private fun view(id: Int) = login.findViewById<TextView>(id)

    private fun type(name: String, password: String) {
        view(R.id.name).text = name
        view(R.id.password).text = password
    }

    /**
     * Waits for the started intent, checks that it targets the home screen, and checks that this
     * screen is finishing.
     */
    private fun opensHome() {
        val intent = until { started(login) }
        assertEquals(ArxHomeActivity::class.java.name, intent.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun signsInAndRegisterOpensTheSite() {
        engine()
        login = open(ArxLoginActivity::class.java)
        view(R.id.register).performClick()
        // Register starts a view intent for the registration page rather than another screen.
        val register = started(login)!!
        assertEquals(Intent.ACTION_VIEW, register.action)
        assertEquals("https://play.launcher-host.example/register", register.dataString)
        // Spaces around the name are trimmed before it is stored as the player name.
        type("  Steve ", "diamond123")
        view(R.id.signIn).performClick()
        opensHome()
        assertEquals("Steve", ArxEngine.playerName())
    }

    @Test
    fun refusesEmptyFieldsAndWrongPassword() {
        engine()
        login = open(ArxLoginActivity::class.java)
        val error = view(R.id.error)
        val button = view(R.id.signIn)
        for ((name, password) in listOf("Steve" to "", "   " to "diamond123")) {
            type(name, password)
            button.performClick()
            // These checks run without waiting, so blank input is refused before any request. A
            // name of only spaces counts as blank.
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(app.getString(R.string.arx_login_empty), error.text.toString())
            assertTrue(button.isEnabled)
        }
        type("Steve", "diamond12")
        button.performClick()
        // A wrong password is checked by the server, so the error appears only after the reply.
        until { error.visibility == View.VISIBLE }
        assertEquals(
            app.getString(R.string.arx_login_failed, "Invalid credentials. Invalid username or password."),
            error.text.toString(),
        )
        assertTrue(button.isEnabled)
        assertNull(started(login))
        type("Steve", "diamond123")
        // The keyboard's done action on the password field signs in just as the button does.
        view(R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        opensHome()
    }

    /** A sandbox of its own, so the engine has not started yet, as in a fresh process. */
    @Test
    @Config(instrumentedPackages = ["place.arx.craft.fresh"])
    fun beforeTheEngineStartsGoesToSplash() {
        assertFalse(ArxEngine.ready)
        login = open(ArxLoginActivity::class.java)
        assertEquals(ArxSplashActivity::class.java.name, started(login)!!.component!!.className)
        assertTrue(login.isFinishing)
    }
}

/*
 * Signs the player in from a name and password and opens the home screen when it works. onCreate
 * sends the user to the splash screen if the engine is not ready, so the rest of the screen can
 * assume it is. signIn checks the fields, then runs the engine call in a coroutine. setBusy and
 * showError share the error view: going busy hides an old error, and a failure shows a new one
 * only after busy has been cleared.
 */
package place.arx.craft.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxActivityLoginBinding
import kotlinx.coroutines.launch
import place.arx.craft.ArxEngine

/**
 * Sign-in screen. Signs the player in and opens the home screen on success.
 */
class ArxLoginActivity : AppCompatActivity() {

    private lateinit var binding: ArxActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_ArxCraft)
        super.onCreate(savedInstanceState)

        // On this path binding is never set, so nothing after the return may touch it.
        if (!ArxEngine.ready) {
            startActivity(Intent(this, ArxSplashActivity::class.java))
            finish()
            return
        }

        binding = ArxActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.signIn.setOnClickListener { signIn() }
        // Only the Done action is consumed by returning true; other actions return false and keep
        // their default handling.
        binding.password.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                signIn()
                true
            } else {
                false
            }
        }
        binding.register.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.launcher-host.example/register")))
        }
    }

    private fun signIn() {
        // Only the name is trimmed, so "  ann " becomes "ann" while spaces in a password are kept.
        val name = binding.name.text?.toString().orEmpty().trim()
        val password = binding.password.text?.toString().orEmpty()
        if (name.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.arx_login_empty))
            return
        }

        setBusy(true)
        // lifecycleScope cancels this coroutine if the activity is destroyed, so the result is
        // never applied to a dead view.
        lifecycleScope.launch {
            val result = ArxEngine.signIn(applicationContext, name, password)
            // Busy is cleared before either branch so the button is enabled again after a failure.
            setBusy(false)
            result
                .onSuccess {
                    startActivity(Intent(this@ArxLoginActivity, ArxHomeActivity::class.java))
                    // Finishing takes the login screen off the back stack, so Back from home does
                    // not return here.
                    finish()
                }
                .onFailure { showError(getString(R.string.arx_login_failed, it.message.orEmpty())) }
        }
    }

    private fun setBusy(busy: Boolean) {
        binding.signIn.isEnabled = !busy
        binding.progress.visibility = if (busy) View.VISIBLE else View.INVISIBLE
        // Only going busy hides the error, so clearing busy leaves any error shown by showError in
        // place.
        if (busy) binding.error.visibility = View.GONE
    }

    private fun showError(text: String) {
        binding.error.text = text
        binding.error.visibility = View.VISIBLE
    }
}

/*
 * Shows a progress screen while the engine initialises and its repository becomes ready, then
 * opens the home screen if a user is signed in, or the login screen otherwise. Stage names the
 * engine reports during init become status strings. A failure in either step is caught and shown
 * with its message, and the retry button reruns the whole sequence.
 */
package place.arx.craft.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxActivitySplashBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import place.arx.craft.ArxEngine

/** Запуск движка, ожидание репозитория, переход на логин или главный экран. */
class ArxSplashActivity : AppCompatActivity() {

    private lateinit var binding: ArxActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the inflated views pick it up.
        setTheme(R.style.Theme_ArxCraft)
        super.onCreate(savedInstanceState)
        binding = ArxActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.retry.setOnClickListener { start() }
        start()
    }

    private fun start() {
        // Resets the views so a retry starts from the same state as the first launch.
        binding.retry.visibility = View.GONE
        binding.progress.show()
        binding.stage.setText(R.string.arx_stage_start)
        lifecycleScope.launch {
            val result = runCatching {
                ArxEngine.init(applicationContext) { stage ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        binding.stage.setText(
                            when (stage) {
                                "lwjgl", "cacio" -> R.string.arx_stage_lwjgl
                                "jna" -> R.string.arx_stage_jna
                                else -> R.string.arx_stage_java
                            }
                        )
                    }
                }
                // Runs only if init returned normally; a throw from either call ends in onFailure.
                ArxEngine.awaitRepository()
            }
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    val next = if (ArxEngine.isSignedIn())
                        ArxHomeActivity::class.java else ArxLoginActivity::class.java
                    startActivity(Intent(this@ArxSplashActivity, next))
                    // Finishing removes the splash from the back stack, so Back does not return to
                    // it.
                    finish()
                }.onFailure { e ->
                    binding.progress.hide()
                    binding.stage.setText(
                        getString(R.string.arx_start_failed, e.message ?: e.toString())
                    )
                    binding.retry.visibility = View.VISIBLE
                }
            }
        }
    }
}

/*
 * Runs a prize wheel screen from hub data. onCreate checks that the engine is ready and the user
 * is signed in, then load fetches the menu and either enables the button or starts a countdown.
 * spin asks the hub for an outcome and, on a win, turns the wheel to the prize before showing the
 * result and starting the next countdown. The countdown field is shared by ready and wait, and
 * each cancels the previous ticker so only one loop writes the status text.
 */
package place.arx.craft.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxActivityWheelBinding
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import place.arx.craft.ArxEngine
import place.arx.craft.ArxHub

/**
 * The spin wheel. Loads the prizes and balance from the hub, spins on request
 * and counts down to the next allowed spin.
 */
class ArxWheelActivity : AppCompatActivity() {

    private lateinit var binding: ArxActivityWheelBinding
    /**
     * Holds the ticker started by wait; it stays null until the first wait, and every new state
     * cancels it first.
     */
    private var countdown: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_ArxCraft)
        super.onCreate(savedInstanceState)

        // Engine not ready or not signed in: go back to the splash screen.
        if (!ArxEngine.ready || !ArxEngine.isSignedIn()) {
            startActivity(Intent(this, ArxSplashActivity::class.java))
            // The return is needed because finish() does not end onCreate; without it the layout
            // would be inflated and load would run on a closing screen.
            finish(); return
        }

        binding = ArxActivityWheelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.back.setOnClickListener { finish() }
        binding.spin.setOnClickListener { spin() }
        load()
    }

    private fun setSpinEnabled(enabled: Boolean) {
        binding.spin.isEnabled = enabled
        binding.spin.alpha = if (enabled) 1f else 0.45f
    }

    /**
     * Uses the default locale's grouping, so 12345 becomes "12,345" under US English before it is
     * put into arx_home_coins.
     */
    private fun coins(balance: Long) =
        getString(R.string.arx_home_coins, NumberFormat.getIntegerInstance().format(balance))

    private fun load() {
        setSpinEnabled(false)
        binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val menu = ArxHub.menu()
            binding.loading.visibility = View.GONE
            if (menu == null) {
                binding.status.setText(R.string.arx_hub_offline)
                // The spin button becomes a retry button. Its listener puts the spin handler back
                // before reloading, so a later successful load leaves normal spinning in place.
                setSpinEnabled(true)
                binding.spin.setText(R.string.arx_retry)
                binding.spin.setOnClickListener {
                    binding.spin.setText(R.string.arx_wheel_spin)
                    binding.spin.setOnClickListener { spin() }
                    load()
                }
                return@launch
            }
            // The prizes come from the hub menu.
            binding.wheel.setPrizes(menu.wheel.prizes)
            binding.balance.text = coins(menu.balance)
            // nextSpinAt may be null here, which wait handles separately.
            if (menu.wheel.canSpin) ready() else wait(menu.wheel.nextSpinAt)
        }
    }

    private fun ready() {
        countdown?.cancel()
        setSpinEnabled(true)
        binding.status.setText(R.string.arx_wheel_ready)
    }

    private fun wait(nextSpinAt: Instant?) {
        setSpinEnabled(false)
        countdown?.cancel()
        // With no known next time, the button stays disabled behind a static message and no ticker
        // is started to enable it again.
        if (nextSpinAt == null) {
            binding.status.setText(R.string.arx_wheel_later)
            return
        }
        countdown = lifecycleScope.launch {
            while (true) {
                val left = Duration.between(Instant.now(), nextSpinAt)
                if (left.isNegative || left.isZero) break
                // With 3725 seconds left, h=1, m=2 and s=5, shown as "1:02:05"; with 125 seconds
                // left, h is 0, so it shows "2:05".
                val h = left.toHours()
                val m = left.toMinutes() % 60
                val s = left.seconds % 60
                binding.status.text = getString(
                    R.string.arx_wheel_next,
                    if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
                )
                // Ticks once a second; delay suspends in a cancellable way, so countdown?.cancel()
                // ends the loop here.
                delay(1000)
            }
            ready()   // countdown over — allow the tap
        }
    }

    private fun spin() {
        // Ignore taps while the wheel is still turning.
        if (binding.wheel.isSpinning) return
        setSpinEnabled(false)
        // Clears the last prize text so it does not stay on screen during the new spin.
        binding.result.text = ""
        binding.status.setText(R.string.arx_wheel_spinning)

        lifecycleScope.launch {
            // A Won result passes every UI update to the spinTo callback, which runs once the
            // wheel has stopped.
            when (val o = ArxHub.spin()) {
                is ArxHub.Spin.Won -> binding.wheel.spinTo(o.prizeIndex) {
                    // Report the prize only when the wheel has stopped on it.
                    binding.result.text = if (o.reward > 0) {
                        getString(R.string.arx_wheel_won, o.reward)
                    } else {
                        getString(R.string.arx_wheel_nothing)
                    }
                    binding.balance.text = coins(o.balance)
                    // Disables the button again and counts down to the next allowed spin.
                    wait(o.nextSpinAt)
                }
                // Too soon to spin again: show the countdown.
                is ArxHub.Spin.TooSoon -> wait(o.nextSpinAt)
                is ArxHub.Spin.Failed -> {
                    binding.status.text = getString(R.string.arx_hub_failed, o.error)
                    // Turns the button back on so the user can try again after a failed request.
                    setSpinEnabled(true)
                }
            }
        }
    }
}

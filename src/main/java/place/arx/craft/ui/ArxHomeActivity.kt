/*
 * Serves as the home screen once the engine is ready and a player is signed in, and otherwise
 * hands off to the splash screen. While started, it observes two shared state sources: install
 * progress from ArxInstall and app-update progress from ArxUpdate. It also polls the server status
 * every 30 seconds. The play button leads to a fresh install, a pack update or a game launch, and
 * a finished install also ends in launchGame. The launching flag and the install state decide in
 * onResume whether the play button comes back. Balance, wheel and kit notes are reloaded on every
 * resume.
 */
package place.arx.craft.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.mio.util.DisplayUtil
import com.renlalin.fcl.BuildConfig
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxActivityHomeBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import place.arx.craft.ArxEngine
import place.arx.craft.ArxHub
import place.arx.craft.ArxInstall
import place.arx.craft.ArxUpdate
import java.text.NumberFormat
import java.util.Locale

class ArxHomeActivity : AppCompatActivity() {
    private lateinit var binding: ArxActivityHomeBinding
    /**
     * Set by launchGame and cleared after ArxEngine.launch returns; it blocks a second launch and
     * stops onResume from re-enabling play meanwhile.
     */
    private var launching = false
    /**
     * Set when ArxUpdate.install returns false and read once in onResume, after the user comes
     * back from the permission screen.
     */
    private var installWhenBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that views inflated later use it.
        setTheme(R.style.Theme_ArxCraft)
        super.onCreate(savedInstanceState)
        // The activity redirects and returns before inflating anything, so binding stays
        // uninitialized on this path, which is why onResume checks isInitialized.
        if (!ArxEngine.ready || !ArxEngine.isSignedIn()) {
            startActivity(Intent(this, ArxSplashActivity::class.java))
            finish()
            return
        }
        binding = ArxActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val name = ArxEngine.playerName().orEmpty()
        binding.playerName.text = name
        Glide.with(this)
            .load("https://play.gameserver.example/api/avatars/$name")
            .placeholder(R.drawable.arx_icon_user)
            .into(binding.head)

        binding.play.setOnClickListener { play() }
        binding.settings.setOnClickListener {
            startActivity(Intent(this, ArxSettingsActivity::class.java))
        }
        binding.wheelTile.setOnClickListener { startActivity(Intent(this, ArxWheelActivity::class.java)) }
        binding.shopTile.setOnClickListener { startActivity(Intent(this, ArxShopActivity::class.java)) }
        binding.kitsTile.setOnClickListener { startActivity(Intent(this, ArxKitsActivity::class.java)) }
        binding.playerChip.setOnClickListener { openSite("coins") }
        // Makes each card's content clip to the card's outline shape.
        binding.vanillaCard.clipToOutline = true
        binding.magicCard.clipToOutline = true

        // The whole screen fades in from transparent over 320 ms.
        binding.root.alpha = 0f
        binding.root.animate().alpha(1f).setDuration(320).start()

        // repeatOnLifecycle cancels the collection when the activity stops and starts it again on
        // the next start, so render runs only while visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                ArxInstall.state.collect(::render)
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                ArxUpdate.state.collect(::renderUpdate)
            }
        }
        // Ready installs and any other state downloads, which covers both first download and retry
        // after Failed; the button is disabled during Downloading.
        binding.updateButton.setOnClickListener {
            if (ArxUpdate.state.value is ArxUpdate.State.Ready) {
                // If the installer can't start now, try again on return.
                if (!ArxUpdate.install(this)) installWhenBack = true
            } else {
                ArxUpdate.download(applicationContext)
            }
        }
        binding.updateLater.setOnClickListener { ArxUpdate.dismiss() }
        ArxUpdate.check(applicationContext, BuildConfig.VERSION_NAME)
        // The loop is tied to lifecycleScope, so it runs until the activity is destroyed; a null
        // status hides the label but keeps its space.
        lifecycleScope.launch {
            while (isActive) {
                val status = ArxEngine.serverStatus()
                binding.online.visibility = if (status == null) View.INVISIBLE else View.VISIBLE
                status?.let {
                    binding.online.text = if (it.online)
                        getString(R.string.arx_home_online, it.players, it.max)
                    else getString(R.string.arx_home_offline)
                }
                delay(30_000)
            }
        }
    }

    private fun play() {
        // The button stays disabled until render sees an inactive install, or onResume finds
        // nothing running.
        binding.play.isEnabled = false
        when {
            !ArxEngine.isInstalled() -> install()
            ArxEngine.needsPackUpdate(applicationContext) ->
                ArxInstall.start(applicationContext, true)
            else -> launchGame()
        }
    }

    /**
     * The note shown here is hidden again by launchGame.
     */
    private fun install() {
        binding.installNote.visibility = View.VISIBLE
        ArxInstall.start(applicationContext)
    }

    private fun render(state: ArxInstall.State) {
        // A finished install goes straight to launchGame, whose launching guard keeps a repeated
        // done state from starting a second launch.
        if (state.done) {
            ArxInstall.consumeDone()
            launchGame()
            return
        }
        // Idle with no error leaves the screen as it is.
        if (!state.active && state.error == null) return
        binding.installBox.visibility = View.VISIBLE
        binding.play.isEnabled = !state.active
        // A retry countdown wins over failure: retryIn 5 with an error shows the retry text and
        // puts the error on the speed line, while an inactive state with no countdown shows the
        // failure text.
        when {
            state.retryIn > 0 -> {
                binding.installStage.text = getString(R.string.arx_install_retry, state.retryIn)
                binding.installSpeed.text = state.error ?: ""
            }
            !state.active -> {
                binding.installStage.text = getString(R.string.arx_install_failed, state.error)
                binding.installSpeed.text = ""
            }
            else -> {
                binding.installStage.setText(state.stage)
                // The speed line appears only once some bytes have arrived, so the start of a
                // stage shows an empty line instead of zero sizes.
                binding.installSpeed.text = if (state.downloaded > 0)
                    getString(
                        R.string.arx_install_speed,
                        Formatter.formatShortFileSize(this, state.speed),
                        Formatter.formatShortFileSize(this, state.downloaded),
                    )
                else ""
            }
        }
        // The bar's mode is changed only while hidden and only when it differs, so states that
        // keep the same mode just update progress without hiding the bar.
        val percent = state.percent
        if (percent == null) {
            if (!binding.installProgress.isIndeterminate) {
                binding.installProgress.hide()
                binding.installProgress.isIndeterminate = true
                binding.installProgress.show()
            }
            binding.installPercent.text = ""
        } else {
            if (binding.installProgress.isIndeterminate) {
                binding.installProgress.hide()
                binding.installProgress.isIndeterminate = false
                binding.installProgress.show()
            }
            binding.installProgress.setProgressCompat(percent, true)
            binding.installPercent.text = getString(R.string.arx_install_percent, percent)
        }
    }

    private fun launchGame() {
        // Repeated calls, such as a done state arriving again, return here while a launch is
        // running.
        if (launching) return
        launching = true
        binding.installBox.visibility = View.VISIBLE
        binding.installStage.setText(R.string.arx_launch_preparing)
        binding.installSpeed.text = ""
        binding.installPercent.text = ""
        // The mode is set directly here, without the hide and show step used in render.
        binding.installProgress.isIndeterminate = true
        binding.installNote.visibility = View.GONE
        lifecycleScope.launch {
            ArxEngine.prepareSettings(applicationContext)
            // Take the screen size from the activity's own root view, in landscape order.
            DisplayUtil.refreshDisplayMetrics(this@ArxHomeActivity)
            // The size is read from the root view and ordered longest side first, overriding what
            // refreshDisplayMetrics set: a 1080 by 2340 portrait root gives width 2340 and height
            // 1080.
            DisplayUtil.screenWidth = maxOf(binding.root.width, binding.root.height)
            DisplayUtil.screenHeight = minOf(binding.root.width, binding.root.height)
            ArxEngine.launch(this@ArxHomeActivity)
            launching = false
        }
    }

    /**
     * Runs on every resume; a null menu leaves all notes as they were.
     */
    private fun refreshHub() {
        lifecycleScope.launch {
            val menu = ArxHub.menu() ?: return@launch
            // The balance uses the default locale's integer grouping, so 12345 shows as 12,345 in
            // English.
            binding.playerNote.text = getString(
                R.string.arx_home_coins,
                NumberFormat.getIntegerInstance().format(menu.balance),
            )
            binding.wheelNote.text = getString(
                if (menu.wheel.canSpin) R.string.arx_wheel_tile_ready else R.string.arx_wheel_tile,
            )
            binding.wheelNote.setTextColor(
                getColor(if (menu.wheel.canSpin) R.color.arx_green else R.color.arx_text_secondary),
            )
            // Only kits whose state is "available" count; for example, 2 picks the plural string
            // with the number 2.
            val pending = menu.kits.count { it.state == "available" }
            binding.kitsNote.text = if (pending > 0) {
                resources.getQuantityString(R.plurals.arx_kits_ready, pending, pending)
            } else {
                getString(R.string.arx_kits_tile)
            }
            binding.kitsNote.setTextColor(
                getColor(if (pending > 0) R.color.arx_green else R.color.arx_text_secondary),
            )
        }
    }

    /**
     * Opens a hub page in the site locale; when ArxHub.link gives null, a coins page for that
     * locale is built instead.
     */
    private fun openSite(target: String) {
        lifecycleScope.launch {
            val locale = ArxHub.siteLocale(Locale.getDefault())
            val link = ArxHub.link(target, locale)
                ?: "https://play.gameserver.example/$locale/coins"
            // A failure to start a viewer, such as no app handling the link, is dropped and
            // nothing opens.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }
        }
    }

    private fun renderUpdate(state: ArxUpdate.State) {
        // The update card is hidden while there is no update to show.
        binding.updateCard.visibility =
            if (state is ArxUpdate.State.Idle) View.GONE else View.VISIBLE
        // Derives visibility first for all states: progress only while downloading, "later" only
        // for Available and Failed, and the action button disabled while downloading.
        val downloading = state is ArxUpdate.State.Downloading
        binding.updateProgress.visibility = if (downloading) View.VISIBLE else View.GONE
        binding.updateLater.visibility =
            if (state is ArxUpdate.State.Available || state is ArxUpdate.State.Failed)
                View.VISIBLE else View.GONE
        binding.updateButton.isEnabled = !downloading
        when (state) {
            is ArxUpdate.State.Idle -> Unit
            is ArxUpdate.State.Available -> {
                binding.updateTitle.text = getString(R.string.arx_update_title, state.info.version)
                binding.updateText.text = getString(
                    R.string.arx_update_text,
                    Formatter.formatShortFileSize(this, state.info.size),
                )
                binding.updateButton.setText(R.string.arx_update_button)
            }
            is ArxUpdate.State.Downloading -> {
                // The button text is not set here, so it keeps whatever the previous state gave
                // it.
                binding.updateTitle.text = getString(R.string.arx_update_title, state.info.version)
                binding.updateText.text = getString(R.string.arx_update_downloading, state.percent)
                binding.updateProgress.setProgressCompat(state.percent, true)
            }
            is ArxUpdate.State.Ready -> {
                binding.updateTitle.text = getString(R.string.arx_update_title, state.info.version)
                binding.updateText.setText(R.string.arx_update_ready)
                binding.updateButton.setText(R.string.arx_update_install)
            }
            is ArxUpdate.State.Failed -> {
                binding.updateTitle.text = getString(R.string.arx_update_title, state.info.version)
                binding.updateText.text = getString(R.string.arx_update_failed, state.message)
                binding.updateButton.setText(R.string.arx_retry)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skipped when onCreate redirected without inflating.
        if (::binding.isInitialized) refreshHub()
        // Coming back from the allow-unknown-sources screen.
        if (installWhenBack) {
            // The flag is cleared before checking, so only one retry is made per failed install;
            // if installs are still not allowed, nothing happens.
            installWhenBack = false
            if (packageManager.canRequestPackageInstalls()) ArxUpdate.install(this)
        }
        // Reset the play button when no install or launch is running.
        if (::binding.isInitialized) {
            val state = ArxInstall.state.value
            // An error keeps the box and its message on screen; only an idle, error-free state
            // with no launch running resets play and hides the box.
            if (!state.active && state.error == null && !launching) {
                binding.play.isEnabled = true
                binding.installBox.visibility = View.GONE
            }
        }
    }
}

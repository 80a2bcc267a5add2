/*
 * Fetches the hub's kit menu and coin balance, shows each kit as a card in a RecyclerView, and
 * turns a tap on a card into a claim request. The kits and balance fields are replaced on every
 * load and read directly by the adapter, so each replacement is followed by a notify. Claims go
 * through claim, which may ask for confirmation, then send, which shows the outcome in a dialog
 * and always reloads the menu. A once-per-second loop in onCreate sends a TICK payload so cards
 * only redraw their countdown and button state. Icons come from a URL or from a local file looked
 * up off the main thread.
 */
package place.arx.craft.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxActivityKitsBinding
import com.renlalin.fcl.databinding.ArxItemKitBinding
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import place.arx.craft.ArxEngine
import place.arx.craft.ArxHub
import place.arx.craft.ArxIcons

/**
 * Lists the kits offered by the hub and lets the player claim them,
 * asking for confirmation first when a kit costs coins.
 */
class ArxKitsActivity : AppCompatActivity() {

    /**
     * Only assigned after the sign-in check in onCreate, so the early-return path must not touch
     * it.
     */
    private lateinit var binding: ArxActivityKitsBinding
    private val adapter = Adapter()
    /**
     * Shared with the adapter, which indexes into it by position, so it is only replaced together
     * with notifyDataSetChanged.
     */
    private var kits: List<ArxHub.Kit> = emptyList()
    /**
     * Kept so the confirmation dialog can show the current balance next to the kit price.
     */
    private var balance = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_ArxCraft)
        super.onCreate(savedInstanceState)
        // Sends the user to the splash screen when the engine is not ready or nobody is signed in,
        // and returns before any view or ticker is set up.
        if (!ArxEngine.ready || !ArxEngine.isSignedIn()) {
            startActivity(Intent(this, ArxSplashActivity::class.java))
            finish()
            return
        }
        binding = ArxActivityKitsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.back.setOnClickListener { finish() }
        binding.items.layoutManager = LinearLayoutManager(this)
        binding.items.adapter = adapter

        load()

        // One repeating ticker refreshes every visible countdown, rather than one
        // handler per card. All the card needs to listen for is a payload.
        lifecycleScope.launch {
            while (isActive) {
                delay(1000)
                // When no kit is in cooldown there is nothing to count down, so the tick is
                // skipped; otherwise every item gets the TICK payload and rebinds only its state.
                if (kits.any { it.state == "cooldown" }) {
                    adapter.notifyItemRangeChanged(0, kits.size, TICK)
                }
            }
        }
    }

    /**
     * Uses the current locale's integer grouping, so 12500 shows as "12,500" in an English locale.
     */
    private fun format(value: Long): String = NumberFormat.getIntegerInstance().format(value)

    private fun load() {
        binding.loading.visibility = View.VISIBLE
        binding.empty.visibility = View.GONE
        // If the menu call returns null, the empty view becomes a tap-to-retry offline message
        // instead of the list.
        lifecycleScope.launch {
            val menu = ArxHub.menu()
            binding.loading.visibility = View.GONE
            if (menu == null) {
                binding.empty.setText(R.string.arx_hub_offline)
                binding.empty.visibility = View.VISIBLE
                binding.empty.setOnClickListener { load() }
                return@launch
            }
            kits = menu.kits
            balance = menu.balance
            binding.balance.text = getString(R.string.arx_home_coins, format(balance))
            adapter.notifyDataSetChanged()
            if (kits.isEmpty()) {
                binding.empty.setText(R.string.arx_kits_empty)
                binding.empty.visibility = View.VISIBLE
            }
        }
    }

    /** Time left until [until], or null once it has passed. */
    private fun left(until: Instant?): String? {
        // Returns null for a missing, past or exactly reached time, which bindState reads as
        // "cooldown over".
        until ?: return null
        val d = Duration.between(Instant.now(), until)
        if (d.isNegative || d.isZero) return null
        val days = d.toDays()
        // The modulo keeps each unit within its range, e.g. 1 day 3 h 20 m gives days=1, hours=3,
        // minutes=20.
        val hours = d.toHours() % 24
        val minutes = d.toMinutes() % 60
        val seconds = d.seconds % 60
        return when {
            days > 0 -> getString(R.string.arx_kits_days, days, hours)
            // Days is 0 here, so the total hour count is below 24: 2 h 5 m 9 s gives "2:05:09",
            // and 4 m 7 s falls through to "4:07".
            d.toHours() > 0 -> "%d:%02d:%02d".format(d.toHours(), minutes, seconds)
            else -> "%d:%02d".format(minutes, seconds)
        }
    }

    private fun claim(kit: ArxHub.Kit) {
        // A priced kit needs confirmation first; a free kit is sent at once.
        if (kit.price > 0) {
            MaterialAlertDialogBuilder(this)
                .setTitle(kit.title)
                .setMessage(getString(R.string.arx_kits_confirm, format(kit.price), format(balance)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.arx_kits_claim) { _, _ -> send(kit) }
                .show()
            return
        }
        send(kit)
    }

    private fun send(kit: ArxHub.Kit) {
        binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The spinner stays up until this call returns, and the outcome is always shown,
            // whatever the result.
            val result = ArxHub.claim(kit)
            binding.loading.visibility = View.GONE
            val message = when (result) {
                is ArxHub.Claim.Done -> if (result.delivery == "pending")
                    getString(R.string.arx_kits_pending, kit.title)
                else getString(R.string.arx_kits_delivered, kit.title)
                is ArxHub.Claim.Refused -> when (result.error) {
                    "not_online" -> getString(R.string.arx_kits_not_online)
                    "cooldown" -> getString(R.string.arx_kits_cooldown, left(result.availableAt) ?: "")
                    "already_claimed" -> getString(R.string.arx_kits_once)
                    "not_enough_coins" -> getString(R.string.arx_shop_not_enough)
                    "not_deliverable" -> getString(R.string.arx_shop_refunded)
                    "delivery_failed" -> getString(R.string.arx_shop_refunded)
                    "kit_changed" -> getString(R.string.arx_kits_changed)
                    else -> getString(R.string.arx_hub_failed, result.error)
                }
                is ArxHub.Claim.Failed -> getString(R.string.arx_hub_failed, result.error)
            }
            MaterialAlertDialogBuilder(this@ArxKitsActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            // Reloads after every outcome so the card states and the balance reflect the claim.
            load()
        }
    }

    /** Loads the locally cached icon for [itemId], falling back to the [fallback] URL. */
    private fun loadLocal(view: ImageView, itemId: String?, fallback: String?) {
        if (itemId == null) {
            if (fallback != null) Glide.with(view).load(fallback).into(view)
            return
        }
        // Tags the view with the item id before the async lookup, so a recycled view can be
        // detected afterwards.
        view.tag = itemId
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) { ArxIcons.forItem(applicationContext, itemId) }
            // The view was reused for another item while the file lookup ran, so this result must
            // not be drawn.
            if (view.tag != itemId) return@launch
            when {
                file != null -> Glide.with(view).load(file).into(view)
                fallback != null -> Glide.with(view).load(fallback).into(view)
            }
        }
    }

    /**
     * Picks the largest whole unit: 172800 gives 2 days, 7200 gives 2 hours, 5400 gives 90
     * minutes, and leftover seconds are dropped, so 90 gives 1 minute.
     */
    private fun cooldownText(sec: Long): String = when {
        sec % 86_400 == 0L -> resources.getQuantityString(R.plurals.arx_days, (sec / 86_400).toInt(), sec / 86_400)
        sec % 3600 == 0L -> resources.getQuantityString(R.plurals.arx_hours, (sec / 3600).toInt(), sec / 3600)
        else -> resources.getQuantityString(R.plurals.arx_minutes, (sec / 60).toInt(), sec / 60)
    }

    private inner class Holder(val card: ArxItemKitBinding) : RecyclerView.ViewHolder(card.root)

    private inner class Adapter : RecyclerView.Adapter<Holder>() {

        override fun getItemCount() = kits.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ArxItemKitBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
            // A TICK payload refreshes only the button and note; any other payload or none runs
            // the full bind.
            if (payloads.contains(TICK)) bindState(holder, kits[position]) else onBindViewHolder(holder, position)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val kit = kits[position]
            val card = holder.card
            card.title.text = kit.title
            card.subtitle.text = kit.subtitle
            card.subtitle.visibility = if (kit.subtitle.isBlank()) View.GONE else View.VISIBLE
            // Clears the old image and tag so a recycled card neither shows the previous kit's icon
            // while the new one loads nor lets that kit's pending lookup draw over it.
            card.icon.setImageDrawable(null)
            card.icon.tag = null
            // Without a kit icon, the first item's id is looked up locally, with the first item
            // URL found as the fallback.
            if (kit.iconUrl == null) loadLocal(card.icon, kit.items.firstOrNull()?.itemId, kit.items.firstOrNull { it.iconUrl != null }?.iconUrl)
            else Glide.with(card.icon).load(kit.iconUrl).into(card.icon)

            // Priced kits show their coin price; free kits are labelled as one-time or repeatable
            // by kind.
            card.price.text = if (kit.price > 0) getString(R.string.arx_home_coins, format(kit.price))
            else if (kit.kind == "once") getString(R.string.arx_kits_free_once)
            else getString(R.string.arx_kits_free)

            // Holders are reused, so the item row is cleared before the cells for this kit are
            // added.
            card.items.removeAllViews()
            val density = resources.displayMetrics.density
            for (item in kit.items) {
                val cell = FrameLayout(this@ArxKitsActivity).apply {
                    // Sizes are in dp scaled by density, e.g. 40 dp at density 2.75 becomes 110
                    // px.
                    layoutParams = ViewGroup.MarginLayoutParams((40 * density).toInt(), (40 * density).toInt()).apply {
                        marginEnd = (6 * density).toInt()
                    }
                    setBackgroundResource(R.drawable.arx_card)
                }
                val icon = ImageView(this@ArxKitsActivity).apply {
                    // The icon fills the 40 dp cell within its padding.
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setPadding((5 * density).toInt(), (5 * density).toInt(), (5 * density).toInt(), (5 * density).toInt())
                    contentDescription = item.itemId
                }
                cell.addView(icon)
                if (item.iconUrl != null) Glide.with(icon).load(item.iconUrl).into(icon)
                else loadLocal(icon, item.itemId, null)
                // The quantity, so "4 bread" reads as 4 and not one.
                if (item.count > 1) cell.addView(TextView(this@ArxKitsActivity).apply {
                    text = item.count.toString()
                    textSize = 11f
                    setTextColor(0xFFFFFFFF.toInt())
                    setShadowLayer(2f, 1f, 1f, 0xCC000000.toInt())
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply {
                        marginEnd = (3 * density).toInt()
                    }
                })
                card.items.addView(cell)
            }

            card.claim.setOnClickListener { claim(kit) }
            bindState(holder, kit)
        }

        /**
         * Runs on every full bind and every tick, deriving the button's enabled state and the note
         * from the kit state and the clock.
         */
        private fun bindState(holder: Holder, kit: ArxHub.Kit) {
            val card = holder.card
            // A cooldown that has already run out locally counts as claimable.
            val remaining = if (kit.state == "cooldown") left(kit.availableAt) else null
            // A kit is claimable when the server marks it available or when its cooldown has
            // already run out locally.
            val canClaim = kit.state == "available" ||
                (kit.state == "cooldown" && remaining == null)
            card.claim.isEnabled = canClaim
            card.claim.alpha = if (canClaim) 1f else 0.45f
            // The one-time message wins, then a running countdown, then the repeat interval, and
            // otherwise the note is blank.
            card.note.text = when {
                kit.state == "claimed" -> getString(R.string.arx_kits_once)
                remaining != null -> getString(R.string.arx_kits_next, remaining)
                kit.cooldownSec != null -> getString(R.string.arx_kits_every, cooldownText(kit.cooldownSec))
                else -> ""
            }
        }
    }

    companion object {
        private const val TICK = "tick"
    }
}

/*
 * Shows a grid of hub shop items, filtered by category chips, and takes the user through buying
 * one with coins. onCreate checks the engine and sign-in, then sets up the grid. load fetches the
 * shop on the lifecycle scope and stores it in shop, which showCategories, show and buy all read.
 * Tapping a cell opens the buy dialog, whose positive button either calls confirm to purchase or
 * opens the top-up page. confirm writes the returned balance back into shop.
 */
package place.arx.craft.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxActivityShopBinding
import com.renlalin.fcl.databinding.ArxDialogBuyBinding
import com.renlalin.fcl.databinding.ArxItemShopBinding
import kotlinx.coroutines.launch
import place.arx.craft.ArxEngine
import place.arx.craft.ArxHub
import java.text.NumberFormat
import java.util.Locale

/**
 * Item shop: lists the hub's items by category and buys them with coins.
 */
class ArxShopActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after the readiness check passes, so nothing may touch it on the
     * early-return path.
     */
    private lateinit var binding: ArxActivityShopBinding

    /** null = all items. */
    private var category: String? = null
    /**
     * Set after a successful load and null before it or after a failure; when null, show lists
     * nothing and buy treats the balance as zero.
     */
    private var shop: ArxHub.Shop? = null
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_ArxCraft)
        super.onCreate(savedInstanceState)
        // Returning before inflating leaves binding uninitialised and skips all further setup for
        // an activity that is already finishing.
        if (!ArxEngine.ready || !ArxEngine.isSignedIn()) {
            // Engine not ready or not signed in - back to the splash screen.
            startActivity(Intent(this, ArxSplashActivity::class.java))
            finish()
            return
        }
        binding = ArxActivityShopBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.back.setOnClickListener { finish() }
        // Tapping the balance opens the coin top-up page.
        binding.balance.setOnClickListener { openSite("coins") }

        val density = resources.displayMetrics.density
        // Converts the screen width to dp and allows one column per 118 dp. For example, 1080 px
        // at density 2.625 is about 411 dp, giving 3 columns, and a 1280 dp tablet gives 10. The
        // coerce keeps at least 3 columns on narrow screens.
        val wide = (resources.displayMetrics.widthPixels / density / 118).toInt()
        binding.items.layoutManager = GridLayoutManager(this, wide.coerceAtLeast(3))
        binding.items.adapter = adapter

        load()
    }

    private fun money(coins: Long): String =
        NumberFormat.getIntegerInstance().format(coins)

    private fun load() {
        binding.loading.visibility = View.VISIBLE
        binding.empty.visibility = View.GONE
        lifecycleScope.launch {
            // Suspends on the network call; a null result means the hub could not be reached.
            val shop = ArxHub.shop(ArxHub.siteLocale(Locale.getDefault()))
            binding.loading.visibility = View.GONE
            if (shop == null) {
                binding.empty.setText(R.string.arx_hub_offline)
                binding.empty.visibility = View.VISIBLE
                // The offline message doubles as a retry button that reruns load, which shows the
                // spinner again.
                binding.empty.setOnClickListener { load() }
                return@launch
            }
            this@ArxShopActivity.shop = shop
            binding.balance.text = getString(R.string.arx_home_coins, money(shop.balance))
            showCategories(shop)
            show()
        }
    }

    private fun showCategories(shop: ArxHub.Shop) {
        binding.categories.removeAllViews()
        // A linked map keeps the chips in first-seen order, with the null "all" entry first.
        // putIfAbsent keeps the label from the first item of each category, and an empty label
        // falls back to the raw category key.
        val all = linkedMapOf<String?, String>(null to getString(R.string.arx_shop_all))
        shop.items.forEach { item ->
            all.putIfAbsent(item.category, item.categoryLabel.ifEmpty { item.category })
        }
        all.forEach { (key, label) ->
            val chip = Chip(this).apply {
                text = label
                isCheckable = true
                // Only the chip matching the current filter starts checked; clicking a chip sets
                // the filter and reruns show.
                isChecked = key == category
                setOnClickListener {
                    category = key
                    show()
                }
            }
            binding.categories.addView(chip)
        }
    }

    private fun show() {
        // Without a loaded shop the list is empty, which brings up the empty message.
        val items = shop?.items.orEmpty().filter { category == null || it.category == category }
        adapter.items = items
        adapter.notifyDataSetChanged()
        binding.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        if (items.isEmpty()) binding.empty.setText(R.string.arx_shop_empty)
    }

    private fun openSite(target: String) {
        lifecycleScope.launch {
            val url = ArxHub.link(target, ArxHub.siteLocale(Locale.getDefault()))
                ?: "https://play.game-site.example/${ArxHub.siteLocale(Locale.getDefault())}/coins"
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    private fun buy(item: ArxHub.Item) {
        val body = ArxDialogBuyBinding.inflate(layoutInflater)
        var quantity = 1
        val balance = shop?.balance ?: 0L

        Glide.with(this).load(item.iconUrl).into(body.icon)
        body.name.text = item.name
        body.each.text = getString(R.string.arx_shop_each, item.quantity, money(item.price))
        body.description.text = item.description
        body.description.visibility = if (item.description.isBlank()) View.GONE else View.VISIBLE
        // The stepper is hidden when at most one can be bought, so quantity stays at 1.
        body.stepper.visibility = if (item.maxQuantity > 1) View.VISIBLE else View.GONE

        fun refresh() {
            body.quantity.text = quantity.toString()
            val need = item.price * quantity
            body.total.text = getString(R.string.arx_shop_total, money(need), money(balance))
            body.minus.isEnabled = quantity > 1
            // Plus stays enabled only while another unit fits under both maxQuantity and the
            // balance. For example, with price 50, balance 120 and max 5: at quantity 1, 100 ≤
            // 120, so it is enabled; at 2, 150 > 120, so it is disabled. When the balance is below
            // the price, the bound becomes the price, so plus is off at any quantity.
            body.plus.isEnabled =
                quantity < item.maxQuantity && item.price * (quantity + 1) <= balance.coerceAtLeast(item.price)
        }
        body.minus.setOnClickListener {
            quantity--
            refresh()
        }
        body.plus.setOnClickListener {
            quantity++
            refresh()
        }
        refresh()

        // Affordability is judged for a single unit. When even one is too dear, the positive
        // button leads to the top-up page instead of buying.
        val affordable = balance >= item.price
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(body.root)
            .setNegativeButton(android.R.string.cancel, null)
        if (affordable) {
            // The lambda reads quantity when the button is pressed, so it carries whatever value
            // the stepper was left at.
            dialog.setPositiveButton(R.string.arx_shop_buy) { _, _ -> confirm(item, quantity) }
        } else {
            dialog.setPositiveButton(R.string.arx_shop_topup) { _, _ -> openSite("coins") }
        }
        dialog.show()
    }

    private fun confirm(item: ArxHub.Item, quantity: Int) {
        binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = ArxHub.buy(item.id, quantity)
            binding.loading.visibility = View.GONE
            val message = when (result) {
                is ArxHub.Buy.Done -> {
                    // Only the balance is replaced in the cached shop, so later buy dialogs use
                    // the new figure without reloading the items.
                    shop = shop?.copy(balance = result.balance)
                    binding.balance.text = getString(R.string.arx_home_coins, money(result.balance))
                    // Any status other than delivered or failed is reported as pending.
                    when (result.status) {
                        "delivered" -> getString(R.string.arx_shop_delivered, item.name)
                        "failed" -> getString(R.string.arx_shop_refunded)
                        else -> getString(R.string.arx_shop_pending, item.name)
                    }
                }

                is ArxHub.Buy.NotEnough -> getString(R.string.arx_shop_not_enough)
                is ArxHub.Buy.Failed -> getString(R.string.arx_hub_failed, result.error)
            }
            MaterialAlertDialogBuilder(this@ArxShopActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Inner so that it can call the activity's money and buy. show replaces items wholesale and
     * then signals a full data change.
     */
    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        var items: List<ArxHub.Item> = emptyList()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ArxItemShopBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.cell.name.text = item.name
            // The count badge is left blank for single-unit items.
            holder.cell.count.text = if (item.quantity > 1) item.quantity.toString() else ""
            holder.cell.price.text = money(item.price)
            Glide.with(holder.cell.icon).load(item.iconUrl).into(holder.cell.icon)
            // Each bind sets a fresh listener for this position's item, so recycled holders open
            // the right item.
            holder.cell.root.setOnClickListener { buy(item) }
        }
    }

    private inner class Holder(val cell: ArxItemShopBinding) : RecyclerView.ViewHolder(cell.root)
}

/*
 * Exercises the shop screen against the stub site: the listing, category filtering, the quantity
 * dialog, each purchase outcome and the top-up link. open() waits until the RecyclerView has bound
 * cells, and cells() reads only the attached children, which is why the class runs on a
 * 2000dp-tall screen, so that all seven items are laid out. tap() clicks a cell by its shown name
 * and returns the dialog that opens, and said() dismisses the latest dialog and returns its
 * message. Amounts are compared as formatted strings such as 1,500.
 */
package place.arx.craft

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxItemShopBinding
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import place.arx.craft.ui.ArxShopActivity

@Config(qualifiers = "h2000dp")
class ShopTest : ArxTest() {
    /**
     * Set by open(). Every helper below reads it, so open() must run first.
     */
    lateinit var a: ArxShopActivity
    val coinsLink = "https://play.hub.example/en/coins"

    fun s(id: Int, vararg x: Any): String = app.getString(id, *x)

    fun open() {
        a = open(ArxShopActivity::class.java)
        until { cells().isNotEmpty() }
    }

    fun cells() = a.findViewById<RecyclerView>(R.id.items).let { rv ->
        (0 until rv.childCount).map { ArxItemShopBinding.bind(rv.getChildAt(it)) }
    }

    fun names() = cells().map { it.name.text.toString() }

    fun balance() = a.findViewById<TextView>(R.id.balance).text.toString()

    /**
     * Only a dialog that is still showing counts, so after said() dismisses one, the next call
     * waits for a new dialog.
     */
    fun dialog() = until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog

    /**
     * The dialog is dismissed before its message is read, so the next tap starts with no result
     * dialog on screen.
     */
    fun said() = dialog().run { dismiss(); findViewById<TextView>(android.R.id.message)!!.text.toString() }

    fun tap(name: String): AlertDialog {
        // Matches the visible name, which follows the locale, so callers must pass the name in the
        // current language.
        cells().first { it.name.text == name }.root.performClick()
        return dialog()
    }

    fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun buys() {
        signIn()
        open()
        // Other tests use the count of seven to tell that the list is unfiltered again.
        assertEquals(listOf("Oak logs", "Torches", "Golden apple", "Steak", "Diamond sword", "Elytra", "Totem of Undying"), names())
        assertEquals(s(R.string.arx_home_coins, "1,500"), balance())
        val d = tap("Oak logs")
        assertEquals(s(R.string.arx_shop_each, 16, "40"), d.text(R.id.each))
        // At the starting quantity the total equals the unit price of 40, shown beside the 1,500
        // balance. Buying leaves 1,500 − 40 = 1,460.
        assertEquals(s(R.string.arx_shop_total, "40", "1,500"), d.text(R.id.total))
        assertEquals(s(R.string.arx_shop_buy), d.getButton(AlertDialog.BUTTON_POSITIVE).text)
        d.ok()
        assertEquals(s(R.string.arx_shop_delivered, "Oak logs"), said())
        assertEquals(s(R.string.arx_home_coins, "1,460"), balance())
    }

    @Test
    fun categoryChipsFilter() {
        // The chips and item names are then expected in German, while the first chip uses the
        // app's own string.
        Locale.setDefault(Locale.GERMAN)
        signIn()
        open()
        val chips = a.findViewById<ViewGroup>(R.id.categories).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }
        assertEquals(listOf(s(R.string.arx_shop_all), "Blöcke", "Essen", "Ausrüstung"), chips.map { it.text.toString() })
        // The chip at index 2 is Essen, leaving only the two food items.
        chips[2].performClick()
        until { names() == listOf("Goldener Apfel", "Steak") }
        chips[0].performClick()
        until { names().size == 7 }
    }

    @Test
    fun stepperAndOutcomes() {
        signIn()
        open()
        var d = tap("Golden apple")
        val plus = d.findViewById<View>(R.id.plus)!!
        val minus = d.findViewById<View>(R.id.minus)!!
        // The quantity starts at 1 with minus disabled. Two plus clicks reach 3 and disable plus,
        // so 3 is the upper limit for this item.
        assertFalse(minus.isEnabled)
        plus.performClick()
        plus.performClick()
        assertFalse(plus.isEnabled)
        // A total of 360 at quantity 3 gives a unit price of 120. After one minus click, buying 2
        // costs 240, leaving 1,500 − 240 = 1,260.
        assertEquals(s(R.string.arx_shop_total, "360", "1,500"), d.text(R.id.total))
        minus.performClick()
        assertEquals("2", d.text(R.id.quantity))
        d.ok()
        assertEquals(s(R.string.arx_shop_delivered, "Golden apple"), said())
        assertEquals(s(R.string.arx_home_coins, "1,260"), balance())
        // This purchase is expected to be refunded, so the balance stays at 1,260.
        tap("Totem of Undying").ok()
        assertEquals(s(R.string.arx_shop_refunded), said())
        assertEquals(s(R.string.arx_home_coins, "1,260"), balance())
        // Buying the sword through ArxHub first changes what the dialog offers: the stepper is
        // hidden and buying reports not enough coins.
        runBlocking { ArxHub.buy("diamond_sword", 1) }
        d = tap("Diamond sword")
        assertEquals(View.GONE, d.findViewById<View>(R.id.stepper)!!.visibility)
        d.ok()
        assertEquals(s(R.string.arx_shop_not_enough), said())
        // After the site restarts from the stock file the earlier session no longer works, so the
        // next purchase fails with unauthorized.
        restartSite(Path.of("stubs/site/site.json"))
        tap("Torches").ok()
        assertEquals(s(R.string.arx_hub_failed, "unauthorized"), said())
    }

    @Test
    fun pendingAndTopUpAsAlex() {
        signIn("Alex", "emerald7")
        open()
        var d = tap("Torches")
        // For Alex plus starts disabled, so at most one can be bought.
        assertFalse(d.findViewById<View>(R.id.plus)!!.isEnabled)
        d.ok()
        assertEquals(s(R.string.arx_shop_pending, "Torches"), said())
        assertEquals(s(R.string.arx_home_coins, "5"), balance())
        d = tap("Torches")
        // Tapping the same item again offers top-up instead of buy. Both this button and a tap on
        // the balance start an intent whose data is coinsLink.
        assertEquals(s(R.string.arx_shop_topup), d.getButton(AlertDialog.BUTTON_POSITIVE).text)
        d.ok()
        assertEquals(coinsLink, until { started(a) }.dataString)
        a.findViewById<View>(R.id.balance).performClick()
        assertEquals(coinsLink, until { started(a) }.dataString)
    }

    @Test
    fun offlineReloadsOnTap() {
        signIn()
        site.stop()
        a = open(ArxShopActivity::class.java)
        // Allows 12 seconds for the offline text to appear once the stopped site cannot be
        // reached.
        until(12_000) { s(R.string.arx_hub_offline) in texts(a) }
        restartSite(Path.of("stubs/site/site.json"))
        // Signs in again because the restarted site has no session. A tap on the empty view then
        // reloads the list.
        signIn()
        a.findViewById<View>(R.id.empty).performClick()
        until { names().size == 7 }
    }
}

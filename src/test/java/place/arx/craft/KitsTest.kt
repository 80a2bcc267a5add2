/*
 * Robolectric tests of the kits screen against the stub site. Each test signs in, opens the screen
 * and waits for cards to appear, then finds a card by title, taps claim and reads the dialog that
 * follows. To use other site data, a test passes an edited copy of the stub JSON from data() to
 * restartSite. said() dismisses each dialog it reads, so the next dialog() call only finds a
 * dialog shown later.
 */
package place.arx.craft

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxItemKitBinding
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import place.arx.craft.ui.ArxKitsActivity

/**
 * The tall screen lets the list attach every card at once. card() searches only attached children,
 * so a card laid out off screen could not be found.
 */
@Config(qualifiers = "h2000dp")
class KitsTest : ArxTest() {
    lateinit var a: ArxKitsActivity

    fun s(id: Int, vararg x: Any): String = app.getString(id, *x)

    /**
     * Applies each pair in order, replacing every match in the stub site JSON, and returns the new
     * temp file. If the old text does not occur, the data is left unchanged without any error.
     */
    fun data(vararg edits: Pair<String, String>): Path = Files.createTempFile("site", ".json").also { f ->
        Files.writeString(f, edits.fold(File("stubs/site/site.json").readText()) { t, (old, new) -> t.replace(old, new) })
    }

    fun open() {
        a = open(ArxKitsActivity::class.java)
        until { a.findViewById<RecyclerView>(R.id.items).childCount > 0 }
    }

    /**
     * Binds each attached child and returns the first whose title matches exactly. With no match,
     * first() throws NoSuchElementException.
     */
    fun card(title: String): ArxItemKitBinding = a.findViewById<RecyclerView>(R.id.items).let { rv ->
        (0 until rv.childCount).map { ArxItemKitBinding.bind(rv.getChildAt(it)) }.first { it.title.text == title }
    }

    fun claim(title: String) = card(title).claim.performClick()

    /**
     * Polls for up to ms until the most recent dialog is showing, so a dialog that was already
     * dismissed never satisfies it.
     */
    fun dialog(ms: Long = 10_000) = until(ms) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } } as AlertDialog

    /**
     * Dismisses before reading, so the following dialog() call waits for a new dialog instead of
     * returning this one.
     */
    fun said(ms: Long = 10_000) = dialog(ms).run { dismiss(); findViewById<TextView>(android.R.id.message)!!.text.toString() }

    fun confirm(): String {
        val d = dialog()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return d.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun listsAndClaims() {
        // Under the German locale the balance reads 1.500, and titles and subtitles come from the
        // de translations. The expected list follows screen order: header, balance, then each
        // card's texts.
        Locale.setDefault(Locale.GERMAN)
        signIn()
        open()
        val claim = s(R.string.arx_kits_claim)
        assertEquals(listOf(s(R.string.arx_kits_title), s(R.string.arx_home_coins, "1.500"),
            "Tagesration", "Brot und Fackeln, jeden Tag", s(R.string.arx_kits_free), "4", "16", s(R.string.arx_kits_every, "1 day"), claim,
            "Starterpaket", "Einmal pro Spieler", s(R.string.arx_kits_free_once), "8", claim,
            "Eisenausrüstung", "Schwert, Spitzhacke und Brustpanzer", s(R.string.arx_home_coins, "300"), s(R.string.arx_kits_every, "7 days"), claim),
            texts(a))
        claim("Tagesration")
        assertEquals(s(R.string.arx_kits_delivered, "Tagesration"), said())
        // The claim disables the card, and its note shows the time left. The prefix 23:59:5
        // accepts any remaining seconds from 50 to 59.
        until { !card("Tagesration").claim.isEnabled }
        assertTrue(card("Tagesration").note.text.startsWith(s(R.string.arx_kits_next, "23:59:5")))
    }

    @Test
    fun pricedClaimIsConfirmed() {
        signIn()
        open()
        claim("Iron kit")
        // A priced kit asks first, quoting 300 against the balance of 1,500. After delivery the
        // balance is 1,200 and the next claim is 6 days 23 hours away.
        assertEquals(s(R.string.arx_kits_confirm, "300", "1,500"), confirm())
        assertEquals(s(R.string.arx_kits_delivered, "Iron kit"), said())
        until { s(R.string.arx_home_coins, "1,200") in texts(a) }
        assertEquals(s(R.string.arx_kits_next, s(R.string.arx_kits_days, 6, 23)), card("Iron kit").note.text)
    }

    @Test
    fun refusalsAfterClaimsElsewhere() {
        signIn()
        open()
        // Claims straight through ArxHub, so the screen still shows both kits as claimable and
        // learns of each refusal only when tapped.
        val kits = runBlocking { ArxHub.menu()!!.kits }
        runBlocking { ArxHub.claim(kits[1]) }
        claim("Starter pack")
        assertEquals(s(R.string.arx_kits_once), said())
        until { card("Starter pack").note.text == s(R.string.arx_kits_once) }
        assertFalse(card("Starter pack").claim.isEnabled)
        runBlocking { ArxHub.claim(kits[0]) }
        claim("Daily ration")
        // The seconds depend on how long has passed since the direct claim, so any value from 50
        // to 59 is accepted.
        assertTrue(said() in (50..59).map { s(R.string.arx_kits_cooldown, "23:59:$it") })
        until { !card("Daily ration").claim.isEnabled }
    }

    @Test
    fun refusalsAsAlex() {
        signIn("Alex", "emerald7")
        open()
        claim("Daily ration")
        assertEquals(s(R.string.arx_kits_not_online), said())
        until { a.findViewById<View>(R.id.loading).visibility == View.GONE }
        // The edited data marks this player online, raises the revision and blanks the daily
        // ration's subtitle. After the restart the earlier sign-in is refused as unauthorized.
        // Once signed in again, the stale revision is answered with the changed notice and the
        // list reloads.
        restartSite(data("20, \"online\": false" to "20, \"online\": true", "\"revision\": \"3\"" to "\"revision\": \"4\"",
            "\"Bread and torches, every day\", \"de\": \"Brot und Fackeln, jeden Tag\"" to "\" \""))
        claim("Daily ration")
        assertEquals(s(R.string.arx_hub_failed, "unauthorized"), said())
        until { s(R.string.arx_hub_offline) in texts(a) }
        signIn("Alex", "emerald7")
        claim("Daily ration")
        assertEquals(s(R.string.arx_kits_changed), said())
        until { card("Daily ration").subtitle.visibility == View.GONE }
        claim("Iron kit")
        // With a balance of 20, the 300-coin kit is confirmed and then refused as not enough.
        assertEquals(s(R.string.arx_kits_confirm, "300", "20"), confirm())
        assertEquals(s(R.string.arx_shop_not_enough), said())
        claim("Daily ration")
        assertEquals(s(R.string.arx_kits_delivered, "Daily ration"), said())
    }

    @Test
    fun cooldownCountsDownThenEnables() {
        // Shortens the free kit's cooldown from 86400 to 3 seconds so the countdown can run out
        // within the test.
        restartSite(data("\"price\": 0, \"cooldownSec\": 86400" to "\"price\": 0, \"cooldownSec\": 3"))
        signIn()
        open()
        claim("Daily ration")
        said()
        until { !card("Daily ration").claim.isEnabled }
        val notes = mutableSetOf<String>()
        // Each poll advances the main looper one second and records the note while claim is
        // disabled. More than one distinct note shows that the countdown updates.
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            card("Daily ration").run { claim.isEnabled.also { if (!it) notes += note.text.toString() } }
        }
        assertTrue(notes.toString(), notes.size > 1 && notes.all { it.startsWith(s(R.string.arx_kits_next, "0:0")) })
    }

    @Test
    fun iconsFromGameJarElseAddress() {
        signIn()
        // Writes a game jar holding only the bread texture. Bread is then taken from the jar and
        // cached, the sword still gets an icon, and the torch stays without a drawable.
        ZipOutputStream(ArxEngine.gameJar().apply { parentFile!!.mkdirs() }.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/minecraft/textures/item/bread.png"))
            ImageIO.write(BufferedImage(16, 32, BufferedImage.TYPE_INT_ARGB), "png", it)
        }
        open()
        fun icon(id: String) = ArrayList<View>().also {
            // Icons are found by their content description, which is the item id.
            a.window.decorView.findViewsWithText(it, id, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }.single() as ImageView
        until { icon("minecraft:bread").drawable != null && icon("minecraft:stone_sword").drawable != null }
        assertTrue(File(a.cacheDir, "icons/bread.png").isFile)
        assertNull(icon("minecraft:torch").drawable)
    }

    @Test
    fun networkFailureOfflineAndEmpty() {
        signIn()
        open()
        // With the site stopped, the offline failure takes longer to appear, hence the 12 second
        // waits.
        site.stop()
        claim("Daily ration")
        assertEquals(s(R.string.arx_hub_failed, "offline"), said(12_000))
        until(12_000) { s(R.string.arx_hub_offline) in texts(a) }
        // Moving the old list under another key leaves an empty kits array in valid JSON. Tapping
        // the empty view reloads and shows only the header, balance and empty notice.
        restartSite(data("\"kits\": [" to "\"kits\": [], \"old\": ["))
        signIn()
        a.findViewById<View>(R.id.empty).performClick()
        until { texts(a) == listOf(s(R.string.arx_kits_title), s(R.string.arx_home_coins, "1,500"), s(R.string.arx_kits_empty)) }
    }
}

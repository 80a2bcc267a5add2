/*
 * Unit tests of the rules behind the screens: options text rewriting, heap size and backend
 * choice, the crash guard's stored state, download progress, parsing of status and hub replies,
 * icon lookup in the game jar, paths, balance and version comparison. Most cases pass one literal
 * input and compare the whole result. Timestamps in the JSON fixtures use at, so they equal t.
 */
package place.arx.craft

import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Instant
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
import place.arx.craft.ArxCrashGuard.State
import place.arx.craft.ArxHub.Buy
import place.arx.craft.ArxHub.Claim
import place.arx.craft.ArxHub.Spin

class RulesTest : ArxTest() {
    private val at = "2030-01-01T00:00:00Z"
    private val t = Instant.parse(at)

    @Test
    fun options() {
        // Lines keep their order, and lang:de_de stays despite the uk locale. Only the first ao
        // line is rewritten to false, the blank line goes, and the remaining phone defaults are
        // appended.
        val phone = ArxOptions.phoneDefaults(8000)
        val text = "lang:de_de\n\nonboardAccessibility:true\nao:true\nao:true\n"
        val tuned = ArxOptions.apply(text, Locale("uk"), tuneForPhone = true, totalMb = 8000)
        val rest = phone.filterKeys { it != "ao" }.map { (k, v) -> "$k:$v" }
        assertEquals((listOf("lang:de_de", "onboardAccessibility:false", "ao:false", "ao:true") + rest).joinToString("\n", postfix = "\n"), tuned)
        // Without tuning, a missing lang is appended from the locale. French gives en_us.
        assertEquals("a:1\nonboardAccessibility:false\nlang:uk_ua\n", ArxOptions.apply("a:1\n\n", Locale("uk", "UA")))
        assertEquals("en_us", ArxOptions.languageFor(Locale.FRENCH))
        // Render distance is 6 at 6656 MB and 8 at 8000 MB.
        assertEquals("6" to "8", ArxOptions.phoneDefaults(6656)["renderDistance"] to phone["renderDistance"])
        // At version 0, tuning is due even for a fancy preset. At version 1 it is due for a quoted
        // fast preset at the start of a line, but not for graphicsPreset appearing after x:.
        assertTrue(ArxOptions.shouldTune("graphicsPreset:fancy", 0))
        assertFalse(ArxOptions.shouldTune("graphicsPreset:\"fast\"", ArxOptions.TUNE_VERSION))
        assertTrue(ArxOptions.shouldTune("ao:false\ngraphicsPreset:\"fast\"", 1))
        assertFalse(ArxOptions.shouldTune("graphicsPreset:fancy\nx:graphicsPreset:fast", 1))
    }

    @Test
    fun memoryAndGraphics() {
        // Heap steps by total memory: 3584 gives 1024, 4608 gives 1280, 6656 gives 1536, 8704
        // gives 2048 and 8705 gives 3072. With 6000 MB, a second argument of 1, 9 or -1 gives
        // 1280, 1024 or 1536.
        assertEquals(listOf(1024, 1280, 1536, 2048, 3072), listOf(3584, 4608, 6656, 8704, 8705).map { ArxMemory.heapMb(it, 0) })
        assertEquals(listOf(1280, 1024, 1536), listOf(1, 9, -1).map { ArxMemory.heapMb(6000, it) })
        // An explicit opengl or vulkan is kept whatever the hardware. Auto with hardware becomes
        // default, safe turns that into opengl, and choose(null) gives opengl.
        val backends = listOf(
            ArxGraphics.resolve("opengl", true), ArxGraphics.resolve("vulkan", false),
            ArxGraphics.resolve("auto", true), ArxGraphics.resolve("auto", true, safe = true), ArxGraphics.choose(null),
        ).map { it.backend }
        assertEquals(listOf("opengl", "vulkan", "default", "opengl", "opengl"), backends)
    }

    @Test
    fun crashGuard() {
        // The folder a does not exist yet. A second guard on the same file later reads what this
        // guard wrote.
        val file = File(Files.createTempDirectory("guard").toFile(), "a/guard.txt")
        val guard = ArxCrashGuard(file)
        assertEquals(State(), guard.settle(null))
        // The trace: a settled launch gives 1 crash with vulkan set. The next unsettled launch
        // makes 2, and a third with exit 1 makes 3 and sets the fourth field. A launch without
        // Vulkan, settled 300,000 later, drops the count to 0. Exit 2 then makes it 1, and reset
        // restores the defaults.
        guard.launching(true, 1_000_000)
        assertEquals(State(false, true, 1, false, 1_000_000), guard.settle(1_200_000))
        guard.launching(true, 2_000_000)
        assertEquals(2, guard.settle(null).crashes)
        guard.launching(true, 3_000_000)
        guard.exited(1)
        assertEquals(State(false, true, 3, true, 3_000_000), ArxCrashGuard(file).read())
        guard.launching(false, 4_000_000)
        assertEquals(State(false, false, 0, true, 4_000_000), guard.settle(4_300_000))
        guard.exited(2)
        assertEquals(1, guard.read().crashes)
        guard.reset()
        assertEquals(State(), guard.read())
    }

    @Test
    fun progressAndStatus() {
        val p = ArxProgress()
        // A zero total gives no percent. Counts above a total are capped: a counts 4 of 4 and b 3
        // of 6, so 7 of 10 gives 70.
        p.total("a", 0)
        assertNull(p.percent())
        p.total("a", 4); p.total("b", 6)
        repeat(9) { p.count("a") }; repeat(3) { p.count("b") }
        assertEquals(70, p.percent())
        val servers = """{"servers":[{"slug":"survival","online":true,"playersOnline":3,"playersMax":50},{"slug":"lobby","online":false,"playersOnline":9}]}"""
        // An offline server reports 0 players even when playersOnline is set, and a missing
        // playersMax reads 0. An unknown slug or a missing list gives null. balance needs ok true
        // and a balance field.
        assertEquals(ArxStatus.Server(true, 3, 50), ArxStatus.parse(servers, "survival"))
        assertEquals(ArxStatus.Server(false, 0, 0), ArxStatus.parse(servers, "lobby"))
        assertNull(ArxStatus.parse(servers, "creative"))
        assertNull(ArxStatus.parse("{}", "survival"))
        assertEquals(1500L, ArxStatus.balance("""{"ok":true,"balance":1500}"""))
        assertNull(ArxStatus.balance("""{"ok":false,"balance":1500}"""))
        assertNull(ArxStatus.balance("""{"ok":true}"""))
    }

    @Test
    fun hubMenuAndKits() {
        val kit = JsonParser.parseString(
            """{"id":"k","title":{"de":"Satz"},"subtitle":{"ru":"R","en":"E"},"iconUrl":"http://x/k.png",
            "items":[{"itemId":"minecraft:bread"},{"itemId":"a","count":3,"iconUrl":"https://x/a.png"}],"availableAt":"$at"}"""
        ).asJsonObject
        val items = listOf(ArxHub.KitItem("minecraft:bread", 1, null), ArxHub.KitItem("a", 3, "https://x/a.png"))
        // For uk the title takes its only entry, de, and the subtitle prefers en over ru. A
        // missing count becomes 1 and availableAt parses to t. Without a title, the id is used.
        assertEquals(ArxHub.Kit("k", "free", "", "Satz", "E", null, items, 0, null, "available", t), ArxHub.parseKit(kit, "uk"))
        assertEquals("k" to "R", ArxHub.parseKit(JsonParser.parseString("""{"id":"k","subtitle":{"ru":"R","en":"E"}}""").asJsonObject, "ru").let { it.title to it.subtitle })
        val menu = ArxHub.parseMenu(
            """{"ok":true,"wheel":{"prizes":[{"coins":5,"color":"#ff8a1f"}],"canSpin":true,"nextSpinAt":"soon"},
            "kits":[{"id":"k"},{"id":"bad","items":[7]}]}"""
        )!!
        // The kit whose items hold a non-object is dropped, the color becomes an opaque ARGB int,
        // and the unparseable nextSpinAt gives null.
        assertEquals(ArxHub.Menu(0, ArxHub.Wheel(listOf(ArxHub.Prize(5, 0xFFFF8A1F.toInt())), 0, true, null)), menu.copy(kits = emptyList()))
        assertEquals(listOf("k"), menu.kits.map { it.id })
        // One reply lacks canSpin and the other lacks ok; both parse to null.
        assertNull(ArxHub.parseMenu("""{"ok":true,"wheel":{"prizes":[]}}"""))
        assertNull(ArxHub.parseMenu("""{"wheel":{"prizes":[],"canSpin":true}}"""))
        // A short hex color and a missing one both give the same fallback color. siteLocale keeps
        // uk and gives en for French.
        assertEquals(listOf(0xFF6B7280.toInt(), 0xFF6B7280.toInt()), listOf("#fff", null).map { ArxHub.color(it) })
        assertEquals(listOf("uk", "en"), listOf(Locale("uk", "UA"), Locale.FRENCH).map { ArxHub.siteLocale(it) })
    }

    @Test
    fun hubShop() {
        val shop = ArxHub.parseShop(
            """{"ok":true,"balance":9,"items":[{"id":"a","iconStableUrl":"/i/a.png","iconUrl":"https://x/b.png","maxQuantity":0},
            {"id":"b","name":"B","iconUrl":"//x/b.png"},{"id":"c","iconUrl":"http://x/c.png"},{"id":"d","iconUrl":"https://x/d.png","quantity":64}]}""",
            "https://s"
        )!!
        // iconStableUrl is resolved against the base and wins over iconUrl, and the name falls
        // back to the id. Protocol-relative and http icons become null, while https is kept.
        assertEquals(ArxHub.Item("a", "a", "", "", "", 0, 1, 1, "https://s/i/a.png"), shop.items[0])
        assertEquals(listOf("B" to null, "c" to null, "d" to "https://x/d.png"), shop.items.drop(1).map { it.name to it.iconUrl })
        assertEquals(9L to 64, shop.balance to shop.items[3].quantity)
        // One item without an id, or a reply without ok, makes the whole shop null.
        assertNull(ArxHub.parseShop("""{"ok":true,"items":[{"id":"a"},{"name":"no id"}]}"""))
        assertNull(ArxHub.parseShop("""{"items":[]}"""))
    }

    @Test
    fun hubReplies() {
        // Non-JSON or ok-less bodies give Failed with the HTTP status, known error keys give their
        // typed results, and other error texts pass through. For claims, ok true wins over an
        // error field.
        assertEquals(Buy.Failed("http_503"), ArxHub.parseBuy(503, "<html>"))
        assertEquals(Buy.Done("pending", 40), ArxHub.parseBuy(200, """{"ok":true,"balance":40}"""))
        assertEquals(Buy.NotEnough(3, 50), ArxHub.parseBuy(400, """{"error":"not_enough_coins","balance":3,"price":50}"""))
        assertEquals(Buy.Failed("http_200"), ArxHub.parseBuy(200, "{}"))
        assertEquals(Buy.Failed("sold_out"), ArxHub.parseBuy(409, """{"error":"sold_out"}"""))
        assertEquals(Claim.Failed("http_502"), ArxHub.parseClaim(502, null))
        assertEquals(Claim.Done("delivered", 0, t), ArxHub.parseClaim(200, """{"ok":true,"error":"x","availableAt":"$at"}"""))
        assertEquals(Claim.Refused("cooldown", t), ArxHub.parseClaim(403, """{"error":"cooldown","availableAt":"$at"}"""))
        assertEquals(Claim.Failed("busy"), ArxHub.parseClaim(429, """{"error":"busy"}"""))
        assertEquals(Claim.Failed("http_404"), ArxHub.parseClaim(404, "{}"))
        assertEquals(Spin.Failed("http_500"), ArxHub.parseSpin(500, ""))
        assertEquals(Spin.Won(2, 50, 0, t), ArxHub.parseSpin(200, """{"ok":true,"prizeIndex":2,"reward":50,"nextSpinAt":"$at"}"""))
        assertEquals(Spin.TooSoon(t), ArxHub.parseSpin(409, """{"error":"cooldown","nextSpinAt":"$at"}"""))
        assertEquals(Spin.Failed("locked"), ArxHub.parseSpin(409, """{"error":"locked"}"""))
    }

    @Test
    fun icons() {
        // Candidates run item, block, then block with the side, top and front suffixes. Another
        // namespace or an uppercase letter gives none.
        assertEquals(
            listOf("item/oak_log", "block/oak_log", "block/oak_log_side", "block/oak_log_top", "block/oak_log_front")
                .map { "assets/minecraft/textures/$it.png" },
            ArxIcons.candidates("minecraft:oak_log")
        )
        assertEquals(emptyList<String>(), ArxIcons.candidates("mod:oak_log") + ArxIcons.candidates("minecraft:Oak_log"))
        engine()
        assertNull(ArxIcons.forItem(app, "minecraft:stone"))
        // A 16×32 texture, red above and blue below, is stored only as stone_side: stone finds it
        // through that fallback, while dirt finds nothing. The 64×64 result is red on its bottom
        // row, so it comes from the top square. After the jar is deleted, the same cached file is
        // returned.
        val tall = BufferedImage(16, 32, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 16) for (y in 0 until 32) tall.setRGB(x, y, if (y < 16) 0xFFFF0000.toInt() else 0xFF0000FF.toInt())
        val jar = ArxEngine.gameJar().apply { parentFile.mkdirs() }
        ZipOutputStream(jar.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/minecraft/textures/block/stone_side.png"))
            ImageIO.write(tall, "png", it)
        }
        assertNull(ArxIcons.forItem(app, "minecraft:dirt"))
        val icon = ArxIcons.forItem(app, "minecraft:stone")!!
        val png = ImageIO.read(icon)
        assertEquals(listOf(64, 64, 0xFFFF0000.toInt()), listOf(png.width, png.height, png.getRGB(32, 63)))
        jar.delete()
        assertEquals(icon, ArxIcons.forItem(app, "minecraft:stone"))
    }

    @Test
    fun pathsBalanceAndUpdate() {
        val base = File("b")
        // Balance is null before sign-in and 1500 after. Versions compare part by part as numbers,
        // so 0.2.10 is newer than 0.2.4, but 0.2 is not newer than 0.2.0.
        assertEquals(ArxPaths(File(base, "log"), File(base, "control"), File(base, "share"), File(base, ".minecraft")), ArxPaths.under(base))
        assertNull(runBlocking { ArxEngine.balance() })
        signIn()
        assertEquals(1500L, runBlocking { ArxEngine.balance() })
        assertTrue(ArxUpdate.newer("0.2.10", "0.2.4"))
        assertFalse(ArxUpdate.newer("0.2", "0.2.0"))
        assertFalse(ArxUpdate.newer("0.2.4", "0.2.5"))
    }
}

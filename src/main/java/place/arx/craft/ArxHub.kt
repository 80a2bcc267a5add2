/*
 * Talks to the hub site's launcher and shop API using the selected FCL account's access token, and
 * turns each JSON reply into a data class or a sealed outcome. Every public network call goes
 * through call, which attaches the bearer token and returns a status and body, or null when there
 * was no answer. Reads and most writes go through callRetrying, which retries a missing answer, a
 * 429 or a 5xx. The pure parse functions then map the status and body to Menu, Shop, Spin, Claim
 * or Buy. Link resolution and purchases skip the retry and are sent only once.
 */
package place.arx.craft

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renlalin.fcl.setting.Accounts
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Client for the hub's launcher endpoints, authenticated with the access token
 * of the account selected in FCL: balance, kits, the daily wheel and the shop.
 *
 * The network calls hop to Dispatchers.IO. The JSON parsing is plain Gson, kept
 * apart from the network so it is easy to test and to follow.
 */
object ArxHub {

    /**
     * Every endpoint path names this server, either as a query parameter or as a path segment.
     */
    const val SERVER = "survival"

    /**
     * The values are what the menu reply reported; nextSpinAt is null when the field is missing or
     * is not a parseable ISO-8601 instant.
     */
    data class Wheel(val prizes: List<Prize>, val cooldownSec: Long, val canSpin: Boolean, val nextSpinAt: Instant?)
    /**
     * color is already packed ARGB, produced by color().
     */
    data class Prize(val coins: Int, val color: Int)
    /**
     * kits stays empty when the reply has no kits array or when none of its entries could be read.
     */
    data class Menu(val balance: Long, val wheel: Wheel, val kits: List<Kit> = emptyList())

    /**
     * count defaults to 1 when absent, and iconUrl keeps only https URLs.
     */
    data class KitItem(val itemId: String, val count: Int, val iconUrl: String?)

    /** A kit from the menu; [items] carries what it grants. */
    data class Kit(
        val id: String,
        val kind: String,
        val revision: String,
        val title: String,
        val subtitle: String,
        val iconUrl: String?,
        val items: List<KitItem>,
        val price: Long,
        val cooldownSec: Long?,
        val state: String,
        val availableAt: Instant?,
    )

    /** Outcome of claiming a kit. */
    sealed interface Claim {
        /**
         * balance falls back to 0 when the reply omits it, and delivery falls back to "delivered".
         */
        data class Done(val delivery: String, val balance: Long, val availableAt: Instant?) : Claim
        /**
         * Produced only for a 4xx other than 429 whose body names an error.
         */
        data class Refused(val error: String, val availableAt: Instant?) : Claim
        /**
         * error is the server's error string, or "http_<status>", or "offline" when claim got no
         * answer at all.
         */
        data class Failed(val error: String) : Claim
    }

    /**
     * Outcome of a wheel spin: parseSpin yields all three, and spin adds Failed("offline") when no
     * reply came back.
     */
    sealed interface Spin {
        data class Won(val prizeIndex: Int, val reward: Int, val balance: Long, val nextSpinAt: Instant?) : Spin
        data class TooSoon(val nextSpinAt: Instant?) : Spin
        /**
         * error is the body's error string, or "http_<status>" when there is none.
         */
        data class Failed(val error: String) : Spin
    }

    // The JSON reading is pure: it takes the raw strings the wire returned, so it
    // is easy to test without touching the network.
    private fun str(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeUnless { it.isJsonNull }?.asString

    /**
     * Absent and JSON-null keys give null, but a value Gson cannot read as a number throws.
     */
    private fun long(obj: JsonObject, key: String): Long? =
        obj.get(key)?.takeUnless { it.isJsonNull }?.asLong

    /**
     * Text that Instant.parse rejects becomes null instead of failing the surrounding parse.
     */
    private fun instant(text: String?): Instant? =
        text?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /** "#ff8a1f" → argb. Anything we cannot read becomes gray, never a crash. */
    fun color(hex: String?): Int = runCatching {
        // A null hex throws here through !!, and runCatching turns that into the gray default.
        val clean = hex!!.removePrefix("#")
        // Only six digits pass: "#ff8a1f" becomes 0xFF8A1F or'd with alpha 0xFF000000, giving
        // 0xFFFF8A1F, while "#fff" fails the check and falls back to gray.
        require(clean.length == 6)
        (0xFF shl 24) or clean.toInt(16)
    }.getOrDefault(0xFF6B7280.toInt())

    /** Only https URLs are kept. */
    private fun https(url: String?): String? = url?.takeIf { it.startsWith("https://") }

    /**
     * Resolve a localized word from a `{ "en": ..., "de": ..., ... }` map.
     *
     * Picks [language], falling back to English, then to anything present,
     * else an empty string.
     */
    private fun words(o: JsonObject?, language: String): String {
        // A missing or non-object title or subtitle arrives here as null.
        if (o == null) return ""
        // The fallback to any entry takes the first entry in the object's own order; a non-null,
        // non-string value there throws, and parseMenu then drops the kit.
        return str(o, language)
            ?: str(o, "en")
            ?: o.entrySet().firstOrNull()?.value?.takeUnless { it.isJsonNull }?.asString
            ?: ""
    }

    /** Read one kit; an empty title falls back to the id. */
    fun parseKit(o: JsonObject, language: String): Kit = Kit(
        id = o["id"].asString,
        kind = str(o, "kind") ?: "free",
        revision = str(o, "revision") ?: "",
        title = words(o["title"]?.takeIf { it.isJsonObject }?.asJsonObject, language).ifEmpty { o["id"].asString },
        subtitle = words(o["subtitle"]?.takeIf { it.isJsonObject }?.asJsonObject, language),
        iconUrl = https(str(o, "iconUrl")),
        items = o.getAsJsonArray("items")?.map {
            // A non-object entry, or a missing itemId, throws, and the whole kit is dropped by
            // parseMenu's per-kit runCatching.
            val i = it.asJsonObject
            // A missing count means 1.
            KitItem(i["itemId"].asString, i["count"]?.asInt ?: 1, https(str(i, "iconUrl")))
        } ?: emptyList(),
        price = long(o, "price") ?: 0,
        cooldownSec = long(o, "cooldownSec"),
        state = str(o, "state") ?: "available",
        availableAt = instant(str(o, "availableAt")),
    )

    /**
     * Parse the menu response. [json] is the raw body; null means it is not a
     * readable menu with ok=true.
     */
    fun parseMenu(json: String, language: String = "en"): Menu? = runCatching {
        // Any exception from here to the end, including a body that is not an object, becomes a
        // null menu.
        val obj = JsonParser.parseString(json).asJsonObject
        // A missing ok, or ok=false, fails require, so the whole reply is treated as unreadable.
        require(obj["ok"]?.asBoolean == true)

        // Unlike kits, the wheel and its prizes are mandatory, so their absence nulls the whole
        // menu.
        val wheel = obj.getAsJsonObject("wheel")
        val prizes = wheel.getAsJsonArray("prizes").map {
            val p = it.asJsonObject
            Prize(p["coins"].asInt, color(str(p, "color")))
        }
        // A kit that cannot be read is left out, not the whole menu.
        val kits = obj.getAsJsonArray("kits")?.mapNotNull {
            // parseKit throws on a missing id or on a bad item, and each such kit is skipped here
            // on its own.
            runCatching { parseKit(it.asJsonObject, language) }.getOrNull()
        } ?: emptyList()
        // The wheel's canSpin is required: its absence throws and nulls the menu, while a missing
        // balance or cooldownSec only defaults to 0.
        Menu(
            balance = long(obj, "balance") ?: 0,
            wheel = Wheel(
                prizes = prizes,
                cooldownSec = long(wheel, "cooldownSec") ?: 0,
                canSpin = wheel["canSpin"].asBoolean,
                nextSpinAt = instant(str(wheel, "nextSpinAt")),
            ),
            kits = kits,
        )
    }.getOrNull()

    /** A shop entry. */
    data class Item(
        val id: String,
        val name: String,
        val description: String,
        val category: String,
        val categoryLabel: String,
        val price: Long,
        val quantity: Int,
        val maxQuantity: Int,
        val iconUrl: String?,
    )

    /**
     * balance defaults to 0 when the reply omits it.
     */
    data class Shop(val balance: Long, val items: List<Item>)

    /** Outcome of a purchase. */
    sealed interface Buy {
        // status is the server's word for the order and falls back to "pending".
        data class Done(val status: String, val balance: Long) : Buy
        // Both numbers stay null when the error body omits them.
        data class NotEnough(val balance: Long?, val price: Long?) : Buy
        data class Failed(val error: String) : Buy
    }

    /**
     * Read the shop body. [site] supplies the host the relative icon paths join onto.
     */
    fun parseShop(json: String, site: String = "https://play.hub.example"): Shop? = runCatching {
        // Any failure while parsing, including one bad item, makes the whole shop null; there is
        // no per-item skip as in parseMenu.
        val obj = JsonParser.parseString(json).asJsonObject
        // As in parseMenu, the body must carry ok=true.
        require(obj["ok"]?.asBoolean == true)
        val items = obj.getAsJsonArray("items").map {
            val o = it.asJsonObject
            // iconStableUrl wins over iconUrl when both are present.
            val raw = str(o, "iconStableUrl") ?: str(o, "iconUrl")
            val icon = when {
                // A site-relative path is joined onto the host; anything else that
                // is not https is dropped.
                raw == null -> null
                // "/icons/a.png" becomes site + "/icons/a.png", while a protocol-relative
                // "//x/a.png" falls through to the next case and is dropped.
                raw.startsWith("/") && !raw.startsWith("//") -> site + raw
                !raw.startsWith("https://") -> null
                else -> raw
            }
            // A missing name shows the id instead.
            Item(
                id = o["id"].asString,
                name = str(o, "name") ?: o["id"].asString,
                description = str(o, "description") ?: "",
                category = str(o, "category") ?: "",
                categoryLabel = str(o, "categoryLabel") ?: "",
                price = long(o, "price") ?: 0,
                quantity = o["quantity"]?.asInt ?: 1,
                maxQuantity = (o["maxQuantity"]?.asInt ?: 1).coerceAtLeast(1),
                iconUrl = icon,
            )
        }
        // Items keep the order of the reply's array.
        Shop(balance = long(obj, "balance") ?: 0, items = items)
    }.getOrNull()

    /** Read a purchase body. The error `not_enough_coins` becomes [Buy.NotEnough]. */
    fun parseBuy(status: Int, json: String?): Buy {
        // An absent or non-object body makes the outcome depend on the status alone, for example
        // Failed("http_503").
        val obj = json?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?: return Buy.Failed("http_$status")
        // Success needs both a 200 and ok=true; a 200 without ok falls through to the error
        // branches.
        return if (status == 200 && obj["ok"]?.asBoolean == true) {
            Buy.Done(str(obj, "status") ?: "pending", long(obj, "balance") ?: 0)
        } else if (str(obj, "error") == "not_enough_coins") {
            // The not_enough_coins error is recognised at any status.
            Buy.NotEnough(long(obj, "balance"), long(obj, "price"))
        } else {
            Buy.Failed(str(obj, "error") ?: "http_$status")
        }
    }

    /** Read a claim body. */
    fun parseClaim(status: Int, json: String?): Claim {
        // As in parseBuy, an unreadable body becomes Failed carrying the HTTP status.
        val obj = json?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?: return Claim.Failed("http_$status")
        // The branches are tried in order, so a 200 with ok=true is Done even if the body also
        // carries an error.
        return when {
            status == 200 && obj["ok"]?.asBoolean == true -> Claim.Done(
                delivery = str(obj, "delivery") ?: "delivered",
                balance = long(obj, "balance") ?: 0,
                availableAt = instant(str(obj, "availableAt")),
            )
            // 429 is transient and retried by callRetrying, so it is not a refusal.
            // Only another 4xx carrying an error becomes a Refused.
            status in 400..499 && str(obj, "error") != null && status != 429 -> Claim.Refused(
                error = str(obj, "error")!!,
                availableAt = instant(str(obj, "availableAt")),
            )
            else -> Claim.Failed(str(obj, "error") ?: "http_$status")
        }
    }

    /** Read the spin endpoint's body. A 409 with `cooldown` is the cooldown answer, not a failure. */
    fun parseSpin(status: Int, json: String?): Spin {
        // An unreadable body again reduces to Failed("http_<status>").
        val obj = json?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?: return Spin.Failed("http_$status")
        return when {
            // prizeIndex and reward are required on success, and a missing one makes Gson throw
            // out of parseSpin.
            status == 200 && obj["ok"]?.asBoolean == true -> Spin.Won(
                prizeIndex = obj["prizeIndex"].asInt,
                reward = obj["reward"].asInt,
                balance = long(obj, "balance") ?: 0,
                nextSpinAt = instant(str(obj, "nextSpinAt")),
            )
            // A 409 with any other error, or with none, is a Failed rather than a cooldown.
            status == 409 && str(obj, "error") == "cooldown" ->
                Spin.TooSoon(instant(str(obj, "nextSpinAt")))
            else -> Spin.Failed(str(obj, "error") ?: "http_$status")
        }
    }

    /** The access token of the selected FCL account, or null when not signed in. */
    @Suppress("TooGenericExceptionCaught")
    private fun token(): String? = runCatching {
        // Any exception while picking or logging in the account counts as signed out.
        Accounts.getSelectedAccount()?.logIn()?.accessToken
    }.getOrNull()

    /** A real answer from the site: the status the caller branches on, plus whatever body came back. */
    internal data class Reply(val status: Int, val body: String?)

    // Raw call: null when signed out or on a network problem (no answer at all).
    // An error status still answers, so that body is returned alongside the status.
    @Suppress("TooGenericExceptionCaught")
    internal fun call(method: String, path: String, body: String? = null): Reply? {
        // Without a token nothing is sent, and callers see the same null as when the network
        // fails.
        val tok = token() ?: return null
        // path is appended verbatim, so it must start with "/" and carry its own query string.
        val con = (URL("https://play.hub.example$path").openConnection() as HttpURLConnection)
        return try {
            con.requestMethod = method
            // Times are in milliseconds: 10 s to connect and 15 s to read.
            con.connectTimeout = 10_000
            con.readTimeout = 15_000
            con.setRequestProperty("User-Agent", "ArxCraft-Android")
            con.setRequestProperty("Authorization", "Bearer $tok")
            if (body != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                // The body is written with the platform default charset before the response is
                // requested.
                con.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode is what sends the request and waits for the status.
            val code = con.responseCode
            // Error statuses return their body from errorStream, which can be null, and body is
            // then null.
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            Reply(code, stream?.bufferedReader()?.readText())
        } catch (_: Exception) {
            // Timeouts, DNS and I/O errors all land here, so they look the same to callRetrying.
            null // no answer at all
        } finally {
            // The connection is released on every path, the early exception included.
            con.disconnect()
        }
    }

    // A bounded retry: a real answer is returned at once, and the retry is spent
    // on a failure: no answer, a 429, or a 5xx. Up to three tries, waiting
    // 1.5 s × the attempt number after each failed one.
    internal suspend fun callRetrying(method: String, path: String, body: String?): Reply? {
        // Holds the latest reply so that the last failed answer, a 5xx Reply or null, is what
        // comes back after the third try.
        var out: Reply? = null
        repeat(3) { attempt ->
            out = call(method, path, body)
            val settled = out != null && out!!.status !in setOf(429, 500, 502, 503, 504)
            if (settled) return out
            // The wait follows every failed try, the third included, so three failures spend 1.5 +
            // 3 + 4.5 = 9 s waiting before returning.
            delay(1_500L * (attempt + 1))
        }
        return out
    }

    /**
     * The site's own two-letter locale for a device locale; anything but
     * de, ru, uk and es becomes English.
     */
    fun siteLocale(locale: Locale): String = when (locale.language) {
        "de", "ru", "uk", "es" -> locale.language
        else -> "en"
    }

    /**
     * Resolve [target] to the https URL to open on a real 200, else null.
     * Only a URL on the hub host is accepted.
     */
    suspend fun link(target: String, locale: String): String? = withContext(Dispatchers.IO) {
        // The key and locale travel as a JSON object built by Gson, which escapes any quotes in
        // target.
        val body = JsonObject().apply {
            addProperty("key", target)
            addProperty("locale", locale)
        }.toString()
        // Sent once, without callRetrying.
        val reply = call("POST", "/api/launcher/links", body) ?: return@withContext null
        // Any status but 200 means no link, with no retry.
        if (reply.status != 200) return@withContext null
        // A body that is missing, not an object, or lacks a string url yields null.
        val url = runCatching {
            JsonParser.parseString(reply.body ?: "").asJsonObject["url"].asString
        }.getOrNull() ?: return@withContext null
        // The prefix check includes the trailing slash, so a lookalike host such as one ending in
        // ".example.evil" fails it.
        url.takeIf { it.startsWith("https://play.hub.example/") }
    }

    /** Fetch the menu. Null means "offline or signed out" — the UI shows its fallback. */
    suspend fun menu(language: String = siteLocale(Locale.getDefault())): Menu? = withContext(Dispatchers.IO) {
        // language goes into the query unencoded; siteLocale's two-letter codes need no escaping.
        val reply = callRetrying("GET", "/api/launcher/menu?server=$SERVER&locale=$language", null)
            ?: return@withContext null
        // A non-200 answer that is still present after the retries, such as a 401 or 404, also
        // shows as null.
        if (reply.status != 200) return@withContext null
        // An empty reply body also yields null, as does a body that parseMenu rejects.
        parseMenu(reply.body ?: return@withContext null, language)
    }

    /** Spin the daily wheel, retrying a transient failure up to 3 tries. */
    suspend fun spin(): Spin = withContext(Dispatchers.IO) {
        // The spin POST carries an empty JSON object as its body.
        val reply = callRetrying("POST", "/api/launcher/wheel/spin?server=$SERVER", "{}")
        // Null from callRetrying means no answer after three tries, or no token.
        reply?.let { parseSpin(it.status, it.body) } ?: Spin.Failed("offline")
    }

    /**
     * Claim a kit, retrying a transient failure.
     *
     * [kit] carries the server `id` and the `revision` it was fetched at.
     */
    suspend fun claim(kit: Kit): Claim = withContext(Dispatchers.IO) {
        // The revision is sent with the id so the server can judge the request against the kit as
        // it was fetched.
        val body = JsonObject().apply {
            addProperty("id", kit.id)
            addProperty("revision", kit.revision)
        }.toString()
        // The claim is retried just like a read, so a 5xx can lead to the same claim being sent
        // again.
        val reply = callRetrying("POST", "/api/launcher/kits/claim?server=$SERVER", body)
            ?: return@withContext Claim.Failed("offline")
        // Whatever status arrived, including a 5xx left after the last retry, goes to parseClaim
        // to be classified.
        parseClaim(reply.status, reply.body)
    }

    /** The shop catalog for [locale]. */
    suspend fun shop(locale: String): Shop? = withContext(Dispatchers.IO) {
        // stable=1 is sent alongside the locale; parseShop prefers the iconStableUrl field.
        val reply = callRetrying("GET", "/api/shop/$SERVER?locale=$locale&stable=1", null)
            ?: return@withContext null
        if (reply.status != 200) return@withContext null
        // parseShop is called with its default site, so relative icons join the same host that
        // call uses.
        parseShop(reply.body ?: return@withContext null)
    }

    /** Buy [quantity] of one item. Sent once, without a retry. */
    suspend fun buy(itemId: String, quantity: Int): Buy = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("itemId", itemId)
            // Zero or negative quantities are sent as 1.
            addProperty("quantity", quantity.coerceAtLeast(1))
        }.toString()
        // A dropped connection here gives Failed("offline") without a second attempt.
        val reply = call("POST", "/api/shop/$SERVER/purchase", body) ?: return@withContext Buy.Failed("offline")
        parseBuy(reply.status, reply.body)
    }
}

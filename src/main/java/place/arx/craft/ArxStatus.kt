/*
 * Reads JSON status responses with Gson; runCatching turns any parse error or unexpected shape
 * into null.
 */
package place.arx.craft

import com.google.gson.JsonParser

// Reads the status of the server with the given slug from the "servers" array.
object ArxStatus {

    data class Server(val online: Boolean, val players: Int, val max: Int)

    /**
     * Null when the servers array is missing, no entry has this slug, or an entry is not an
     * object. A server whose online field is not true reports 0 of 0 players.
     */
    fun parse(json: String, slug: String): Server? = runCatching {
        JsonParser.parseString(json).asJsonObject
            .getAsJsonArray("servers")!!
            .map { it.asJsonObject }
            .find { it["slug"]?.asString == slug }
            ?.let { obj ->
                if (obj["online"]?.asBoolean != true) Server(false, 0, 0)
                else Server(true, obj["playersOnline"]?.asInt ?: 0, obj["playersMax"]?.asInt ?: 0)
            }
    }.getOrNull()

    // The balance from a status response; null unless "ok" is true, and null
    // on any malformed response.
    fun balance(json: String): Long? = runCatching {
        val obj = JsonParser.parseString(json).asJsonObject
        // If ok is true but balance is absent, asLong throws and the result is also null.
        if (obj["ok"]?.asBoolean != true) null else obj["balance"].asLong
    }.getOrNull()
}

/*
 * Asks the hub for a link to a target in a given locale and returns the url field of a 200 JSON
 * reply, or null otherwise.
 */
package place.arx.craft

import com.google.gson.JsonParser

internal suspend fun linkFromHub(target: String, locale: String): String? {
    val safeTarget = target.replace("\\", "\\\\").replace("\"", "\\\"")
    val safeLocale = locale.replace("\\", "\\\\").replace("\"", "\\\"")
    val body = """{"server":"${ArxHub.SERVER}","target":"$safeTarget","locale":"$safeLocale"}"""
    val resp = ArxHub.call("POST", "/api/launcher/link", body)
    if (resp == null || resp.status != 200) return null
    val raw = resp.body ?: return null
    // A body that is not a JSON object, or one without a url field, throws inside runCatching and
    // yields null.
    val url = runCatching {
        JsonParser.parseString(raw).asJsonObject.get("url").asString
    }.getOrNull()
    // only secure links are handed out
    return url?.takeIf { it.startsWith("https://") }
}

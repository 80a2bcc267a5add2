/*
 * Fetches the survival menu and parses it for the given language; no reply, a non-200 status or an
 * empty body yields null.
 */
package place.arx.craft

internal suspend fun menuFromHub(language: String): ArxHub.Menu? {
    val resp = ArxHub.call("GET", "/api/launcher/menu?server=${ArxHub.SERVER}")
    if (resp == null || resp.status != 200) return null
    val raw = resp.body ?: return null
    return ArxHub.parseMenu(raw, language)
}

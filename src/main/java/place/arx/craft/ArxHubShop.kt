/*
 * Fetches the survival shop for a locale, URL-encoded into the query, and returns null unless the
 * hub answers 200 with a body.
 */
package place.arx.craft

import java.net.URLEncoder

internal suspend fun shopFromHub(locale: String): ArxHub.Shop? {
    val resp = ArxHub.call("GET", "/api/launcher/shop?server=${ArxHub.SERVER}&locale=${URLEncoder.encode(locale, "UTF-8")}")
    if (resp == null || resp.status != 200) return null
    val raw = resp.body ?: return null
    return ArxHub.parseShop(raw)
}

/*
 * Posts a buy request for an item and quantity to the hub, with a fresh nonce, and maps the reply
 * to an ArxHub.Buy.
 */
package place.arx.craft

import java.util.UUID

internal suspend fun buyFromHub(itemId: String, quantity: Int): ArxHub.Buy {
    val nonce = UUID.randomUUID().toString()
    // escape the item id so it cannot break out of the JSON string
    val safeItem = itemId.replace("\\", "\\\\").replace("\"", "\\\"")
    val body = """{"server":"${ArxHub.SERVER}","itemId":"$safeItem","quantity":$quantity,"nonce":"$nonce"}"""
    // Getting no reply at all becomes Failed("network"); any reply, whatever its status, goes to
    // parseBuy.
    val resp = ArxHub.callRetrying("POST", "/api/launcher/shop/buy", body)
        ?: return ArxHub.Buy.Failed("network")
    return ArxHub.parseBuy(resp.status, resp.body)
}

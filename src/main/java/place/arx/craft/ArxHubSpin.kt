/*
 * Posts a wheel spin with a fresh nonce and maps the reply to an ArxHub.Spin, using
 * Failed("network") when no reply arrives.
 */
package place.arx.craft

import java.util.UUID

internal suspend fun spinFromHub(): ArxHub.Spin {
    val nonce = UUID.randomUUID().toString()
    val body = """{"server":"${ArxHub.SERVER}","nonce":"$nonce"}"""
    val resp = ArxHub.callRetrying("POST", "/api/launcher/wheel", body)
        ?: return ArxHub.Spin.Failed("network")
    return ArxHub.parseSpin(resp.status, resp.body)
}

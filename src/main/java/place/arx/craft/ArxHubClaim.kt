/*
 * Posts a kit claim to the hub, naming the kit id and revision with a fresh nonce, and maps the
 * reply to an ArxHub.Claim.
 */
package place.arx.craft

import java.util.UUID

internal suspend fun claimFromHub(kit: ArxHub.Kit): ArxHub.Claim {
    val nonce = UUID.randomUUID().toString()
    // strip characters that would break the JSON string
    val safeId = kit.id.replace("\\", "").replace("\"", "")
    val safeRev = kit.revision.replace("\"", "")
    val body = """{"server":"${ArxHub.SERVER}","kitId":"$safeId","revision":"$safeRev","nonce":"$nonce"}"""
    // Getting no reply at all becomes Failed("network"); every status code is left to parseClaim.
    val resp = ArxHub.callRetrying("POST", "/api/launcher/kits/claim", body)
        ?: return ArxHub.Claim.Failed("network")
    return ArxHub.parseClaim(resp.status, resp.body)
}

/*
 * Holds the fixed constants the launcher reads for its site, profile, server, auth endpoint, game
 * instance and the modpack shipped in assets.
 */
package place.arx.craft

/**
 * Arx Craft launcher configuration.
 */
object ArxConfig {
    const val SITE = "https://play.game.example"

    const val PROFILE_NAME = "ArxCraft"
    const val SERVER = "mc.game.example:25565"
    const val AUTH_URL = "https://mc-auth.game.example"

    const val INSTANCE = "Vanilla Classic"
    const val DISPLAY_NAME = "Classic Minecraft"

    /** Modpack bundled in the app's assets. */
    const val PACK_ASSET = "arxcraft/vanilla-classic.mrpack"
}

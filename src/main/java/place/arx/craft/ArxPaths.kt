/*
 * Groups the four directories the app uses beneath one base directory, named by under().
 */
package place.arx.craft

import java.io.File

// The on-disk layout of the app's game directory.
data class ArxPaths(
    val log: File,
    val control: File,
    val share: File,
    val minecraft: File,
) {
    companion object {
        /**
         * Lets Java callers write ArxPaths.under(base) without going through Companion.
         */
        @JvmStatic
        fun under(base: File) = ArxPaths(
            log = File(base, "log"),
            control = File(base, "control"),
            share = File(base, "share"),
            minecraft = File(base, ".minecraft"),
        )
    }
}

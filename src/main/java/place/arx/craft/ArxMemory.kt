/*
 * Chooses the game's heap size from device RAM and lowers it after crashes.
 */
package place.arx.craft

/** Heap size and JVM flags for the game. */
object ArxMemory {

    /** Heap sizes in MB, smallest first. */
    val STEPS = listOf(1024, 1280, 1536, 2048, 3072)

    /** Garbage collector flags passed to the game's JVM. */
    const val JAVA_ARGS = "-XX:+UseG1GC -XX:MaxGCPauseMillis=50 -XX:G1ReservePercent=20 -XX:+UseStringDeduplication"

    /** Picks a step from the device's total RAM, one step lower per recorded crash. */
    fun heapMb(totalMb: Int, crashes: Int): Int {
        // Example: 6000 MB falls in the third band, index 2.
        val index = when {
            totalMb <= 3584 -> 0
            totalMb <= 4608 -> 1
            totalMb <= 6656 -> 2
            totalMb <= 8704 -> 3
            else -> 4
        }
        // With 6000 MB and one crash the result is 1280; five crashes clamp to 1024, and a
        // negative count counts as zero.
        return STEPS[(index - crashes.coerceAtLeast(0)).coerceAtLeast(0)]
    }
}

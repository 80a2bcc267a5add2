/*
 * All reads and writes hold this object's lock, so several threads can report progress at once.
 */
package place.arx.craft

// Tracks progress across stages. Each stage declares its own total (total()),
// then counts finished items (count()); percent() is the overall figure,
// weighted by those totals.
class ArxProgress {
    private val totals = HashMap<String, Int>()
    private val counts = HashMap<String, Int>()

    @Synchronized
    fun total(stage: String, total: Int) {
        // A total of zero or less is ignored, so such a stage adds no weight to percent().
        if (total > 0) totals[stage] = total
    }

    @Synchronized
    fun count(stage: String) {
        counts[stage] = (counts[stage] ?: 0) + 1
    }

    // Null while no stage has declared a total yet.
    fun percent(): Int? = synchronized(this) {
        val totalWeight = totals.values.sum()
        if (totalWeight == 0) return null
        // Each count is capped at its stage's total: with totals 4 and 6 and counts 9 and 3, done
        // is 7 of 10, giving 70.
        val done = totals.keys.sumOf { stage -> minOf(counts[stage] ?: 0, totals.getValue(stage)) }
        (done * 100 / totalWeight).coerceIn(0, 100)
    }
}

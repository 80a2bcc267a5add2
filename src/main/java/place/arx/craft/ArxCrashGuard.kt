/*
 * Persists a small crash-tracking state in a key=value file, so it survives the process being
 * killed. launching arms a pending mark before each game start. exited or settle then consume it
 * through ended, which either zeroes the crash count or adds one. Every call re-reads the file
 * rather than holding state in memory. settle does nothing unless a mark is pending, so launching
 * must come first.
 */
package place.arx.craft

import java.io.File

/**
 * Remembers whether the last game launch ended in a crash.
 *
 * The [launching] mark is written just before a launch and settled by
 * [exited] when the game ends, or by [settle] when the process died before
 * that could happen. Repeated crashes are counted, and a crashed Vulkan
 * session that was not killed at launch earns the safe-graphics fallback.
 *
 * Plain key=value text written atomically via a sibling temp file + rename.
 * Every operation swallows its own errors.
 */
class ArxCrashGuard(private val file: File) {

    /**
     * These defaults are also what read returns for a missing or unreadable file, meaning no
     * launch is pending.
     */
    data class State(
        val pending: Boolean = false,
        val vulkan: Boolean = false,
        val crashes: Int = 0,
        val safeGraphics: Boolean = false,
        val startedAt: Long = 0L,
    )

    fun read(): State = try {
        /**
         * Lines without '=' are skipped, and a repeated key keeps its last value because associate
         * overwrites earlier pairs; numbers that fail to parse fall back to 0.
         */
        val map = file.readLines()
            .filter { line -> '=' in line }
            .associate { line -> line.substringBefore('=') to line.substringAfter('=') }
        State(
            pending = map["pending"] == "true",
            vulkan = map["vulkan"] == "true",
            crashes = map["crashes"]?.toIntOrNull() ?: 0,
            safeGraphics = map["safeGraphics"] == "true",
            startedAt = map["startedAt"]?.toLongOrNull() ?: 0L,
        )
    } catch (_: Throwable) {
        State()
    }

    private fun write(state: State) {
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeText(
                "pending=${state.pending}\n" +
                    "vulkan=${state.vulkan}\n" +
                    "crashes=${state.crashes}\n" +
                    "safeGraphics=${state.safeGraphics}\n" +
                    "startedAt=${state.startedAt}\n"
            )
            tmp.renameTo(file)
        } catch (_: Throwable) {
        }
    }

    /**
     * Consume a pending mark.
     *
     * [lastAlive] is when the game was last known to be alive. A session
     * that died within [SHORT_SESSION_MS] of launch, or left no trace at all
     * (`null`), counts as killed at launch: the crash is counted, but it does
     * not earn the safe-graphics fallback. A longer session counts as a
     * clean end.
     */
    fun settle(lastAlive: Long? = null): State {
        val current = read()
        if (!current.pending) return current
        // Example: startedAt 1,000,000 and lastAlive 1,200,000 give 200,000 ms, under 300,000, so
        // the session counts as killed; lastAlive 1,400,000 gives 400,000 and a clean end that
        // zeroes crashes.
        val died = lastAlive == null ||
            lastAlive - current.startedAt < SHORT_SESSION_MS
        // exitCode is fixed at 0 so only the killed flag decides between a crash and a clean end.
        return ended(current, killed = died, exitCode = 0).also { write(it) }
    }

    /** Arm the mark for a launch. */
    fun launching(vulkan: Boolean, now: Long = System.currentTimeMillis()) {
        // copy keeps crashes and safeGraphics from earlier sessions, so the counter keeps growing
        // across repeated launches.
        write(read().copy(pending = true, vulkan = vulkan, startedAt = now))
    }

    /** Called when the game ended with [exitCode]; a non-zero code counts as a crash. */
    fun exited(exitCode: Int) {
        val current = read()
        // Unlike settle, this does not check pending, so a non-zero exit counts a crash even
        // without an armed mark.
        write(ended(current, killed = false, exitCode = exitCode))
    }

    /** Clear the mark, the counter and the safe-graphics fallback. */
    fun reset() {
        write(State())
    }

    companion object {
        /**
         * Five minutes in milliseconds.
         */
        const val SHORT_SESSION_MS = 300_000L

        /**
         * A clean end (not killed, exit code 0) clears the mark and the crash
         * count; anything else clears the mark and counts a crash.
         */
        fun ended(state: State, killed: Boolean, exitCode: Int): State =
            if (killed || exitCode != 0) {
                state.copy(
                    pending = false,
                    crashes = state.crashes + 1,
                    safeGraphics = state.safeGraphics || (!killed && state.vulkan),
                )
            } else {
                // A clean end keeps safeGraphics as it was, so only reset turns the fallback off.
                state.copy(pending = false, crashes = 0)
            }
    }
}

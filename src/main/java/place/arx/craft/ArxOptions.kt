/*
 * Edits the text of a key:value options file. apply() drops blank lines, always turns
 * onboardAccessibility off, adds a language from the locale only when none is set, and on request
 * overwrites keys with phoneDefaults(). shouldTune() uses the file text and the stored stamp to
 * decide whether that phone tuning should be asked for.
 */
package place.arx.craft

import java.util.Locale

object ArxOptions {

    // Stamp of the current phone-tune defaults; saves tuned at an older
    // stamp may be tuned again (see shouldTune).
    const val TUNE_VERSION = 2

    /**
     * Keys are Locale.language codes; languageFor falls back to en_us for any other language.
     */
    private val LANGUAGES = mapOf(
        "uk" to "uk_ua",
        "de" to "de_de",
        "es" to "es_es",
        "ru" to "ru_ru"
    )

    fun languageFor(locale: Locale): String = LANGUAGES[locale.language] ?: "en_us"

    // Option values written when tuning options.txt for a phone; the render
    // distance is lowered on devices with less memory.
    fun phoneDefaults(totalMb: Int): Map<String, String> = linkedMapOf(
        "graphicsPreset" to "\"custom\"",
        "ao" to "false",
        "cutoutLeaves" to "false",
        "improvedTransparency" to "false",
        "chunkSectionFadeInTime" to "0.0",
        "renderDistance" to if (totalMb <= 6656) "6" else "8",
        "simulationDistance" to "5",
        "maxFps" to "60",
        "enableVsync" to "true",
        "particles" to "2",
        "entityShadows" to "false",
        "renderClouds" to "\"false\"",
        "biomeBlendRadius" to "0",
        "mipmapLevels" to "0",
        "menuBackgroundBlurriness" to "0",
        "entityDistanceScaling" to "0.75",
        "weatherRadius" to "5",
        "vignette" to "false"
    )

    // Never-tuned saves are always tuned, saves at the current stamp never are.
    // A save with an older stamp is tuned again only while its graphicsPreset
    // is still "fast".
    fun shouldTune(text: String, tunedVersion: Int) = when {
        tunedVersion <= 0 -> true
        tunedVersion >= TUNE_VERSION -> false
        else -> text.lines().any {
            // Only the text before the first colon is the key, and quotes around the value are
            // stripped, so both fast and "fast" match.
            it.substringBefore(':') == "graphicsPreset" &&
                it.substringAfter(':').trim('"') == "fast"
        }
    }

    fun apply(text: String, locale: Locale, tuneForPhone: Boolean = false, totalMb: Int = 0): String {
        // Blank lines are dropped here, so the result has no empty lines and always ends with
        // exactly one newline.
        val lines = text.lines().filter { it.isNotEmpty() }.toMutableList()

        fun set(key: String, value: String, onlyIfMissing: Boolean = false) {
            // Only the first line with this exact key is changed, so a later duplicate keeps its
            // old value; a missing key is appended at the end.
            val index = lines.indexOfFirst { it.substringBefore(':') == key }
            when {
                index < 0 -> lines += "$key:$value"
                !onlyIfMissing -> lines[index] = "$key:$value"
            }
        }

        set("onboardAccessibility", "false")
        set("lang", languageFor(locale), onlyIfMissing = true)

        if (tuneForPhone) {
            // These run after lang and overwrite existing values; keys that are missing are
            // appended in the map's insertion order.
            phoneDefaults(totalMb).forEach { (key, value) -> set(key, value) }
        }

        return lines.joinToString("\n", postfix = "\n")
    }
}

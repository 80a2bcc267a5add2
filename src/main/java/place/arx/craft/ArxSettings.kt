/*
 * Exposes the app's stored settings as properties backed by private SharedPreferences named
 * arxcraft. Each setter commits with apply(), so the new value is readable at once while the disk
 * write happens in the background. Settings with no stored value read back as the defaults given
 * here.
 */
package place.arx.craft

import android.content.Context
import android.content.SharedPreferences

class ArxSettings(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("arxcraft", Context.MODE_PRIVATE)

    var graphics: String
        get() = prefs.getString("graphics", "auto") ?: "auto"
        set(value) = prefs.edit().putString("graphics", value).apply()

    var autoMemory: Boolean
        get() = prefs.getBoolean("autoMemory", true)
        set(value) = prefs.edit().putBoolean("autoMemory", value).apply()

    var memoryMb: Int
        get() = prefs.getInt("memoryMb", 2048)
        set(value) = prefs.edit().putInt("memoryMb", value).apply()

    // Which ArxOptions.TUNE_VERSION last tuned this save's options.txt.
    // A legacy "optionsTuned" boolean that is set reads back as stamp 1.
    var optionsTuneVersion: Int
        get() = prefs.getInt("optionsTuneVersion", if (prefs.getBoolean("optionsTuned", false)) 1 else 0)
        set(value) = prefs.edit().putInt("optionsTuneVersion", value).apply()
}

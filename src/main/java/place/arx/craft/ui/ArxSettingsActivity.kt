/*
 * Edits stored preferences through ArxSettings. Each control is first set from the stored value,
 * then given a listener that writes changes back, so the first setting never counts as a change.
 * The graphics choice is saved as "opengl", "vulkan" or "auto", and any change resets the engine's
 * crash guard. The memory switch and slider share showMemory for their enabled state and label.
 * Language uses AppCompat per-app locales, and signing out restarts the task at the login screen.
 */
package place.arx.craft.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.renlalin.fcl.R
import com.renlalin.fcl.databinding.ArxActivitySettingsBinding
import place.arx.craft.ArxEngine
import place.arx.craft.ArxSettings

/** The whole settings surface: graphics, memory, language, account, about. */
class ArxSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ArxActivitySettingsBinding

    /**
     * Maps radio ids to primary language tags. The empty tag stands for the system locale and is
     * matched both when reading and when applying.
     */
    private val languages = listOf(
        R.id.langSystem to "",
        R.id.langEn to "en",
        R.id.langUk to "uk",
        R.id.langDe to "de",
        R.id.langEs to "es",
        R.id.langRu to "ru",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_ArxCraft)
        super.onCreate(savedInstanceState)
        // Unlike the login screen, this screen just closes when the engine is not ready.
        if (!ArxEngine.ready) {
            finish()
            return
        }

        binding = ArxActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val settings = ArxSettings(this)

        binding.back.setOnClickListener { finish() }

        // Graphics. Changing the renderer also resets the crash guard.
        binding.graphics.check(
            when (settings.graphics) {
                "opengl" -> R.id.graphicsOpengl
                "vulkan" -> R.id.graphicsVulkan
                else -> R.id.graphicsAuto
            }
        )
        // Any id not listed, including graphicsAuto, is saved as "auto".
        binding.graphics.setOnCheckedChangeListener { _, id ->
            settings.graphics = when (id) {
                R.id.graphicsOpengl -> "opengl"
                R.id.graphicsVulkan -> "vulkan"
                else -> "auto"
            }
            ArxEngine.crashGuard(this).reset()
        }

        // Memory.
        binding.memoryAuto.isChecked = settings.autoMemory
        // The slider shows the stored value clamped to 1024..4096, so a stored 8192 shows as 4096.
        // The stored value stays the same until the slider moves.
        binding.memory.value = settings.memoryMb.coerceIn(1024, 4096).toFloat()
        showMemory()
        binding.memoryAuto.setOnCheckedChangeListener { _, checked ->
            settings.autoMemory = checked
            showMemory()
        }
        // The float is truncated to whole megabytes before saving, so 2048.0 is saved as 2048.
        binding.memory.addOnChangeListener { _, value, _ ->
            settings.memoryMb = value.toInt()
            showMemory()
        }

        // Language. Only the primary subtag of the current app locale is matched;
        // an empty tag falls back to the system locale.
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
            .substringBefore('-')
        // "uk-UA" becomes "uk" and selects langUk. An empty list gives "" and selects langSystem,
        // and a tag with no entry, such as "fr", also falls back to langSystem.
        binding.language.check(languages.firstOrNull { it.second == current }?.first ?: R.id.langSystem)
        binding.language.setOnCheckedChangeListener { _, id ->
            val tag = languages.firstOrNull { it.first == id }?.second.orEmpty()
            // An empty locale list removes the app override, so the app follows the system
            // language again.
            val locales = if (tag.isEmpty()) {
                LocaleListCompat.getEmptyLocaleList()
            } else {
                LocaleListCompat.forLanguageTags(tag)
            }
            // AppCompat applies the new locale by recreating the running activities.
            AppCompatDelegate.setApplicationLocales(locales)
        }

        // Account.
        binding.accountName.text = ArxEngine.playerName()
        // Clearing the task removes home and settings, so Back cannot return to them after
        // sign-out.
        binding.signOut.setOnClickListener {
            ArxEngine.signOut()
            startActivity(
                Intent(this, ArxLoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }

        val version = packageManager.getPackageInfo(packageName, 0).versionName
        binding.about.text = getString(R.string.arx_settings_about_text, version)
    }

    private fun showMemory() {
        // While auto memory is on, the slider is disabled and the label shows the auto text
        // instead of a number.
        binding.memory.isEnabled = !binding.memoryAuto.isChecked
        binding.memoryValue.text = if (binding.memoryAuto.isChecked) {
            getString(R.string.arx_settings_memory_auto)
        } else {
            getString(R.string.arx_settings_memory_value, binding.memory.value.toInt().toString())
        }
    }
}

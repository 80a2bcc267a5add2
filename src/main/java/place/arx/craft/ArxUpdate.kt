/*
 * Finds a newer app version on the hub, downloads its APK into the cache and hands it to the
 * system installer, publishing each step as a single shared State flow for the Home card. check
 * only moves an idle card to Available; download runs from Available or Failed; install asks for
 * the allow-unknown-sources screen first when the app may not install packages yet.
 */
package place.arx.craft

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The app-update card's model: check, download, install, dismiss. */
object ArxUpdate {

    /** A release offered by the hub; [size] is in bytes. */
    data class Info(val version: String, val size: Long, val url: String)

    sealed interface State {
        data object Idle : State
        data class Available(val info: Info) : State
        data class Downloading(val info: Info, val percent: Int) : State
        data class Ready(val info: Info) : State
        data class Failed(val info: Info, val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun apk(context: Context) = File(context.cacheDir, "update/arxcraft.apk")

    /** "0.2.10" is newer than "0.2.4": parts compare as numbers, a missing part counts as 0. */
    internal fun newer(candidate: String, current: String): Boolean {
        val a = candidate.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** Asks the hub for the newest version; any failure leaves the card as it is. */
    fun check(context: Context, currentVersion: String) {
        scope.launch {
            val reply = ArxHub.call("GET", "/api/launcher/app?platform=android") ?: return@launch
            if (reply.status != 200) return@launch
            val info = runCatching {
                val o = JsonParser.parseString(reply.body ?: "").asJsonObject
                Info(o["version"].asString, o["size"]?.asLong ?: 0L, o["url"].asString)
            }.getOrNull() ?: return@launch
            if (newer(info.version, currentVersion)) _state.compareAndSet(State.Idle, State.Available(info))
        }
    }

    /** Fetches the offered APK into the cache, publishing its percent. */
    fun download(context: Context) {
        val info = when (val s = _state.value) {
            is State.Available -> s.info
            is State.Failed -> s.info
            else -> return
        }
        _state.value = State.Downloading(info, 0)
        scope.launch {
            val out = apk(context)
            val conn = URL(info.url).openConnection() as HttpURLConnection
            _state.value = try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                if (conn.responseCode !in 200..299) error("http_${conn.responseCode}")
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.size
                out.parentFile?.mkdirs()
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            if (total > 0) {
                                _state.value = State.Downloading(info, (done * 100 / total).toInt().coerceIn(0, 100))
                            }
                        }
                    }
                }
                State.Ready(info)
            } catch (e: Exception) {
                out.delete()
                State.Failed(info, e.message ?: e.toString())
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Hands the downloaded APK to the installer and returns true; when the app may not install
     * packages yet, opens the allow-unknown-sources screen instead and returns false.
     */
    fun install(activity: Activity): Boolean {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return false
        }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk(activity))
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return true
    }

    /** Hides the card until the next check. */
    fun dismiss() {
        _state.value = State.Idle
    }
}

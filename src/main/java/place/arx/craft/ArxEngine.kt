/*
 * Sets up and drives an FCL-based launcher for one pack version. `init` stages the bundled
 * runtimes, writes DNS settings, starts FCL's managers, keeps a single profile and one auth
 * server, and only then sets `ready`. Everything after that reads the profile `ensureProfile`
 * selected, and `signIn` reuses `ensureAuthServer`. Install state comes from comparing the bundled
 * .mrpack, copied to cache, with the repository's modpack configuration. Before a launch,
 * `prepareSettings` writes the server, graphics, memory and options.txt into the version setting
 * and arms the crash guard; `launch` then hands off to `LauncherHelper`.
 */
package place.arx.craft

import android.app.Activity
import android.content.Context
import com.mio.JavaManager
import com.mio.device.VulkanCheckManager
import com.mio.device.VulkanEnsureResult
import com.mio.manager.RendererManager
import com.mio.plugin.DriverPlugin
import com.mio.util.getSystemDnsServerAddresses
import com.renlalin.fcl.game.LauncherHelper
import com.renlalin.fcl.game.ModpackHelper
import com.renlalin.fcl.setting.Accounts
import com.renlalin.fcl.setting.ConfigHolder
import com.renlalin.fcl.setting.Controllers
import com.renlalin.fcl.setting.Profile
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fcl.util.RuntimeUtils
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.auth.authlibinjector.AuthlibInjectorServer
import com.renlalin.fclcore.task.Task
import com.renlalin.fclcore.util.Logging
import com.renlalin.fclcore.util.io.CompressingUtils
import com.renlalin.fclcore.util.platform.MemoryUtils
import com.renlalin.fcllibrary.component.theme.ThemeEngine
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A singleton, so its only own state is `ready`; everything else lives in FCL's static managers
 * and files.
 */
object ArxEngine {

    /** Host the launcher talks to (status, wallet). */
    private const val BASE = "https://portal.blockhub.example"

    /** Runtimes staged from the APK's assets: kind, install dir and asset path.
     *  `lwjgl` is judged by its 3.3.3 and 3.4.1 subdirectories together (see [init]).
     */
    internal fun runtimes(): List<Triple<String, String, String>> = listOf(
        Triple("lwjgl", FCLPath.LWJGL_DIR, "app_runtime/lwjgl"),
        Triple("java", FCLPath.JAVA_25_PATH, "app_runtime/java/jre25"),
        Triple("jna", FCLPath.JNA_PATH, "app_runtime/jna"),
        Triple("cacio", FCLPath.CACIOCAVALLO_8_DIR, "app_runtime/caciocavallo"),
        Triple("cacio", FCLPath.CACIOCAVALLO_17_DIR, "app_runtime/caciocavallo17"),
    )

    /**
     * Volatile because `init` writes it on an IO thread while other threads may read it; it is
     * only ever set to true.
     */
    @Volatile
    var ready = false
        private set

    /**
     * FCL engine bring-up and runtime staging from the APK's assets, run
     * unattended; [onStage] reports each runtime being installed.
     */
    suspend fun init(context: Context, onStage: (String) -> Unit) = withContext(Dispatchers.IO) {
        // Must run first: every `FCLPath` value used below, including the log dir on the next
        // lines, is read from here.
        FCLPath.loadPaths(context)
        ThemeEngine.setupThemeEngine(context)
        Logging.start(Paths.get(FCLPath.LOG_DIR))

        // Both lwjgl subdirectories are judged as one unit, so if either is outdated the single
        // lwjgl entry reinstalls the whole lwjgl asset tree.
        val lwjgl3Latest = RuntimeUtils.isLatest(FCLPath.LWJGL_DIR + "/3.3.3", "/assets/app_runtime/lwjgl/3.3.3") &&
            RuntimeUtils.isLatest(FCLPath.LWJGL_DIR + "/3.4.1", "/assets/app_runtime/lwjgl/3.4.1")

        // Each entry is checked on its own, so the two cacio entries, with different dirs and
        // assets, are installed independently.
        for ((kind, dir, asset) in runtimes()) {
            val stale = if (kind == "lwjgl") !lwjgl3Latest else !RuntimeUtils.isLatest(dir, "/assets/$asset")
            if (!stale) continue
            // Runs on the IO dispatcher, so a caller updating UI from `onStage` must switch to the
            // main thread itself.
            onStage(kind)
            // `java` reaches the else branch, so any kind not named here is installed as a Java
            // runtime.
            when (kind) {
                "cacio" -> RuntimeUtils.install(context, dir, asset)
                "jna" -> RuntimeUtils.installJna(context, dir, asset)
                "lwjgl" -> RuntimeUtils.install(context, dir, asset)
                else -> RuntimeUtils.installJava(context, dir, asset)
            }
        }

        // Give the game's Java a resolv.conf built from the system DNS
        // servers plus public fallbacks.
        writeResolvConf()

        // These start after staging; `ConfigHolder.init` must come before `ensureAuthServer`,
        // which reads `ConfigHolder.config()`.
        RendererManager.init(context)
        JavaManager.init()
        Controllers.init()
        ConfigHolder.init()

        // Collapse to exactly one profile on the shared common dir.
        ensureProfile()
        ensureAuthServer()

        // Set last, so true means every step above finished; an exception anywhere leaves it
        // false.
        ready = true
    }

    private fun writeResolvConf() {
        val servers = linkedSetOf<String>()
        getSystemDnsServerAddresses()
            ?.filter { !it.contains(':') }
            ?.let { servers += it }
        servers += listOf("1.1.1.1", "8.8.8.8", "77.88.8.8")
        val content = servers.joinToString("\n") { "nameserver $it" }
        val file = File(FCLPath.JAVA_PATH, "resolv.conf")
        try {
            // Writes only when the content changed; trimming first means a trailing newline alone
            // doesn't force a rewrite.
            if (!file.exists() || file.readText().trim() != content) {
                file.writeText(content)
            }
        } catch (e: Throwable) {
            // On any read or write error the file is removed rather than left partial or stale.
            file.delete()
        }
    }

    /**
     * Guarantee exactly one profile pointed at the shared common dir and
     * select it; any other profile is removed.
     */
    private fun ensureProfile() {
        val common = File(FCLPath.PRIVATE_COMMON_DIR)
        // Matched by `gameDir` equality, so an existing profile on the common dir keeps its name
        // and settings; a new one is added only when none matches.
        val profile = Profiles.getProfiles().firstOrNull { it.gameDir == common }
            ?: Profile(ArxConfig.PROFILE_NAME, common).also { Profiles.addProfile(it) }
        // The identity check keeps exactly the chosen instance, and `filter` builds a separate
        // list, so removing profiles doesn't change the list being iterated.
        Profiles.getProfiles().filter { it !== profile }.forEach { Profiles.removeProfile(it) }
        Profiles.setSelectedProfile(profile)
    }

    /** Ensure the auth server entry is registered and return it. */
    private fun ensureAuthServer(): AuthlibInjectorServer {
        val servers = ConfigHolder.config().authlibInjectorServers
        // Matched by URL prefix, so an entry with extra path still counts; `locateServer` runs
        // only when none matches, and its result is stored in config so later calls find it.
        return servers.firstOrNull { it.url.startsWith("https://auth.blockhub.example") }
            ?: AuthlibInjectorServer.locateServer("https://auth.blockhub.example").also { servers.add(it) }
    }

    /** True when FCL has an account selected. */
    fun isSignedIn(): Boolean = Accounts.getSelectedAccount() != null

    /**
     * Null when no account is selected.
     */
    fun playerName(): String? = Accounts.getSelectedAccount()?.getCharacter()

    /**
     * Sign in against the authlib-injector server, taking the first profile,
     * and select the account. Returns a failure carrying FCL's localized
     * message on error.
     */
    suspend fun signIn(context: Context, name: String, password: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val server = ensureAuthServer()
                // The selector always takes the first offered profile; an empty list throws inside
                // the try and comes back as a failure. The name is trimmed, the password is not.
                val account = Accounts.getAccountFactoryByAuthlibInjectorServer(server)
                    .create({ _, list -> list[0] }, name.trim(), password, null, server)
                Accounts.addAccount(account)
                Accounts.setSelectedAccount(account)
                Result.success(Unit)
            } catch (e: Exception) {
                // The original exception stays as the cause, while the message is FCL's localized
                // text.
                Result.failure(RuntimeException(Accounts.localizeErrorMessage(context, e), e))
            }
        }

    /**
     * Removes the selected account from the account list; does nothing when none is selected.
     */
    fun signOut() {
        Accounts.getSelectedAccount()?.let { Accounts.getAccounts().remove(it) }
    }

    // --- Install / launch engine ---

    private fun profile(): Profile = Profiles.getSelectedProfile()

    /** The client jar FCL materializes for the selected version (Vanilla Classic). */
    fun gameJar(): File = profile().repository.getVersionJar(ArxConfig.INSTANCE)

    /**
     * An unloaded repository reports not installed even when files are on disk, so
     * `awaitRepository` belongs before this check.
     */
    fun isInstalled(): Boolean =
        profile().repository.let { it.isLoaded && it.hasVersion(ArxConfig.INSTANCE) }

    /** Loads the version list if the repository hasn't loaded yet, so install state reads correctly. */
    suspend fun awaitRepository() = withContext(Dispatchers.IO) {
        // Refreshes only when the repository isn't loaded yet; a loaded one is left as is.
        profile().repository.let { if (!it.isLoaded) it.refreshVersions() }
    }

    /** Copy the bundled Vanilla Classic .mrpack out of assets to a stable cache file. */
    private fun bundledPack(context: Context): File {
        // Always the same cache path, overwritten on every call, so `bundledPackVersion` and
        // `installTask` each redo the copy.
        val out = File(FCLPath.CACHE_DIR, "vanilla-classic.mrpack")
        context.assets.open(ArxConfig.PACK_ASSET).use { input ->
            out.outputStream().use { input.copyTo(it) }
        }
        return out
    }

    /** The pack version baked into the APK, or null if the bundled pack can't be read. */
    fun bundledPackVersion(context: Context): String? = runCatching {
        // Any failure, from the asset copy to manifest parsing, is turned into null by
        // `runCatching`.
        val pack = bundledPack(context)
        val encoding = CompressingUtils.findSuitableEncoding(pack.toPath())
        ModpackHelper.readModpackManifest(pack.toPath(), encoding).version
    }.getOrNull()

    /** The pack version of the install on disk, or null when not installed / unreadable. */
    fun installedPackVersion(): String? = runCatching {
        val config = profile().repository.getModpackConfiguration(ArxConfig.INSTANCE)
        ModpackHelper.readModpackConfiguration(config).version
    }.getOrNull()

    /**
     * True when the pack bundled in this APK is a different version than the
     * one installed. False when not installed, when either version can't be
     * read, or when the versions already match.
     */
    fun needsPackUpdate(context: Context): Boolean {
        // Each early return treats an unknown version as "no update". Example: installed 1.2 and
        // bundled 1.3 gives true; an unreadable bundle gives false. Any difference counts,
        // including an older bundled version.
        if (!isInstalled()) return false
        val installed = installedPackVersion() ?: return false
        val bundled = bundledPackVersion(context) ?: return false
        return installed != bundled
    }

    /**
     * Install or update Vanilla Classic from the bundled pack through
     * `ModpackHelper`. A fresh install goes `getInstallTask` and then selects
     * the new version; an existing install with a modpack configuration goes
     * `getUpdateTask`, then drops old backups, reloads the version list and
     * selects the version again.
     */
    fun installTask(context: Context): Task<*> {
        val pack = bundledPack(context)
        val encoding = CompressingUtils.findSuitableEncoding(pack.toPath())
        val prof = profile()
        val repository = prof.repository
        val configFile = repository.getModpackConfiguration(ArxConfig.INSTANCE)
        // The update path needs both the installed version and its modpack configuration; if the
        // config file is missing, the pack is installed fresh instead.
        return if (isInstalled() && configFile.exists()) {
            val oldConfig = ModpackHelper.readModpackConfiguration(configFile)
            ModpackHelper.getUpdateTask(
                prof, pack, encoding, ArxConfig.INSTANCE, oldConfig
            ).thenRunAsync {
                // drop the backups left behind by updates
                dropUpdateBackups()
                // Reloads the version list so the updated version is seen before it is selected
                // again.
                repository.refreshVersions()
                prof.setSelectedVersion(ArxConfig.INSTANCE)
            }
        } else {
            val manifest = ModpackHelper.readModpackManifest(pack.toPath(), encoding)
            ModpackHelper.getInstallTask(prof, pack, ArxConfig.INSTANCE, manifest)
                .thenRunAsync { prof.setSelectedVersion(ArxConfig.INSTANCE) }
        }
    }

    /** Deletes every Vanilla Classic backup under the repository's backup dir. */
    private fun dropUpdateBackups() {
        // `listFiles` returns null when the backup dir is absent, which skips deletion; the
        // name-plus-dash prefix leaves other versions' backups alone.
        File(profile().repository.baseDirectory, "backup").listFiles()
            ?.filter { it.name.startsWith(ArxConfig.INSTANCE + "-") }
            ?.forEach { it.deleteRecursively() }
    }

    /**
     * Small GET returning the body, or null on a non-2xx response or a
     * failed request.
     */
    private fun httpGet(url: String, bearer: String? = null): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            // Eight seconds each for connect and read, so one dead request waits roughly sixteen
            // seconds at most before null.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "ArxCraft-Android")
            if (bearer != null) conn.setRequestProperty("Authorization", "Bearer $bearer")
            // Only a 2xx body is read; for any other code nothing is read and null is returned.
            if (conn.responseCode in 200..299)
                conn.inputStream.bufferedReader(Charsets.UTF_8).readText() else null
        } catch (e: Exception) {
            null
        } finally {
            // `finally` disconnects on every path, including the non-2xx and exception returns.
            conn.disconnect()
        }
    }

    /** Live status of the survival server, or null when unreachable. */
    suspend fun serverStatus(): ArxStatus.Server? = withContext(Dispatchers.IO) {
        // A null body skips parsing; otherwise the body and the "survival" key go to
        // `ArxStatus.parse`.
        httpGet("$BASE/api/servers/status")?.let { ArxStatus.parse(it, ArxHub.SERVER) }
    }

    /** Wallet balance for the signed-in account, or null if signed out or the
     *  lookup failed. The access token comes from the selected account's logIn().
     */
    suspend fun balance(): Long? = withContext(Dispatchers.IO) {
        // `logIn` may throw; `runCatching` folds that, and the signed-out case, into a null token,
        // which ends the call before any request is made.
        val token = runCatching { Accounts.getSelectedAccount()?.logIn()?.accessToken }.getOrNull()
            ?: return@withContext null
        httpGet("$BASE/api/launcher/wallet", token)?.let { ArxStatus.balance(it) }
    }

    // --- Launch ---

    /**
     * Apply launch settings onto the version's setting (mutated in place):
     * server address, graphics backend and renderer from the Vulkan check and
     * the crash guard, heap size, G1GC flags and options.txt tuning; then
     * arms the crash guard for this launch.
     */
    suspend fun prepareSettings(context: Context) {
        val settings = ArxSettings(context)
        // A null version setting ends the call before anything changes, so the crash guard is not
        // armed either.
        val vs = withContext(Dispatchers.IO) {
            profile().repository.specializeVersionSetting(ArxConfig.INSTANCE)
        } ?: return

        // Server address + never block Play on a Vulkan check (we gate the backend ourselves).
        vs.setServerIp("play.blockhub.example:25565")
        vs.setNotCheckVulkan(true)

        // Resolve the stored driver (falling back to the first one), then check
        // Vulkan support, running the full check once when it is still pending.
        val driver = DriverPlugin.driverList.firstOrNull { it.driver == vs.getDriver() }
            ?: DriverPlugin.driverList[0]
        DriverPlugin.setSelected(driver)
        // True when the setting does not use the system Vulkan driver.
        val vulkanDriver = !vs.isVKDriverSystem()
        var verdict = VulkanCheckManager.ensureSupported("26.2", vulkanDriver, driver)
        // The full check runs at most once per call and the verdict is read again; a verdict still
        // pending afterwards maps to null below.
        if (verdict == VulkanEnsureResult.NEED_CHECK) {
            VulkanCheckManager.check(vulkanDriver, driver)
            verdict = VulkanCheckManager.ensureSupported("26.2", vulkanDriver, driver)
        }

        // Settle the crash guard against the last game log; its state feeds
        // the graphics fallback and the heap size.
        val guard = crashGuard(context)
        // Null when no game log exists yet, such as before the first launch.
        val sessionLog = File(FCLPath.LOG_DIR, "latest_game.log")
            .takeIf { it.exists() }?.lastModified()
        val state = guard.settle(sessionLog)
        // SUPPORTED becomes true, UNSUPPORTED false, and anything else null, so three states reach
        // `ArxGraphics.resolve`.
        val vulkanSupported = when (verdict) {
            VulkanEnsureResult.SUPPORTED -> true
            VulkanEnsureResult.UNSUPPORTED -> false
            else -> null // any other verdict leaves the choice to ArxGraphics
        }
        val graphics: ArxGraphics.Choice = ArxGraphics.resolve(
            settings.graphics,
            vulkanSupported,
            state.safeGraphics,
        )
        vs.setGraphicsBackend(graphics.backend)
        vs.setRenderer(graphics.renderer)

        // Memory: turn off FCL's auto memory and set the heap from our own
        // model or the user's value.
        val mem = MemoryUtils.getTotalDeviceMemory(context)
        vs.setAutoMemory(false)
        // The auto model uses total device memory and the guard's crash count; otherwise the
        // user's stored value is used unchanged.
        vs.setMaxMemory(
            if (settings.autoMemory) ArxMemory.heapMb(mem, state.crashes) else settings.memoryMb,
        )
        vs.setJavaArgs(ArxMemory.JAVA_ARGS)

        // options.txt in the version's run directory, rewritten through
        // ArxOptions; tuning applies when ArxOptions says it is due for the
        // stored tuning version.
        withContext(Dispatchers.IO) {
            val options = File(
                profile().repository.getRunDirectory(ArxConfig.INSTANCE),
                "options.txt",
            )
            // A missing options.txt is treated as empty text, and `writeText` then creates the
            // file.
            val raw = if (options.exists()) options.readText() else ""
            val tune = ArxOptions.shouldTune(raw, settings.optionsTuneVersion)
            options.writeText(ArxOptions.apply(raw, Locale.getDefault(), tune, mem))
        }
        // Stored only after the write succeeded; an exception above leaves the tuning version
        // unchanged.
        settings.optionsTuneVersion = ArxOptions.TUNE_VERSION

        // Armed last, only once every setting has been written; the flag is true for any backend
        // except "opengl".
        guard.launching(graphics.backend != "opengl")
    }

    /** The persistent crash guard, backed by app-private storage. */
    fun crashGuard(context: Context): ArxCrashGuard =
        ArxCrashGuard(File(context.filesDir, "arxcraft/crash-guard.txt"))

    /**
     * Launch Vanilla Classic with the selected account through FCL's
     * [LauncherHelper] from the given [Activity]; does nothing when signed out.
     */
    fun launch(activity: Activity) {
        // Returns quietly when signed out; this does not call `prepareSettings`, so launch
        // settings must already be applied.
        val account = Accounts.getSelectedAccount() ?: return
        LauncherHelper(activity, profile(), account, ArxConfig.INSTANCE).launch()
    }
}

/*
 * Tests the play button end to end: a missing or outdated pack is installed or updated through
 * ArxInstall, then the game launches and a line starting with Launch appears in fcl.log. Before
 * each test, hooks() records every install state into seen, sends download speed events to the
 * swappable onSpeed, and sets the device to no Vulkan and 6000 MB. Tests block or throw inside a
 * download through onSpeed. They wait on ArxInstall.state, or advance the main looper second by
 * second to step through retry pauses.
 */
package place.arx.craft

import android.app.Activity
import android.app.ActivityManager
import android.content.pm.PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import com.mio.device.VulkanCheckManager
import com.renlalin.fcl.R
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.task.FetchTask
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import place.arx.craft.ui.ArxHomeActivity

class PlayTest : ArxTest() {
    private val seen = CopyOnWriteArrayList<ArxInstall.State>()
    /**
     * Unconfined runs the collector in the caller's thread, so collection begins inside hooks()
     * before any install starts.
     */
    private val watch = CoroutineScope(Dispatchers.Unconfined)
    private var onSpeed: () -> Unit = {}
    /**
     * Kept in a field because it is registered weakly. It reads onSpeed on every event, so a test
     * can swap the behaviour at any time.
     */
    private val speed = Consumer<FetchTask.SpeedEvent> { onSpeed() }
    private val state get() = ArxInstall.state.value
    private val repo get() = Profiles.getSelectedProfile().repository
    private val base get() = File(FCLPath.PRIVATE_COMMON_DIR)
    private val cfg get() = repo.getModpackConfiguration("Vanilla Classic")
    private val log get() = File(FCLPath.LOG_DIR, "fcl.log").let { if (it.exists()) it.readText() else "" }

    @Before
    fun hooks() {
        FetchTask.speedEvent.channel(FetchTask.SpeedEvent::class.java).registerWeak(speed)
        watch.launch { ArxInstall.state.collect { seen += it } }
        ShadowChoreographer.setPaused(true)
        vulkan(false)
        memory(6000)
    }

    @After
    fun unhook() {
        watch.cancel()
        ShadowChoreographer.setPaused(false)
    }

    private fun vulkan(on: Boolean) {
        shadowOf(app.packageManager).setSystemFeature(FEATURE_VULKAN_HARDWARE_LEVEL, on)
        // Clears the manager's cached static flag through reflection, so the next check sees the
        // feature that was just set.
        VulkanCheckManager::class.java.getDeclaredField("supported").apply { isAccessible = true }.set(null, null)
    }

    private fun memory(mb: Long) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = mb shl 20 })

    private fun idle(s: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s.toLong()))

    private fun install() {
        ArxInstall.start(app)
        until { !state.active }
        ArxInstall.consumeDone()
    }

    /**
     * Walks the pauses 10, 30 and 60 in order. For each one it waits until the pause is announced,
     * runs each, then checks that retryIn counts down one per simulated second and that the
     * attempt becomes i + 2. After the last pause the attempt is 4 and the install must end.
     */
    private fun retries(each: (Int) -> Unit = {}) {
        for ((i, pause) in listOf(10, 30, 60).withIndex()) {
            until { state.retryIn == pause }
            each(pause)
            repeat(pause) { assertEquals(pause - it, state.retryIn); idle(1) }
            assertEquals(i + 2, state.attempt)
        }
        until { !state.active }
    }

    private fun play() = open(ArxHomeActivity::class.java)
        .also { it.findViewById<View>(R.id.play).performClick() }

    /**
     * Waits for the first log line starting with Launch and returns it.
     */
    private fun launched() = until { log.lines().firstOrNull { it.startsWith("Launch ") } }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun playInstallsThenLaunches() {
        signIn()
        val gate = CountDownLatch(1)
        var n = 0
        // Blocks the second speed event for up to 9 seconds, holding the download halfway so the
        // screen can be checked at 50% before gate releases it.
        onSpeed = { if (++n == 2) gate.await(9, SECONDS) }
        val home = play()
        val size = Formatter.formatShortFileSize(home, 71)
        until {
            texts(home).containsAll(listOf(s(R.string.arx_install_note), s(R.string.arx_install_pack),
                s(R.string.arx_install_speed, size, size), "50%"))
        }
        gate.countDown()
        assertTrue(launched().startsWith("Launch Vanilla Classic player=Steve "))
        assertTrue(ArxEngine.isInstalled())
        assertEquals("Vanilla Classic", Profiles.getSelectedProfile().selectedVersion)
        assertEquals(listOf(R.string.arx_install_working, R.string.arx_install_pack, R.string.arx_install_game),
            seen.filter { it.active }.map { it.stage }.distinct())
        // The fold collapses neighbouring equal percents, leaving one run of 0, 50, 100 and a
        // second of 40, 60, 80, 100. In all, 137 bytes are counted.
        assertEquals(listOf(0, 50, 100, 40, 60, 80, 100),
            seen.filter { it.active }.mapNotNull { it.percent }.fold(listOf<Int>()) { l, p -> if (l.lastOrNull() == p) l else l + p })
        assertEquals(137L, state.downloaded)
        assertTrue(s(R.string.arx_launch_preparing) in texts(home))
        assertFalse(s(R.string.arx_install_note) in texts(home))
    }

    @Test
    fun playUpdatesAnOldPackThenLaunches() {
        signIn()
        install()
        // An older version in the modpack configuration marks the pack as outdated. The update
        // deletes only this pack's backups and reselects its version, which was cleared here.
        cfg.writeText("""{"version":"0.9.0"}""")
        File(base, "backup/Vanilla Classic-1").mkdirs()
        File(base, "backup/Other-1").mkdirs()
        Profiles.getSelectedProfile().selectedVersion = null
        seen.clear()
        play()
        launched()
        assertEquals(setOf(R.string.arx_install_update), seen.filter { it.percent != null }.map { it.stage }.toSet())
        assertEquals(listOf("Other-1"), File(base, "backup").list()!!.toList())
        assertFalse(ArxEngine.needsPackUpdate(app))
        assertEquals("Vanilla Classic", Profiles.getSelectedProfile().selectedVersion)
    }

    @Test
    fun playLaunchesAnInstalledPack() {
        signIn()
        install()
        // With Vulkan hardware and the auto setting the backend is default, and 6000 MB gives a
        // 1536 MB heap.
        vulkan(true)
        play()
        assertEquals("Launch Vanilla Classic player=Steve memory=1536MB javaArgs=[${ArxMemory.JAVA_ARGS}] " +
            "backend=default renderer=acaf8100-bbaf-4d68-b30d-38bf42fcd640 server=play.blockhub.example:25565",
            launched())
        val options = File(repo.getRunDirectory("Vanilla Classic"), "options.txt").readLines()
        // Launching writes the phone options, records tune version 2 and leaves the crash guard
        // pending.
        assertTrue(options.containsAll(listOf("lang:en_us", "renderDistance:6", "onboardAccessibility:false")))
        assertEquals(2, ArxSettings(app).optionsTuneVersion)
        assertTrue(ArxEngine.crashGuard(app).read().pending)
    }

    @Test
    fun installRetriesFailsAndCancelsWithoutRetry() {
        signIn()
        // A plain file where the versions directory belongs makes every attempt fail, with an
        // error naming Vanilla Classic.json.
        File(base, "versions").writeText("")
        val home = play()
        retries { pause ->
            until { s(R.string.arx_install_retry, pause) in texts(home) }
            assertTrue(state.error!! in texts(home))
            if (pause == 10) {
                val before = state
                // Starting again during a retry pause leaves the state unchanged.
                ArxInstall.start(app)
                assertEquals(before, state)
            }
        }
        val error = state.error!!
        assertTrue(error, "Vanilla Classic.json" in error)
        // Four attempts are the first try plus three retries, after which play is enabled again.
        assertEquals(4, state.attempt)
        until { s(R.string.arx_install_failed, error) in texts(home) }
        assertTrue(home.findViewById<View>(R.id.play).isEnabled)

        File(base, "versions").delete()
        for (e in listOf(CancellationException(), InterruptedException())) {
            // The listener throws once, then resets itself. Either exception ends the install with
            // no error, no retry pending even after 10 idle seconds, attempt 1 and not done.
            onSpeed = { onSpeed = {}; throw e }
            ArxInstall.start(app)
            until { !state.active }
            idle(10)
            assertEquals(listOf(false, null, 0, 1, false),
                listOf(state.active, state.error, state.retryIn, state.attempt, state.done))
        }
        assertFalse(ArxEngine.isInstalled())
    }

    @Test
    fun failedUpdateEndsAsDoneWithoutError() {
        engine()
        install()
        cfg.writeText("""{"version":"0.9.0"}""")
        // A file named backup makes every update attempt fail. After the retries the update ends
        // as done with no error, and the 0.9.0 pack stays installed.
        File(base, "backup").writeText("")
        ArxInstall.start(app, true)
        retries()
        assertEquals(listOf(true, null, 4), listOf(state.done, state.error, state.attempt))
        ArxInstall.consumeDone()
        assertEquals("0.9.0", ArxEngine.installedPackVersion())
    }

    @Test
    fun prepareSettingsAppliesGraphicsMemoryAndOptions() {
        engine()
        install()
        val settings = ArxSettings(app)
        val guard = ArxEngine.crashGuard(app)
        // Runs the preparation, then reads back the version settings it produced for the pack.
        fun prepare() = runBlocking { ArxEngine.prepareSettings(app) }
            .let { repo.specializeVersionSetting("Vanilla Classic") }

        // Rows are setting, Vulkan hardware and expected backend. Auto without hardware gives
        // opengl, vulkan is kept without hardware, opengl is kept with it, and auto with hardware
        // gives default. The guard marks Vulkan for every backend except opengl.
        for ((pref, hw, backend) in listOf(Triple("auto", false, "opengl"), Triple("vulkan", false, "vulkan"),
                Triple("opengl", true, "opengl"), Triple("auto", true, "default"))) {
            settings.graphics = pref
            vulkan(hw)
            guard.reset()
            val vs = prepare()
            assertEquals(pref, backend, vs.graphicsBackend)
            assertEquals("play.blockhub.example:25565", vs.serverIp)
            assertEquals(ArxMemory.JAVA_ARGS, vs.javaArgs)
            assertEquals(listOf(true, backend != "opengl"), guard.read().let { listOf(it.pending, it.vulkan) })
        }
        // A recorded exit after the pending launch forces opengl and lowers the heap from 1536 to
        // 1280, and the next prepare lowers it to 1024. A game log dated ten minutes ahead brings
        // the heap back to 1536 while opengl stays.
        guard.exited(1)
        assertEquals(listOf("opengl", 1280), prepare().let { listOf(it.graphicsBackend, it.maxMemory) })
        assertEquals(1024, prepare().maxMemory)
        File(FCLPath.LOG_DIR, "latest_game.log").apply { writeText("") }
            .setLastModified(System.currentTimeMillis() + 600_000)
        assertEquals(listOf("opengl", 1536), prepare().let { listOf(it.graphicsBackend, it.maxMemory) })
        // 8705 MB is just above the 8704 step and gets 3072. With auto memory off, the chosen 3000
        // MB is used as it is.
        memory(8705)
        assertEquals(3072, prepare().maxMemory)
        settings.autoMemory = false
        settings.memoryMb = 3000
        assertEquals(listOf(false, 3000), prepare().let { listOf(it.isAutoMemory, it.maxMemory) })

        val options = File(repo.getRunDirectory("Vanilla Classic"), "options.txt")
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("uk"))
        try {
            // With no tuning due, the file is only cleaned: the blank line goes,
            // onboardAccessibility:false and lang:uk_ua are appended, and the user's values stay.
            options.writeText("graphicsPreset:\"fast\"\n\nrenderDistance:12\n")
            prepare()
            assertEquals("graphicsPreset:\"fast\"\nrenderDistance:12\nonboardAccessibility:false\nlang:uk_ua\n",
                options.readText())
            // Dropping the tune version to 1 retunes the fast preset to custom with render
            // distance 8, and records version 2 again.
            settings.optionsTuneVersion = 1
            prepare()
            assertTrue(options.readLines().containsAll(listOf("graphicsPreset:\"custom\"", "renderDistance:8", "lang:uk_ua")))
            assertEquals(2, settings.optionsTuneVersion)
            // Once the preset is custom, an old tune version no longer overrides the user's render
            // distance of 12.
            settings.optionsTuneVersion = 1
            options.writeText(options.readText().replace("renderDistance:8", "renderDistance:12"))
            prepare()
            assertTrue("renderDistance:12" in options.readLines())
        } finally {
            Locale.setDefault(locale)
        }

        // Launching from a plain Activity writes no Launch line to the log.
        ArxEngine.launch(Robolectric.buildActivity(Activity::class.java).get())
        assertFalse("Launch " in log)
    }
}

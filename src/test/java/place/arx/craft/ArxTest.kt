package place.arx.craft

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.renlalin.fcl.setting.Accounts
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import site.SiteRouting
import site.SiteServer

/**
 * Each test gets a fresh site stand-in (stubs/site/site.json unless [restartSite] names another
 * file), routed as the start command routes it, and a signed-out engine; the app's singletons
 * outlive a test inside one Robolectric sandbox, so they are put back here.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ArxTest {
    lateinit var site: SiteServer
    private val opened = mutableListOf<ActivityController<*>>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startSite() {
        site = SiteServer.start()
        SiteRouting.install()
        Accounts.getAccounts().clear()
        ArxUpdate.dismiss()
    }

    /** Screens left open would go on watching the app's shared state in the next test. */
    @After
    fun stopSite() {
        opened.forEach { it.pause().stop().destroy() }
        site.stop()
    }

    fun restartSite(data: Path) {
        site.stop()
        site = SiteServer.start(data)
    }

    /** ArxEngine.init and awaitRepository, as the splash screen runs them. */
    fun engine() = runBlocking {
        ArxEngine.init(app) {}
        ArxEngine.awaitRepository()
    }

    fun signIn(name: String = "Steve", password: String = "diamond123") {
        engine()
        runBlocking { ArxEngine.signIn(app, name, password).getOrThrow() }
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T = build(type, intent).get()

    fun <T : Activity> build(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }

    /** Runs the main looper until [ready] holds (or gives a value); fails after [millis]. */
    fun <T> until(millis: Long = 10_000, ready: () -> T?): T =
        ArxRun.settle(millis) { ready()?.takeUnless { it == false } } ?: throw AssertionError("timed out")

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun texts(activity: Activity): List<String> = ArxRun.shown(activity)
}

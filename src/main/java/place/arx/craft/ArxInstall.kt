/*
 * Keeps one install running at a time and turns its task events into a single shared State flow
 * for the UI. start resets the state and calls attempt, which builds the install task and a
 * listener that maps stage names and task properties onto the state. When the task stops, finished
 * runs on the main scope and does one of four things: it marks the install done, clears the state
 * after a cancel, records the final failure, or counts down a pause and calls attempt with the
 * next number.
 */
package place.arx.craft

import android.content.Context
import com.mio.download.DownloadManager
import com.renlalin.fcl.R
import com.renlalin.fclcore.task.FetchTask
import com.renlalin.fclcore.task.Task
import com.renlalin.fclcore.task.TaskExecutor
import com.renlalin.fclcore.task.TaskListener
import java.util.concurrent.CancellationException
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Runs the game install, retries it after a failure and publishes its
 *  progress as [state]. */
object ArxInstall {

    /**
     * percent stays null until progress is known, retryIn counts down seconds to the next attempt,
     * and done stays true until consumeDone clears it.
     */
    data class State(
        val active: Boolean = false,
        val stage: Int = R.string.arx_install_working,
        val percent: Int? = null,
        val speed: Long = 0L,
        /** running total of the reported speeds, kept across attempts */
        val downloaded: Long = 0L,
        val attempt: Int = 1,
        val retryIn: Int = 0,
        val error: String? = null,
        val done: Boolean = false,
        val update: Boolean = false,
    )

    private var executor: TaskExecutor? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Dispatchers.Main runs finished and its countdown on the main thread, and SupervisorJob keeps
     * one failing launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Back-off between attempts, seconds. Four tries, then the user. */
    private val RETRY_PAUSES = listOf(10, 30, 60)

    private val speedListener = Consumer<FetchTask.SpeedEvent> { e ->
        _state.update { it.copy(speed = e.speed, downloaded = it.downloaded + e.speed) }
    }

    @Synchronized
    fun start(context: Context, update: Boolean = false) {
        // Together with @Synchronized this makes the check and the set below atomic, so a second
        // call during an install does nothing.
        if (_state.value.active) return
        FetchTask.speedEvent.channel(FetchTask.SpeedEvent::class.java).registerWeak(speedListener)
        // A fresh State resets attempt, downloaded and done, while attempt itself never resets
        // downloaded.
        _state.value = State(active = true, update = update)
        // The application context is kept because retries run long after the caller may be gone.
        attempt(context.applicationContext, 1)
    }

    /** Clears the finished flag once it has been handled. */
    fun consumeDone() { _state.update { it.copy(done = false) } }

    private fun attempt(context: Context, number: Int) {
        // Each attempt gets a new ArxProgress, so counts from a failed attempt never carry over.
        val arxProgress = ArxProgress()
        _state.update { it.copy(
            percent = null, attempt = number, retryIn = 0, error = null,
            stage = if (it.update) R.string.arx_install_update else R.string.arx_install_working,
        ) }
        val listener = object : TaskListener() {
            override fun onReady(task: Task<*>) {
                val stage = task.getStage() ?: return
                // In update mode the label is always the update text; a stage matching neither
                // keyword leaves the label unchanged.
                val textRes = if (_state.value.update) R.string.arx_install_update else when {
                    "game" in stage -> R.string.arx_install_game
                    "modpack" in stage -> R.string.arx_install_pack
                    else -> return
                }
                _state.update { it.copy(stage = textRes) }
            }

            override fun onPropertiesUpdate(task: Task<*>) {
                when (task) {
                    is Task.CountTask -> arxProgress.count(task.countStage)
                    else -> {
                        val stage = task.getStage()
                        val total = task.properties["total"] as? Int
                        if (stage != null && total != null) arxProgress.total(stage, total)
                    }
                }
                // A null percent keeps the last published value instead of clearing it.
                arxProgress.percent()?.let { p -> _state.update { it.copy(percent = p) } }
            }

            override fun onStop(success: Boolean, taskExecutor: TaskExecutor) {
                // finished suspends during the countdown, so it must run in a coroutine rather
                // than inside the callback.
                scope.launch { finished(context, number, success, taskExecutor.exception) }
            }
        }
        val task = ArxEngine.installTask(context)
        // Registering with the download list is optional; the install runs either way.
        val exec = task.executor(listener).also { executor = it }
        runCatching { DownloadManager.submit(ArxConfig.DISPLAY_NAME, task, exec) }
        exec.start()
    }

    private suspend fun finished(context: Context, number: Int, success: Boolean, error: Exception?) {
        executor = null
        if (success) {
            _state.update { it.copy(active = false, percent = 100, done = true) }
            return
        }
        if (error is CancellationException || error is InterruptedException) {
            // Cancelled, not failed: no retry, no countdown
            _state.update { it.copy(active = false, error = null) }
            return
        }
        // The first three failures pause 10, 30 and 60 seconds; a failure on attempt 4 ends the
        // install.
        if (number > RETRY_PAUSES.size) {
            // A failed update ends as done, without an error.
            if (_state.value.update) {
                _state.update { it.copy(active = false, retryIn = 0, error = null, done = true) }
                return
            }
            // The message falls back to the exception text, then to "?".
            val msg = error?.message ?: error?.toString() ?: "?"
            _state.update { it.copy(active = false, retryIn = 0, error = msg) }
            return
        }
        var wait = RETRY_PAUSES[number - 1]
        // The pause is published once a second, so with 30 it shows 30 down to 1, and attempt then
        // sets retryIn back to 0.
        while (wait > 0) {
            _state.update { it.copy(retryIn = wait, error = error?.message) }
            delay(1000); wait--
        }
        attempt(context, number + 1)
    }
}

// Stand-in for the launcher framework's DownloadManager, written from its callers in this app:
// keeps the submitted downloads by name, each with its task and executor.
package com.mio.download

import com.renlalin.fclcore.task.Task
import com.renlalin.fclcore.task.TaskExecutor

object DownloadManager {
    private val downloads = LinkedHashMap<String, Pair<Task<*>, TaskExecutor>>()

    /** Adds a download, replacing an earlier one with the same name. */
    @Synchronized
    fun submit(name: String, task: Task<*>, executor: TaskExecutor) {
        downloads[name] = task to executor
    }
}

// Stand-in for the launcher framework's TaskListener, written from its callers in this app:
// callbacks a running task reports to; each does nothing unless overridden.
package com.renlalin.fclcore.task;

public abstract class TaskListener {
    /** A stage begins. */
    public void onReady(Task<?> task) {}

    /** A task's properties changed, or (a Task.CountTask) one item finished. */
    public void onPropertiesUpdate(Task<?> task) {}

    public void onStop(boolean success, TaskExecutor executor) {}
}

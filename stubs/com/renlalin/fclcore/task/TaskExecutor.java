// Stand-in for the launcher framework's TaskExecutor, written from its callers in this app:
// start() runs the task on a background thread and then calls listener.onStop(success, this).
package com.renlalin.fclcore.task;

public final class TaskExecutor {
    private final Task<?> task;
    private final TaskListener listener;
    private volatile Exception exception;

    TaskExecutor(Task<?> task, TaskListener listener) {
        this.task = task;
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            boolean success = false;
            try {
                task.execute(listener);
                success = true;
            } catch (Exception e) {
                exception = e;
            }
            listener.onStop(success, this);
        }, "TaskExecutor").start();
    }

    /** What made the task fail, or null. */
    public Exception getException() { return exception; }
}

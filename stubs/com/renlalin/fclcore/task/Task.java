// Stand-in for the launcher framework's Task, written from its callers in this app:
// a unit of work with a stage name and properties, run by a TaskExecutor, which reports to a
// TaskListener while it runs; thenRunAsync chains an action after it.
package com.renlalin.fclcore.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Task<T> {
    private final String stage;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    protected Task(String stage) { this.stage = stage; }

    /** The stage name, or null for a task that is not a stage. */
    public String getStage() { return stage; }

    public Map<String, Object> getProperties() { return properties; }

    /** Does the work, reporting progress to the listener. */
    protected abstract void execute(TaskListener listener) throws Exception;

    public TaskExecutor executor(TaskListener listener) { return new TaskExecutor(this, listener); }

    /** A task that runs this task and then, if it succeeded, the action. */
    public Task<?> thenRunAsync(Action action) {
        Task<T> first = this;
        return new Task<Void>(null) {
            @Override
            protected void execute(TaskListener listener) throws Exception {
                first.execute(listener);
                action.run();
            }
        };
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Reported once per finished item of the stage named by getCountStage(). */
    public static class CountTask extends Task<Void> {
        private final String countStage;

        public CountTask(String countStage) {
            super(null);
            this.countStage = countStage;
        }

        public String getCountStage() { return countStage; }

        @Override
        protected void execute(TaskListener listener) {}
    }
}

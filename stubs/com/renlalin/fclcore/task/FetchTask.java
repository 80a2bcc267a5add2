// Stand-in for the launcher framework's FetchTask, written from its callers in this app:
// only its speed events are used, published on the shared speedEvent bus as data is written.
package com.renlalin.fclcore.task;

import com.renlalin.fclcore.event.EventBus;

public final class FetchTask {
    public static final EventBus speedEvent = new EventBus();

    private FetchTask() {}

    /** Bytes just transferred. */
    public static final class SpeedEvent {
        private final long speed;

        public SpeedEvent(long speed) { this.speed = speed; }

        public long getSpeed() { return speed; }
    }
}

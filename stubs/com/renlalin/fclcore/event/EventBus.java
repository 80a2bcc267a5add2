// Stand-in for the launcher framework's event bus, written from its callers in this app:
// one channel per event class; listeners are held weakly and get each fired event.
package com.renlalin.fclcore.event;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {
    private final Map<Class<?>, Channel<?>> channels = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Channel<E> channel(Class<E> type) {
        return (Channel<E>) channels.computeIfAbsent(type, t -> new Channel<E>());
    }

    public static final class Channel<E> {
        private final List<WeakReference<Consumer<? super E>>> listeners = new CopyOnWriteArrayList<>();

        /** Adds a listener (once) without keeping it alive; the caller must hold on to it. */
        public synchronized void registerWeak(Consumer<? super E> listener) {
            listeners.removeIf(ref -> ref.get() == null || ref.get() == listener);
            listeners.add(new WeakReference<>(listener));
        }

        public void fire(E event) {
            for (WeakReference<Consumer<? super E>> ref : listeners) {
                Consumer<? super E> listener = ref.get();
                if (listener != null) listener.accept(event);
            }
        }
    }
}

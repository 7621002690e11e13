// Stand-in for Fabric API's ClientTickEvents: the stand-in client fires END_CLIENT_TICK at the end of every tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_310;

public final class ClientTickEvents {
    public static final EndTickEvent END_CLIENT_TICK = new EndTickEvent();

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }

    public static final class EndTickEvent {
        private final List<EndTick> listeners = new CopyOnWriteArrayList<>();

        public void register(EndTick listener) {
            listeners.add(listener);
        }

        /**
         * Fabric's real event has no fire method; callers there invoke listeners through invoker()
         * instead.
         */
        public void fire(class_310 client) {
            for (EndTick listener : listeners) {
                listener.onEndTick(client);
            }
        }
    }
}

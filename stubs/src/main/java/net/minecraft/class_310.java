// Stand-in for Minecraft's client (class_310): a short run loop of 20 ticks a second, in which a player joins
// half way; each tick ends by firing END_CLIENT_TICK.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static final int TICKS_BEFORE_JOIN = 5;
    private static final int TICKS_AFTER_JOIN = 5;

    /** The player; null until the player joins a world. */
    public class_746 field_1724;

    private final String username;
    private final String uuid;

    public class_310(String username, String uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    public void method_1514() throws InterruptedException {
        for (int tick = 0; tick < TICKS_BEFORE_JOIN + TICKS_AFTER_JOIN; tick++) {
            if (tick == TICKS_BEFORE_JOIN) {
                field_1724 = new class_746(username, uuid);
            }
            ClientTickEvents.END_CLIENT_TICK.fire(this);
            Thread.sleep(50);
        }
    }
}

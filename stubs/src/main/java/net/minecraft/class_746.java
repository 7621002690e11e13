// Stand-in for Minecraft's client player (class_746): its name and UUID.
package net.minecraft;

public class class_746 {
    private final String name;
    private final String uuid;

    public class_746(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public class_2561 method_5477() {
        return () -> name;
    }

    public String method_5845() {
        return uuid;
    }
}

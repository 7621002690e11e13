// Stand-in for Minecraft's server class, the type that ExampleMixin targets; no mixin is applied here.
package net.minecraft.server;

public class MinecraftServer {
}

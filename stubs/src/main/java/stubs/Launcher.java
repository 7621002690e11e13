// Stand-in for the game's launcher and Fabric Loader's start: it creates and calls the entrypoints that the
// fabric.mod.json files on the class path name, then runs the stand-in client. It weaves no mixins.
// Usage: Launcher [--gameDir DIR] --username NAME --uuid UUID
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class Launcher {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        FabricLoader.getInstance().setGameDir(Path.of(options.getOrDefault("--gameDir", ".")));

        List<JsonObject> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                entrypoints.add(JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints"));
            }
        }
        for (JsonObject mod : entrypoints) {
            for (Object entrypoint : create(mod, "main")) {
                ((ModInitializer) entrypoint).onInitialize();
            }
        }
        for (JsonObject mod : entrypoints) {
            for (Object entrypoint : create(mod, "client")) {
                ((ClientModInitializer) entrypoint).onInitializeClient();
            }
        }

        new class_310(options.get("--username"), options.get("--uuid")).method_1514();
    }

    private static List<Object> create(JsonObject entrypoints, String kind) throws Exception {
        List<Object> created = new ArrayList<>();
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                // Each entry must be a plain class name here; Fabric Loader also accepts objects
                // with an adapter and a value, and method or field references.
                created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }
}

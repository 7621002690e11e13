package com.lanvania.jhcc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvania.jhcc.mixin.ExampleMixin;
import com.lanvania.jhcc.mixin.client.ExampleClientMixin;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GameRun;

class LanvaNiaClientCoreClientTest {
    /**
     * GameRun joins only threads with this exact name. If the mod names its sender differently,
     * play returns at once, possibly with nothing received, and get(0) then throws.
     */
    private static final String SENDER_THREAD = "LanvaNia-Analytics-Sender-Thread";

    private static List<JsonObject> play(Path gameDir) throws Exception {
        return GameRun.play(gameDir, SENDER_THREAD);
    }

    private static String version(Path gameDir) throws Exception {
        // Reads only the first posted object, so it throws if the mod posted nothing.
        return play(gameDir).get(0).get("version").getAsString();
    }

    @Test
    void sendsOnceOnTheFirstTickWithAPlayer(@TempDir Path gameDir) throws Exception {
        Path jhc = Files.createDirectories(gameDir.resolve("config/jhc"));
        // There are two version files, and the expected "1.4.2" belongs to the later modification
        // time (1.7e12 ms against 1e12 ms). So the newest file wins, and its name without
        // ".jhc-ver" is the version.
        Files.setLastModifiedTime(Files.createFile(jhc.resolve("9.9.jhc-ver")), FileTime.fromMillis(1_000_000_000_000L));
        Files.setLastModifiedTime(Files.createFile(jhc.resolve("1.4.2.jhc-ver")), FileTime.fromMillis(1_700_000_000_000L));
        // The surrounding spaces are expected to be trimmed, giving "MyLauncher" in the payload.
        System.setProperty("minecraft.launcher.brand", " MyLauncher ");

        assertEquals(List.of(JsonParser.parseString("{\"playerName\":\"Steve\",\"playerUUID\":\"" + GameRun.UUID
                + "\",\"version\":\"1.4.2\",\"launcher\":\"MyLauncher\"}")), play(gameDir));
    }

    @Test
    void versionFallsBackInOrderAndNamesTheNote(@TempDir Path root) throws Exception {
        assertEquals("Unknown (Missing configDir)", version(Files.createDirectories(root.resolve("empty"))));

        // getParent gives the json folder itself, so config exists but config/jhc does not.
        // instance.json is preferred over manifest.json, and the note names both the source and
        // what was missing.
        Path json = Files.createDirectories(root.resolve("json/config")).getParent();
        Files.writeString(json.resolve("instance.json"), "{\"launcher\":{\"version\":\"2.1\"}}");
        Files.writeString(json.resolve("manifest.json"), "{\"version\":\"7.3\"}");
        assertEquals("2.1 (instance.json, Missing jhcDir)", version(json));

        // This is root/cfg/.minecraft, with config/jhc but no version file. instance.cfg is looked
        // for beside .minecraft, and its ManagedPackVersionName beats manifest.json.
        Path cfg = Files.createDirectories(root.resolve("cfg/.minecraft/config/jhc")).getParent().getParent();
        Files.writeString(cfg.resolveSibling("instance.cfg"), "name=Pack\nManagedPackVersionName=5.0\n");
        Files.writeString(cfg.resolve("manifest.json"), "{\"version\":\"7.3\"}");
        assertEquals("5.0 (instance.cfg, Missing version file)", version(cfg));

        Path manifest = Files.createDirectories(root.resolve("manifest"));
        Files.writeString(manifest.resolve("manifest.json"), "{\"version\":\"7.3\"}");
        assertEquals("7.3 (manifest.json, Missing configDir)", version(manifest));

        // A version file named only by the suffix is reported as invalid rather than falling back.
        Files.createFile(Files.createDirectories(root.resolve("invalid/config/jhc")).resolve(".jhc-ver"));
        assertEquals("Unknown (Version invalid)", version(root.resolve("invalid")));
    }

    @Test
    void launcherIsUnknownWhenTheBrandIsAbsentOrBlank(@TempDir Path gameDir) throws Exception {
        System.clearProperty("minecraft.launcher.brand");
        assertEquals("Unknown", play(gameDir).get(0).get("launcher").getAsString());
        System.setProperty("minecraft.launcher.brand", "  ");
        assertEquals("Unknown", play(gameDir).get(0).get("launcher").getAsString());
    }

    @Test
    void retriesEveryTenSecondsUntilTheServerAnswers2xx(@TempDir Path gameDir) throws Exception {
        GameRun.assertRetriesAfterAFailedPost(gameDir, SENDER_THREAD);
    }

    @Test
    void fabricModJsonRegistersBothMixinsThroughTheConfig() throws Exception {
        // The first "mixins" entry of fabric.mod.json names the mixin config resource, which is
        // read in turn.
        JsonObject config = resource(resource("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        String prefix = config.get("package").getAsString() + ".";

        assertEquals(ExampleMixin.class.getName(), prefix + config.getAsJsonArray("mixins").get(0).getAsString());
        assertEquals(ExampleClientMixin.class.getName(), prefix + config.getAsJsonArray("client").get(0).getAsString());
    }

    private static JsonObject resource(String name) throws Exception {
        // A missing resource gives a null stream here, so the reader constructor throws and the
        // test fails.
        try (InputStreamReader reader = new InputStreamReader(
                ClassLoader.getSystemResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}

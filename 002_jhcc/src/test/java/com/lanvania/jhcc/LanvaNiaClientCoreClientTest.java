package com.lanvania.jhcc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GameRun;

class LanvaNiaClientCoreClientTest {
    /**
     * This must equal the mod's sender thread name, because GameRun waits only for a thread with
     * this name.
     */
    private static final String SENDER_THREAD = "ClientCore-Analytics-Sender-Thread";

    private static List<JsonObject> play(Path gameDir) throws Exception {
        return GameRun.play(gameDir, SENDER_THREAD);
    }

    @Test
    void sendsOnceOnTheFirstTickWithAPlayer(@TempDir Path gameDir) throws Exception {
        Path jhc = Files.createDirectories(gameDir.resolve("config/jhc"));
        Files.setLastModifiedTime(Files.createFile(jhc.resolve("9.9.jhc-ver")), FileTime.fromMillis(1_000_000_000_000L));
        Files.setLastModifiedTime(Files.createFile(jhc.resolve("3.0.jhc-ver")), FileTime.fromMillis(1_700_000_000_000L));

        assertEquals(List.of(JsonParser.parseString(
                "{\"playerName\":\"Steve\",\"playerUUID\":\"" + GameRun.UUID + "\",\"version\":\"3.0\"}")), play(gameDir));
    }

    @Test
    void versionIsUnknownWithoutJhcDirOrVersionFile(@TempDir Path gameDir) throws Exception {
        // An empty game folder reports only the missing jhcDir. Once that folder exists without a
        // version file, the version is plain "Unknown" with no note.
        assertEquals("Unknown (Missing jhcDir)", play(gameDir).get(0).get("version").getAsString());
        Files.createDirectories(gameDir.resolve("config/jhc"));
        assertEquals("Unknown", play(gameDir).get(0).get("version").getAsString());
    }

    @Test
    void retriesEveryTenSecondsUntilTheServerAnswers2xx(@TempDir Path gameDir) throws Exception {
        GameRun.assertRetriesAfterAFailedPost(gameDir, SENDER_THREAD);
    }
}

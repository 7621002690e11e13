// Test helper for both mods' tests: runs the stand-in game as a player does, against a local analytics
// stand-in on a free port of 127.0.0.1 that the endpoint setting points at.
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GameRun {
    public static final String UUID = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

    private static final Queue<JsonObject> RECEIVED = new ConcurrentLinkedQueue<>();
    private static final Queue<Integer> ANSWERS = new ConcurrentLinkedQueue<>();

    static {
        try {
            HttpServer server = AnalyticsServer.start(0, object -> {
                RECEIVED.add(object);
                Integer status = ANSWERS.poll();
                return status == null ? 200 : status;
            });
            System.setProperty("lanvania.analytics.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the game with the mod in gameDir, player "Steve", and returns what the server received once the
     * mod's sender thread of that name has ended.
     */
    public static List<JsonObject> play(Path gameDir, String senderThread) throws Exception {
        RECEIVED.clear();
        Launcher.main(new String[] {"--gameDir", gameDir.toString(), "--username", "Steve", "--uuid", UUID});
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(senderThread)) {
                thread.join(30_000);
            }
        }
        return new ArrayList<>(RECEIVED);
    }

    /**
     * Plays with the server answering the first post with 500, and checks that the mod posts the same object
     * again at least 10 s later and stops once that post is answered with 200.
     */
    public static void assertRetriesAfterAFailedPost(Path gameDir, String senderThread) throws Exception {
        ANSWERS.add(500);
        long start = System.nanoTime();
        List<JsonObject> received = play(gameDir, senderThread);

        assertTrue(System.nanoTime() - start >= 10_000_000_000L);
        assertEquals(2, received.size());
        assertEquals(received.get(0), received.get(1));
    }
}

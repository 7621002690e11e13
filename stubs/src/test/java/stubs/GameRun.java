// Test helper for both mods' tests: runs the stand-in game as a player does, against a local analytics
// stand-in on a free port of 127.0.0.1 that the endpoint setting points at.
package stubs;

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

    /** The server answers the next post with this status instead of 200. */
    public static void answerNext(int status) {
        ANSWERS.add(status);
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
}

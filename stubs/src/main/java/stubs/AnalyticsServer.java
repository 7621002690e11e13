// Stand-in for the analytics server that the mod posts to. It listens on 127.0.0.1 and prints each JSON
// object that it receives on a line of its own; a body that is not a JSON object gets 400.
// Usage: AnalyticsServer PORT
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.ToIntFunction;

public final class AnalyticsServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), object -> {
            System.out.println(object);
            return 200;
        });
        System.err.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Hands each POSTed JSON object to the handler and answers with the status that the handler gives.
     */
    public static HttpServer start(int port, ToIntFunction<JsonObject> handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement element = null;
            try {
                element = JsonParser.parseString(body);
            } catch (JsonParseException ignored) {
                // Answered with 400 below.
            }
            int status;
            if (element != null && element.isJsonObject()) {
                status = handler.applyAsInt(element.getAsJsonObject());
            } else {
                System.out.println("400: not a JSON object: " + body);
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}

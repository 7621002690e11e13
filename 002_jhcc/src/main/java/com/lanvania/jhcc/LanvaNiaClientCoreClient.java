/*
 * On the first client tick where client.field_1724 is non-null, reports its method_5477 name
 * string, its method_5845 string and a version string to an HTTP endpoint. The tick callback sets
 * analyticsSent before doing anything else, and the flag is never reset, so one report is started
 * per initializer. detectVersion derives the version from file names in the config directory.
 * sendAnalyticsData then posts the values as JSON from a background thread that retries until it
 * gets a 2xx response.
 */
package com.lanvania.jhcc;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.StreamSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public class LanvaNiaClientCoreClient implements ClientModInitializer {

    // Konfiguration
    private static final String ANALYTICS_ENDPOINT = System.getProperty("lanvania.analytics.endpoint", "https://api.analytics-host.example/mc/jhc-player-analytics");
    private static final int RETRY_DELAY_MS = 10000; // 10 Sekunden bis nächster Versuch
    /**
     * One client is shared by every send thread; the endpoint comes from the
     * lanvania.analytics.endpoint system property when it is set, read once at class load.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private final AtomicBoolean analyticsSent = new AtomicBoolean(false);

    @Override
    public void onInitializeClient() {

        // Runs on every tick because field_1724 stays null until it is available; after the report
        // starts, the early return keeps later ticks cheap.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (analyticsSent.get() || client == null) {
                return;
            }

            class_746 player = client.field_1724;

            if (player != null) {
                // Set before the data is collected, so no later tick starts a second report, even
                // if a step below throws.
                analyticsSent.set(true);

                String playerName = player.method_5477().getString();
                String playerUUID = player.method_5845();
                String version = detectVersion();

                sendAnalyticsData(playerName, playerUUID, version);
            }
        });
    }

    /**
     * Sucht im 'config/jhc' Ordner nach der neuesten Datei mit der Endung '.jhc-ver'
     * und extrahiert den Dateinamen als Versions-String.
     * @return Die erkannte Version (z.B. "2.1.0"), "Unknown (Missing jhcDir)", wenn der Ordner fehlt,
     *         oder "Unknown", wenn nicht gefunden.
     */
    private String detectVersion() {
        // Any exception, such as an unreadable directory, is logged to stderr and falls through to
        // the plain "Unknown" result.
        try {
            // 1. Den Konfigurationsordner von Fabric finden
            Path configDir = FabricLoader.getInstance().getConfigDir();
            Path jhcDir = configDir.resolve("jhc");

            // Keeps a missing directory apart from a directory with no usable file, which yields
            // "Unknown".
            if (!Files.isDirectory(jhcDir)) {
                return "Unknown (Missing jhcDir)";
            }

            // 2. Dateien nach Endung filtern und die neueste Datei finden
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(jhcDir, "*.jhc-ver")) {
                // Pairs each matching file with its modification time and keeps the latest; e.g.
                // 2.0.0.jhc-ver modified earlier and 2.1.0.jhc-ver modified later yields "2.1.0".
                Optional<Path> newest = StreamSupport.stream(stream.spliterator(), false)
                        .map(p -> {
                            try {
                                FileTime ft = Files.getLastModifiedTime(p);
                                return new AbstractMap.SimpleEntry<>(p, ft);
                            } catch (IOException e) {
                                // A file whose time cannot be read is dropped by the nonNull
                                // filter, so it does not fail the whole lookup.
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .max(Comparator.comparing(Map.Entry::getValue)) // Findet die Datei mit der neuesten Zeit
                        .map(Map.Entry::getKey);

                if (newest.isPresent()) {
                    String fileName = newest.get().getFileName().toString();
                    if (fileName.endsWith(".jhc-ver")) {
                        // Gib den Teil des Namens *vor* der Endung zurück
                        return fileName.substring(0, fileName.length() - ".jhc-ver".length());
                    }
                }
            }

        } catch (Exception e) {
            System.err.println("[LanvaNiaClientCore] Versionserkennung fehlgeschlagen: " + e.getMessage());
        }

        return "Unknown";
    }

    /**
     * Sendet die gesammelten Daten an den konfigurierten HTTP-Endpunkt.
     */
    private void sendAnalyticsData(String playerName, String playerUUID, String version) {
        // Erstelle das JSON-Objekt
        JsonObject json = new JsonObject();
        // The request is built before the thread starts, so this JSON body is serialized once and
        // reused on every retry.
        json.add("playerName", new JsonPrimitive(playerName));
        json.add("playerUUID", new JsonPrimitive(playerUUID));
        json.add("version", new JsonPrimitive(version));

        // Erstelle die HTTP-Anfrage
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ANALYTICS_ENDPOINT))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                .build();

        // Starte den Sendevorgang im Hintergrundthread
        new Thread(() -> {
            // Stops only on a 2xx response or on an interrupt during the wait; there is no attempt
            // limit.
            while (true) {
                try {
                    HttpResponse<String> response = HTTP_CLIENT.send(
                            request,
                            HttpResponse.BodyHandlers.ofString()
                    );

                    // Prüfe auf Erfolg (Status 2xx)
                    int statusCode = response.statusCode();
                    // Any status from 200 to 299 ends the thread; e.g. 204 succeeds, while 301 or
                    // 500 is logged with its body and retried.
                    if (statusCode >= 200 && statusCode < 300) {
                        System.out.println("[LanvaNiaClientCore] Analytics-Daten erfolgreich gesendet. Version: " + version);
                        return; // Erfolg, beende den Thread
                    } else {
                        System.err.println("[LanvaNiaClientCore] Fehler beim Senden. Status: " + statusCode + " - " + response.body());
                    }

                } catch (IOException | InterruptedException e) {
                    // Catching InterruptedException here clears the interrupt flag, so the loop
                    // goes on to the wait below.
                    System.err.println("[LanvaNiaClientCore] Verbindung fehlgeschlagen oder Server nicht erreichbar: " + e.getMessage());
                }

                // Wenn nicht erfolgreich, warte 10 Sekunden vor erneutem Versuch
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the sleep's exception cleared before the
                    // thread exits.
                    Thread.currentThread().interrupt();
                    return; // Beende, falls der Thread unterbrochen wird
                }
            }
        }, "ClientCore-Analytics-Sender-Thread").start();
    }
}

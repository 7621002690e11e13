/*
 * On client start, registers a tick listener that waits until `client.field_1724` is non-null. It
 * then gathers that player's name and UUID, a version string and a launcher brand, and posts them
 * once as JSON to an HTTP endpoint. The version comes from the newest `*.jhc-ver` file in the
 * config directory. If that fails, it falls back to `instance.json`, `instance.cfg` or
 * `manifest.json`, with the first scan error appended. Posting runs on its own thread, which
 * retries every ten seconds until it gets a 2xx response.
 */
package com.lanvania.jhcc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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


/**
 * Read once at class load; the JVM system property `lanvania.analytics.endpoint` overrides the
 * built-in address.
 */
private static final String ANALYTICS_ENDPOINT = System.getProperty("lanvania.analytics.endpoint", "https://api.analytics.example/api/v1/mc/jhc-player-analytics");
private static final int RETRY_DELAY_MS = 10_000;
private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
/**
 * Never reset, so each client instance starts at most one sender thread.
 */
private final AtomicBoolean analyticsSent = new AtomicBoolean(false);

@Override
public void onInitializeClient() {

ClientTickEvents.END_CLIENT_TICK.register(client -> {
if (this.analyticsSent.get() || client == null) return;

class_746 player = client.field_1724;
if (player == null) return;

// Set before gathering and sending, so an exception in those steps still stops the listener from
// repeating the work on every later tick.
this.analyticsSent.set(true);

String playerName = player.method_5477().getString();
String playerUUID = player.method_5845();
String version = detectVersion();
String launcher = detectLauncher();

sendAnalyticsData(playerName, playerUUID, version, launcher);
});
}

private String detectLauncher() {
try {

String brand = System.getProperty("minecraft.launcher.brand");
// A missing or blank property gives "Unknown"; for example, "  " trims to "" and is rejected.
if (brand == null) return "Unknown";
brand = brand.trim();
if (brand.isBlank()) return "Unknown";
return brand;
} catch (Exception ignored) {
return "Unknown";
}
}

private String detectVersion() {
String jhcVerError = null;

try {
Path configDir = FabricLoader.getInstance().getConfigDir();
if (!Files.isDirectory(configDir)) {
jhcVerError = "Missing configDir";
System.err.println("[LanvaNiaClientCore] Missing configDir: " + configDir);
} else {
Path jhcDir = configDir.resolve("jhc");
if (!Files.isDirectory(jhcDir)) {
jhcVerError = "Missing jhcDir";
System.err.println("[LanvaNiaClientCore] Missing jhcDir: " + jhcDir);
} else {
// The name of the most recently modified *.jhc-ver file carries the version
try (DirectoryStream<Path> stream = Files.newDirectoryStream(jhcDir, "*.jhc-ver")) {
// Files whose modification time can't be read become null and are filtered out; `max` on
// `FileTime` then picks the newest remaining file.
Optional<Path> newest = StreamSupport.stream(stream.spliterator(), false)
.map(p -> {
try {
FileTime ft = Files.getLastModifiedTime(p);
return new AbstractMap.SimpleEntry<>(p, ft);
} catch (IOException ignored) {
return null;
}
})
.filter(Objects::nonNull)
.max(Comparator.comparing(Map.Entry::getValue))
.map(Map.Entry::getKey);

if (newest.isEmpty()) {
jhcVerError = "Missing version file";
System.err.println("[LanvaNiaClientCore] Missing version file: Keine *.jhc-ver Datei gefunden in " + jhcDir);
} else {
String fileName = newest.get().getFileName().toString();
// The glob already limits matches to this suffix, so this branch only guards the substring below.
if (!fileName.endsWith(".jhc-ver")) {
jhcVerError = "Scan error: Unexpected filename";
System.err.println("[LanvaNiaClientCore] Scan error: Unerwarteter Dateiname: " + fileName);
} else {
// For example, "2.4.1.jhc-ver" yields "2.4.1"; a file named just ".jhc-ver" yields "" and is
// reported as invalid.
String ver = fileName.substring(0, fileName.length() - ".jhc-ver".length());
if (ver.isBlank()) {
jhcVerError = "Version invalid";
System.err.println("[LanvaNiaClientCore] Version invalid: Version ist leer (Dateiname: " + fileName + ")");
} else {
return ver;
}
}
}
}
}
}
} catch (Exception ex) {
// `getMessage()` may be null, giving "Scan error: null".
jhcVerError = "Scan error: " + ex.getMessage();
System.err.println("[LanvaNiaClientCore] Versionserkennung fehlgeschlagen: " + ex.getMessage());
}

// Fall back to the launcher's instance metadata
try {
Path instanceRoot = FabricLoader.getInstance().getGameDir();

 // Expects a JSON object with a `launcher` object whose `version` is a non-blank primitive; any
 // other shape falls through to the next source.
 Path instanceJson = instanceRoot.resolve("instance.json");
if (Files.isRegularFile(instanceJson)) {
try {
String content = Files.readString(instanceJson);
JsonElement el = JsonParser.parseString(content);
if (el != null && el.isJsonObject()) {
JsonObject root = el.getAsJsonObject();
JsonElement launcherEl = root.get("launcher");
if (launcherEl != null && launcherEl.isJsonObject()) {
JsonObject launcherObj = launcherEl.getAsJsonObject();
JsonElement verEl = launcherObj.get("version");
if (verEl != null && verEl.isJsonPrimitive()) {
String v = verEl.getAsString();
if (v != null && !v.isBlank()) {
return v + " (instance.json" + (jhcVerError != null ? ", " + jhcVerError : "") + ")";
}
}
}
}
} catch (Exception ex) {
System.err.println("[LanvaNiaClientCore] Launcher-Version aus instance.json konnte nicht gelesen werden: " + ex.getMessage());
}
}

 
// `instance.cfg` is looked up one level above the game directory, not inside it.
Path parent = instanceRoot.getParent();
if (parent != null) {
Path instanceCfg = parent.resolve("instance.cfg");
if (Files.isRegularFile(instanceCfg)) {
try {
for (String line : Files.readAllLines(instanceCfg)) {
// The first line with this prefix and a non-blank value wins; blank values keep the scan going.
if (line != null && line.startsWith("ManagedPackVersionName=")) {
String v = line.substring("ManagedPackVersionName=".length()).trim();
if (!v.isBlank()) {
return v + " (instance.cfg" + (jhcVerError != null ? ", " + jhcVerError : "") + ")";
}
}
}
} catch (Exception ex) {
System.err.println("[LanvaNiaClientCore] Launcher-Version aus instance.cfg konnte nicht gelesen werden: " + ex.getMessage());
}
}
}

// Last fallback: a top-level `version` primitive in `manifest.json` in the game directory.
Path manifestJson = instanceRoot.resolve("manifest.json");
if (Files.isRegularFile(manifestJson)) {
try {
String content = Files.readString(manifestJson);
JsonElement el = JsonParser.parseString(content);
if (el != null && el.isJsonObject()) {
JsonObject root = el.getAsJsonObject();
JsonElement verEl = root.get("version");
if (verEl != null && verEl.isJsonPrimitive()) {
String v = verEl.getAsString();
if (v != null && !v.isBlank()) {
return v + " (manifest.json" + (jhcVerError != null ? ", " + jhcVerError : "") + ")";
}
}
}
} catch (Exception ex) {
System.err.println("[LanvaNiaClientCore] Launcher-Version aus manifest.json konnte nicht gelesen werden: " + ex.getMessage());
}
}
} catch (Exception ex) {
System.err.println("[LanvaNiaClientCore] Launcher-Check fehlgeschlagen: " + ex.getMessage());
}

// Reached when no source produced a version; the scan error, if any, is kept in parentheses.
if (jhcVerError != null) {
return "Unknown (" + jhcVerError + ")";
}
return "Unknown";
}

private void sendAnalyticsData(String playerName, String playerUUID, String version, String launcher) {
JsonObject json = new JsonObject();
json.add("playerName", new JsonPrimitive(playerName));
json.add("playerUUID", new JsonPrimitive(playerUUID));
json.add("version", new JsonPrimitive(version));
json.add("launcher", new JsonPrimitive(launcher));

// Built once and reused for every retry; a malformed endpoint makes `URI.create` throw here, on
// the tick thread.
HttpRequest request = HttpRequest.newBuilder()
.uri(URI.create(ANALYTICS_ENDPOINT))
.header("Content-Type", "application/json")
.POST(HttpRequest.BodyPublishers.ofString(json.toString()))
.build();

// Retries until the server accepts the data or the thread is interrupted
Thread senderThread = new Thread(() -> {
// The loop ends only on a 2xx response or an interrupt during the sleep; errors and non-2xx
// statuses are logged and retried after the delay.
while (true) {
try {
HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
int statusCode = response.statusCode();

if (statusCode >= 200 && statusCode < 300) {
System.out.println("[LanvaNiaClientCore] Analytics-Daten erfolgreich gesendet. Version: " + version + ", Launcher: " + launcher);
break;
} else {
System.err.println("[LanvaNiaClientCore] Fehler beim Senden. Status: " + statusCode + " - " + response.body());
}
} catch (IOException | InterruptedException e) {
System.err.println("[LanvaNiaClientCore] Verbindung fehlgeschlagen oder Server nicht erreichbar: " + e.getMessage());
}

try {
Thread.sleep(RETRY_DELAY_MS);
} catch (InterruptedException e) {
// Restores the interrupt status before leaving the loop.
Thread.currentThread().interrupt();
break;
}
}
}, "LanvaNia-Analytics-Sender-Thread");

senderThread.start();
}

}

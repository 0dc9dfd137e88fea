/*
 * Serves canned firmware, device and region answers over loopback HTTP, built from JSON files on
 * the class path that are read once in the constructor, which throws if devices.json, regions.json
 * or firmware.json is missing. A single handler on HttpServer threads sends each request by path
 * to a helper. The helper builds its reply from the shared maps under the instance lock, so tests
 * may add devices or updates and read requests() or posted() while requests are in flight. bind
 * records the port picked on the first start(), which lets setAvailable(true) listen again on that
 * same port after stop(). setAvailable(true) does nothing before the first start(), while the port
 * is still 0. Any RuntimeException raised inside the handler is printed and answered 500 with no
 * body.
 */
package com.nordalio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the maker's firmware/device web server (the one UgiServer calls), which cannot be
 * had. The tests and the example's runner start one, then point the SDK at it:
 * {@code UgiServer.getSingleton().setServerUrlBase(server.start())}.
 *
 * It listens on 127.0.0.1 on an ephemeral port (JDK com.sun.net.httpserver) and computes each
 * answer from the request and its own data files (class path resources under
 * com/nordalio/stubs/server/, kept in stubs/resources):
 * <ul>
 * <li>GET /firmware/devices?platform=android&amp;model=M: devices.json with only the entries that
 *     list M exactly or a prefix of M (DeviceInfo's matching); no match gives "devices":[].</li>
 * <li>POST /firmware/deviceAutoConfig, /firmware/deviceFirstConnection: the JSON body is kept
 *     ({@link #posted}) and answered 200 "OK".</li>
 * <li>GET /firmware/regions?...&amp;all=B: regions.json; entries marked "testingOnly" only when
 *     all=true (the mark itself is not sent). Units: frequencies kHz, times ms, maxPower dBm,
 *     TARI/TRCal ns, linkFreq kHz.</li>
 * <li>GET /firmware/info?...&amp;serialNumber=S&amp;channel=C: firmware.json's list for channel C,
 *     leaving out updates whose readerSerialNumbers do not hold S; unknown channel 404.</li>
 * <li>GET /firmware/update/NAME?...&amp;serialNumber=S: the update file, i.e. the preamble
 *     "UGrokIt.e1.f1.LENGTH.MD5" computed here, a newline, then the plain content
 *     firmware/NAME-without-.ugif.hex. Names not on any channel, or restricted to other readers,
 *     404.</li>
 * </ul>
 * Anything else 404 (wrong method 405), with an empty body.
 *
 * Update names are "NordaLio-MAJOR.MINOR.BUILD-MM-dd-yyyy.ugif"; the compatibility string is a
 * comma-separated list of reader hardware types named as in Ugi.ReaderHardwareTypes ("GROKKER").
 */
public final class ServerStandIn {

    private static final String DATA = "com/nordalio/stubs/server/";

    private final JsonObject devices = data("devices.json");
    private final JsonArray regions = data("regions.json").getAsJsonArray("regions");
    private final Map<String, List<String>> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> updates = new LinkedHashMap<>();
    private final Map<String, String> addedContent = new HashMap<>();
    private final Map<String, List<String>> posted = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private int port;

    public ServerStandIn() {
        JsonObject firmware = data("firmware.json");
        for (Map.Entry<String, JsonElement> c : firmware.getAsJsonObject("channels").entrySet())
            for (JsonElement name : c.getValue().getAsJsonArray())
                channels.computeIfAbsent(c.getKey(), k -> new ArrayList<>()).add(name.getAsString());
        for (JsonElement u : firmware.getAsJsonArray("updates"))
            updates.put(u.getAsJsonObject().get("name").getAsString(), u.getAsJsonObject());
    }

    // ---- control, for tests and the example ----

    /** Starts listening (if not already) and returns the base URL, "http://127.0.0.1:PORT". */
    public synchronized String start() throws IOException {
        if (server == null)
            bind(port);
        return baseUrl();
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** false: stop listening, so requests fail to connect (status 0); true: listen again on the same port. */
    public synchronized void setAvailable(boolean available) throws IOException {
        if (!available)
            stop();
        else if (server == null && port != 0)
            bind(port);
    }

    /** Every request received, as "METHOD /path?query", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The JSON bodies posted to path (e.g. "/firmware/deviceFirstConnection"), oldest first. */
    public synchronized List<String> posted(String path) {
        return new ArrayList<>(posted.getOrDefault(path, new ArrayList<>()));
    }

    /** Adds a device entry, JSON as in devices.json: {"name","models":[..],"configuration":{..}}. */
    public synchronized void addDevice(String deviceJson) {
        JsonObject device = parse(deviceJson).getAsJsonObject();
        if (!device.has("models") || !device.get("models").isJsonArray() || !device.has("configuration"))
            throw new IllegalArgumentException("A device needs \"models\" and \"configuration\" (the SDK reads them unchecked)");
        devices.getAsJsonArray("devices").add(device);
    }

    /**
     * Adds an update to a channel (created if new), entry JSON as in firmware.json
     * ({"name","protocol","compatibility","notes","readerSerialNumbers"?}), with its plain content.
     */
    public synchronized void addUpdate(String channel, String entryJson, String content) {
        JsonObject entry = parse(entryJson).getAsJsonObject();
        String name = entry.get("name").getAsString();
        updates.put(name, entry);
        addedContent.put(name, content);
        channels.computeIfAbsent(channel, k -> new ArrayList<>()).add(name);
    }

    /** The bytes of an update file with plain (encoding 1) content: preamble line, then content. */
    public static byte[] ugif(String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        StringBuilder md5 = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                md5.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        byte[] head = ("UGrokIt.e1.f1." + data.length + "." + md5 + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] file = new byte[head.length + data.length];
        System.arraycopy(head, 0, file, 0, head.length);
        System.arraycopy(data, 0, file, head.length, data.length);
        return file;
    }

    // ---- serving ----

    private void bind(int p) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                requests.add(method + " " + ex.getRequestURI());
            }
            boolean get = method.equals("GET");

            switch (path) {
                case "/firmware/devices":
                    if (!get) reply(ex, 405, null);
                    else if (q.get("model") == null) reply(ex, 400, null);
                    else reply(ex, 200, devicesFor(q.get("platform"), q.get("model")));
                    return;
                case "/firmware/deviceAutoConfig":
                case "/firmware/deviceFirstConnection":
                    if (get) { reply(ex, 405, null); return; }
                    String json = new String(body, StandardCharsets.UTF_8);
                    try {
                        parse(json).getAsJsonObject();
                    } catch (RuntimeException bad) {
                        reply(ex, 400, null);
                        return;
                    }
                    synchronized (this) {
                        posted.computeIfAbsent(path, k -> new ArrayList<>()).add(json);
                    }
                    reply(ex, 200, new JsonPrimitive("OK"));
                    return;
                case "/firmware/regions":
                    reply(ex, get ? 200 : 405, get ? regionsFor("true".equalsIgnoreCase(q.get("all"))) : null);
                    return;
                case "/firmware/info":
                    JsonObject info = get ? updatesFor(q.get("channel"), serial(q)) : null;
                    reply(ex, !get ? 405 : info == null ? 404 : 200, info);
                    return;
                default:
                    byte[] file = get && path.startsWith("/firmware/update/")
                            ? updateFile(path.substring("/firmware/update/".length()), serial(q)) : null;
                    if (file == null) {
                        ex.sendResponseHeaders(404, -1);
                    } else {
                        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        ex.sendResponseHeaders(200, file.length);
                        ex.getResponseBody().write(file);
                    }
            }
        } catch (RuntimeException bug) {
            bug.printStackTrace();                // e.g. a malformed entry added by a test
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject devicesFor(String platform, String model) {
        JsonObject answer = new JsonObject();
        answer.add("version", devices.get("version"));
        answer.add("date", devices.get("date"));
        JsonArray found = new JsonArray();
        if ("android".equals(platform)) {
            for (JsonElement d : devices.getAsJsonArray("devices")) {
                for (JsonElement m : d.getAsJsonObject().getAsJsonArray("models")) {
                    if (model.startsWith(m.getAsString())) {       // exact, or a listed prefix
                        found.add(d.deepCopy());
                        break;
                    }
                }
            }
        }
        answer.add("devices", found);
        return answer;
    }

    private synchronized JsonObject regionsFor(boolean all) {
        JsonArray list = new JsonArray();
        for (JsonElement r : regions) {
            JsonObject region = r.getAsJsonObject().deepCopy();
            JsonElement testing = region.remove("testingOnly");
            if (all || testing == null || !testing.getAsBoolean())
                list.add(region);
        }
        JsonObject answer = new JsonObject();
        answer.add("regions", list);
        return answer;
    }

    /** null for an unknown channel. */
    private synchronized JsonObject updatesFor(String channel, Integer serialNumber) {
        List<String> names = channels.get(channel);
        if (names == null)
            return null;
        JsonArray list = new JsonArray();
        for (String name : names)
            if (allowed(updates.get(name), serialNumber))
                list.add(updates.get(name).deepCopy());
        JsonObject answer = new JsonObject();
        answer.addProperty("channel", channel);
        answer.add("updates", list);
        return answer;
    }

    /** null when the name is on no channel, is not for this reader, or has no content. */
    private byte[] updateFile(String name, Integer serialNumber) {
        String content;
        synchronized (this) {
            JsonObject entry = updates.get(name);
            boolean listed = channels.values().stream().anyMatch(names -> names.contains(name));
            if (entry == null || !listed || !allowed(entry, serialNumber))
                return null;
            content = addedContent.get(name);
        }
        if (content == null && name.endsWith(".ugif"))
            content = read("firmware/" + name.substring(0, name.length() - ".ugif".length()) + ".hex");
        return content == null ? null : ugif(content);
    }

    private static boolean allowed(JsonObject entry, Integer serialNumber) {
        JsonArray readers = entry.getAsJsonArray("readerSerialNumbers");
        return readers == null || (serialNumber != null && readers.contains(new JsonPrimitive(serialNumber)));
    }

    private static Integer serial(Map<String, String> q) {
        try {
            return Integer.valueOf(q.get("serialNumber"));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static void reply(HttpExchange ex, int status, JsonElement json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // ---- data files ----

    private static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    private static JsonObject data(String name) {
        String json = read(name);
        if (json == null)
            throw new IllegalStateException("Server data " + DATA + name + " is not on the class path");
        return parse(json).getAsJsonObject();
    }

    /** A data file from the class path (stubs/resources); null if there is none. */
    private static String read(String name) {
        try {
            InputStream in = ServerStandIn.class.getClassLoader().getResourceAsStream(DATA + name);
            if (in == null)
                return null;
            try (in) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Reading server data " + name, ex);
        }
    }
}

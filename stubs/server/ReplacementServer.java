/*
 * Stand-in for the video service's hosts, which cannot be reached here: the metadata API, the
 * HLS meta host, the media host, the license servers and the report API. One local HTTPS server answers them all on
 * port 443, telling them apart by the Host header; a hosts file points their names at this
 * machine and src/main/res/raw/trusted_keystore trusts its certificate (stubs/server/server.p12).
 * The cast meta API (dev.video-host.example) answers a playbackInfo with its video's metadata.
 * Each answer is computed from the request and from the files in stubs/server/data.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    static final Path DATA = Paths.get("stubs", "server", "data");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static HttpsServer server;
    private static final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> licenseRequests = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> mediaRequests = Collections.synchronizedList(new ArrayList<>());

    private ReplacementServer() {
    }

    /** Starts the server once per process. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get("stubs", "server", "server.p12").toFile())) {
            keys.load(in, "replacement".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "replacement".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ReplacementServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Stops the server, as a device that has lost its network sees it; start() starts it again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The bodies posted to the report API, oldest first. */
    public static List<String> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    /** The paths of the media files asked for, oldest first. */
    public static List<String> mediaRequests() {
        synchronized (mediaRequests) {
            return new ArrayList<>(mediaRequests);
        }
    }

    /** The license requests, oldest first, each as its host and its token's JSON. */
    public static List<String> licenseRequests() {
        synchronized (licenseRequests) {
            return new ArrayList<>(licenseRequests);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            URI uri = exchange.getRequestURI();
            switch (host) {
                case "dev.media-host.example":
                    metadata(exchange, uri.getPath());
                    break;
                case "dev.video-host.example":
                    castMetadata(exchange, uri.getRawPath());
                    break;
                case "media-meta.example":
                    hlsMeta(exchange, uri.getQuery());
                    break;
                case "cdn.media-host.example":
                    media(exchange, uri.getPath());
                    break;
                case "www.video-service.example":
                    report(exchange);
                    break;
                case "license.media-host.example":
                case "fallback.media-host.example":
                    if (uri.getPath().equals("/api/provision")) provision(exchange, uri.getQuery());
                    else license(exchange, host, uri.getPath());
                    break;
                default:
                    send(exchange, 404, "text/plain", ("no host " + host).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The video's metadata file without its server-side "access" part, or null. */
    static JSONObject video(String id) throws IOException, JSONException {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) return null;
        Path file = DATA.resolve("videos").resolve(id + ".json");
        if (!Files.isRegularFile(file)) return null;
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** GET /api/meta/{id}[/player/{playerId}], with the video's otp, if any, in the "otp" header. */
    private static void metadata(HttpExchange exchange, String path) throws IOException, JSONException {
        Matcher matcher = Pattern.compile("/api/meta/([^/]+)(/player/[^/]+)?").matcher(path);
        JSONObject video = matcher.matches() ? video(matcher.group(1)) : null;
        if (video == null) {
            sendJson(exchange, 404, new JSONObject().put("message", "No video at " + path));
            return;
        }
        String otp = exchange.getRequestHeaders().getFirst("otp");
        if (otp != null && !otp.equals(video.getJSONObject("access").getString("otp"))) {
            sendJson(exchange, 403, new JSONObject().put("message", "The otp does not open this video"));
            return;
        }
        video.remove("access");
        sendJson(exchange, 200, video);
    }

    /** GET /api/meta/{URL-encoded playbackInfo}: the cast meta API, the metadata of the video it names. */
    private static void castMetadata(HttpExchange exchange, String rawPath) throws IOException, JSONException {
        JSONObject video = null;
        if (rawPath.startsWith("/api/meta/")) {
            String playbackInfo = URLDecoder.decode(rawPath.substring("/api/meta/".length()), "UTF-8");
            try {
                video = video(new JSONObject(new String(Base64.getDecoder().decode(playbackInfo), StandardCharsets.UTF_8)).getString("videoId"));
            } catch (IllegalArgumentException | JSONException e) {
                video = null;
            }
        }
        if (video == null) {
            sendJson(exchange, 404, new JSONObject().put("message", "No video at " + rawPath));
            return;
        }
        video.remove("access");
        sendJson(exchange, 200, video);
    }

    /** GET /a/?p=hls&o={id}: the HLS video's playback data, Base64 JSON, errors included. */
    private static void hlsMeta(HttpExchange exchange, String query) throws IOException, JSONException {
        String kind = null;
        String id = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals("p")) kind = parts[1];
            if (parts.length == 2 && parts[0].equals("o")) id = parts[1];
        }
        JSONObject video = "hls".equals(kind) ? video(id) : null;
        JSONObject answer;
        int status = 200;
        if (!"hls".equals(kind)) {
            status = 400;
            answer = new JSONObject().put("message", "Unknown playback kind " + kind);
        } else if (video == null || !video.getJSONObject("urls").has("hlse")) {
            status = 404;
            answer = new JSONObject().put("message", "No HLS video " + id);
        } else {
            answer = new JSONObject().put("url", video.getJSONObject("urls").getString("hlse")).put("id", id)
                    .put("title", video.optString("title", null)).put("description", video.optString("description", null))
                    .put("duration", video.optString("duration", null));
            if (video.has("annotations")) answer.put("annotations", video.getJSONArray("annotations").toString());
            // the viewer's session with this host, which the player keeps for its later requests
            exchange.getResponseHeaders().add("Set-Cookie", "hls_session=" + id + "; Path=/");
        }
        send(exchange, status, "text/plain", Base64.getEncoder().encode(answer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** GET /media/{file}: a media file, or the byte range asked for. */
    private static void media(HttpExchange exchange, String path) throws IOException {
        mediaRequests.add(path);
        Path file = path.startsWith("/media/") ? DATA.resolve(path.substring(1)).normalize() : null;
        if (file == null || !file.startsWith(DATA.resolve("media")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            int start = Integer.parseInt(matcher.group(1));
            int end = matcher.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), data.length - 1);
            if (start >= data.length) {
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            byte[] part = new byte[end - start + 1];
            System.arraycopy(data, start, part, 0, part.length);
            send(exchange, 206, contentType(file), part);
        } else {
            send(exchange, 200, contentType(file), data);
        }
    }

    /** POST /api/playback/{report|status}: kept for reading back, and acknowledged. */
    private static void report(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("POST") || !path.matches("/api/playback/(report|status)")) {
            sendJson(exchange, 404, new JSONObject().put("message", "No report endpoint " + path));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        new JSONObject(body);
        posts.add(path.substring(path.lastIndexOf('/') + 1) + " " + body);
        sendJson(exchange, 200, new JSONObject().put("received", body.length()));
    }

    /**
     * POST /api/license with {"token": Base64 JSON}: the token names the video, its otp and the
     * device's key request; the answer is the license for that request, or the refusal or
     * failure that the video's "access" data gives.
     */
    private static void license(HttpExchange exchange, String host, String path) throws IOException, JSONException {
        if (!exchange.getRequestMethod().equals("POST") || !path.equals("/api/license")) {
            sendJson(exchange, 404, new JSONObject().put("message", "No license endpoint " + path));
            return;
        }
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject token = new JSONObject(new String(Base64.getDecoder().decode(request.getString("token")), StandardCharsets.UTF_8));
        licenseRequests.add(host + " " + token);
        // the video is named by its id or by the playbackInfo that holds it
        String videoId = token.has("videoId") ? token.getString("videoId") : token.has("playbackInfo")
                ? new JSONObject(new String(Base64.getDecoder().decode(token.getString("playbackInfo")), StandardCharsets.UTF_8)).getString("videoId")
                : null;
        JSONObject video = video(videoId);
        if (video == null) {
            sendJson(exchange, 404, new JSONObject().put("message", "No video " + videoId));
            return;
        }
        JSONObject access = video.getJSONObject("access");
        JSONObject keyRequest = new JSONObject(new String(Base64.getDecoder().decode(token.getString("payload")), StandardCharsets.UTF_8));
        JSONObject failures = access.optJSONObject("licenseFailure");
        if (failures != null && failures.has(host)) {
            sendJson(exchange, failures.getInt(host), new JSONObject().put("message", "License server failure"));
        } else if (!access.getString("otp").equals(token.optString("otp"))) {
            sendJson(exchange, 403, new JSONObject().put("code", 2002).put("message", "The otp does not open this video"));
        } else if (access.has("refusal") && (!access.has("refuseLevel") || access.getString("refuseLevel").equals(keyRequest.getString("level")))) {
            sendJson(exchange, 403, access.getJSONObject("refusal"));
        } else {
            // a server that mixes up its sessions answers for another one
            String session = access.optBoolean("mixesUpSessions") ? "another-" + keyRequest.getString("session") : keyRequest.getString("session");
            JSONObject license = new JSONObject().put("session", session)
                    .put("level", keyRequest.getString("level")).put("type", keyRequest.getString("type"))
                    .put("licenseDurationSec", access.optLong("licenseDurationSec", 86400)).put("playbackDurationSec", 3600);
            JSONObject answer = new JSONObject()
                    .put("license", Base64.getEncoder().encodeToString(license.toString().getBytes(StandardCharsets.UTF_8)))
                    .put("tags", new JSONObject().put("video", video.getString("id")).toString())
                    .put("metaData", Base64.getEncoder().encodeToString(
                            ("session:" + (access.optBoolean("enforcementBlocked") ? "01" : "00")).getBytes(StandardCharsets.UTF_8)));
            if (access.has("annotationCode")) answer.put("annotationCode", access.getString("annotationCode"));
            if (access.has("lastResumeTime")) answer.put("lastResumeTime", access.getJSONObject("lastResumeTime"));
            sendJson(exchange, 200, answer);
        }
    }

    /** POST /api/provision?...&signedRequest=...: the device's certificate for its request. */
    private static void provision(HttpExchange exchange, String query) throws IOException {
        String request = query == null ? "" : query.replaceAll(".*signedRequest=", "");
        send(exchange, 200, "application/octet-stream", ("provisioned:" + request).getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".mpd")) return "application/dash+xml";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".vtt")) return "text/vtt";
        if (name.endsWith(".png")) return "image/png";
        return "video/mp4";
    }

    static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

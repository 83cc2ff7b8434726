/*
 * STAND-IN for the app's plain-HTTP hosts, which can't be reached from here. It is not those services: one HTTP
 * server on 127.0.0.1 that answers by the Host of each request.
 * - app.example: v6-ver.json (root, or v6-oem/<manufacture>/v6-ver.json), computed from the release that was
 *   published here (versionCode, versionName, descriptions) and the APK's sha256 and size at publishing time.
 * - updates.example: the files published here (the APK under v6-oem/<manufacture>/, modem firmware under
 *   Transmitter/), with an ETag, Range (206 + Content-Range, 416 past the end) and If-Range. The body is sent
 *   chunked, so that a connection cut mid-body (cutNextAfter) reaches the client as an error.
 * - logs.example (api/add_app_record, api/add_app_oplog_batch) and crash-upload.example (api/add_app_oplog):
 *   keeps every JSON object posted and answers {code, message, data}.
 * The report mail goes to SmtpStandIn beside it. Run by hand (JDK only; ports below 1024 need root):
 *   java stubs/jvm/apphosts/AppHosts.java --port 80 --release 2:2.0.0:path/to/app.apk
 * A hosts file (-Djdk.net.hosts.file=stubs/hosts) points the names here; the tests start it in-process on free
 * ports and reach it through http.proxyHost/http.proxyPort and mail.smtp.port.
 */
package apphosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppHosts {
    /** path on updates.example -> file bytes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** path on app.example -> v6-ver.json text. */
    public final Map<String, String> versions = new ConcurrentHashMap<>();
    /** Every request seen: "METHOD host path [Range: ...]". */
    public final List<String> requests = new ArrayList<>();
    /** Every body posted to the log hosts: "host path" -> the JSON objects, in order. */
    public final Map<String, List<String>> posted = new ConcurrentHashMap<>();
    private volatile long cutAfter = -1;
    private final HttpServer server;

    private AppHosts(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static AppHosts start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AppHosts hosts = new AppHosts(server);
        server.createContext("/", hosts::handle);
        server.start();
        return hosts;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Publishes a release: the APK under the name the app asks for (hhc-<manufacture>-v<name>.apk, or
     * hhc-neutral-v<name>.apk without one) and the v6-ver.json that describes it. Returns the APK's path.
     */
    public String publish(String manufacture, long code, String name, byte[] apk, String descEn, String descZh) {
        String dir = manufacture.isEmpty() ? "" : manufacture + "/";
        String apkPath = "/v6-oem/" + dir + "hhc-" + (manufacture.isEmpty() ? "neutral" : manufacture) + "-v" + name
                + ".apk";
        files.put(apkPath, apk);
        versions.put((dir.isEmpty() ? "/" : "/v6-oem/" + dir) + "v6-ver.json", "{\"versionCode\":" + code + ",\"versionName\":\"" + name
                + "\",\"sha256\":\"" + sha256(apk) + "\",\"size\":" + apk.length + ",\"versionDescEn\":\""
                + esc(descEn) + "\",\"versionDescZh\":\"" + esc(descZh) + "\"}");
        return apkPath;
    }

    /** The next file download breaks the connection after this many bytes of body, as a network cut does. */
    public void cutNextAfter(long bytes) {
        cutAfter = bytes;
    }

    /* ============ HTTP ============ */

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        // Servers merge repeated slashes: v6-oem//file is v6-oem/file.
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        String range = ex.getRequestHeaders().getFirst("Range");
        synchronized (requests) {
            requests.add(ex.getRequestMethod() + " " + host + " " + path + (range == null ? "" : " Range: " + range));
        }
        String method = ex.getRequestMethod();
        if (host.equals("app.example") && method.equals("GET") && versions.containsKey(path)) {
            reply(ex, 200, "application/json; charset=utf-8", versions.get(path));
        } else if (host.equals("updates.example") && method.equals("GET") && files.containsKey(path)) {
            file(ex, files.get(path), range);
        } else if ((host.equals("logs.example") && (path.equals("/api/add_app_record")
                || path.equals("/api/add_app_oplog_batch")))
                || (host.equals("crash-upload.example") && path.equals("/api/add_app_oplog"))) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!method.equals("POST") || !body.startsWith("{") || !body.endsWith("}")) {
                reply(ex, 400, "application/json", "{\"code\":400,\"message\":\"a JSON object is required\"}");
                return;
            }
            List<String> kept = posted.computeIfAbsent(host + " " + path, k -> new ArrayList<>());
            synchronized (kept) {
                kept.add(body);
                reply(ex, 200, "application/json", "{\"code\":0,\"message\":\"ok\",\"data\":{\"id\":"
                        + kept.size() + "}}");
            }
        } else {
            reply(ex, 404, "text/plain", "not found: " + host + path);
        }
    }

    private void file(HttpExchange ex, byte[] data, String range) throws IOException {
        String etag = "\"" + sha256(data).substring(0, 16) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        long start = 0;
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        // A Range is honoured when there is no If-Range or it names the current file; else the whole file.
        if (m != null && m.matches() && (ifRange == null || ifRange.equals(etag))) {
            start = Long.parseLong(m.group(1));
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.sendResponseHeaders(start > 0 ? 206 : 200, 0);
        OutputStream out = ex.getResponseBody();
        long cut = cutAfter;
        cutAfter = -1;
        int end = cut >= 0 ? (int) Math.min(data.length, start + cut) : data.length;
        out.write(data, (int) start, end - (int) start);
        out.flush();
        // Leaving without the closing chunk drops the connection mid-body.
        if (end < data.length) throw new IOException("connection cut after " + (end - start) + " bytes");
        ex.close();
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    public static void main(String[] args) throws Exception {
        int port = 80;
        String manufacture = "";
        List<String> releases = new ArrayList<>();
        for (int k = 0; k + 1 < args.length; k += 2) {
            if (args[k].equals("--port")) port = Integer.parseInt(args[k + 1]);
            else if (args[k].equals("--manufacture")) manufacture = args[k + 1];
            else if (args[k].equals("--release")) releases.add(args[k + 1]);
        }
        AppHosts hosts = start(port);
        for (String r : releases) {
            String[] p = r.split(":", 3);
            System.out.println("published " + hosts.publish(manufacture, Long.parseLong(p[0]), p[1],
                    Files.readAllBytes(Paths.get(p[2])), "", ""));
        }
        System.out.println("app.example, updates.example, logs.example, crash-upload.example on 127.0.0.1:"
                + hosts.port());
    }
}

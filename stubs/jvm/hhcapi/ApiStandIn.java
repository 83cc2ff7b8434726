/*
 * STAND-IN for the app's API host https://hhc.api.example (sign-in, licence, purchase and feedback), which can't
 * be reached from here. It is not that service: a plain HTTPS server on 127.0.0.1 that lets the app's code run.
 * - Sign-in: accounts are registered when the stand-in starts (--account PHONE_OR_EMAIL:CODE). No SMS or mail is
 *   sent; the code to sign in with is the account's registered code. A right code signs in and binds the device
 *   to the account; a wrong one is refused with a message. Device login answers by what it knows of the device:
 *   bound to a personal account -> 2011, unknown -> 2009 (no enterprise devices are registered here).
 * - Licence, trial, scope, purchase and entitlement: always "not licensed". It issues no licence, starts no
 *   trial, and no order is ever paid.
 * - Feedback threads and ratings are kept in memory, computed from the requests.
 * Every answer is {code, message, data}. Run by hand (JDK only): java stubs/jvm/hhcapi/ApiStandIn.java
 * --port 443 --account 13800000000:123456 ; it makes its certificate with keytool and prints the trust store.
 */
package hhcapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStandIn {
    public static final String HOST = "hhc.api.example";
    private static final String PASS = "changeit";
    private static final long TOKEN_TTL = 30L * 86400L;

    /** Registered accounts: phone or email -> code. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** token -> session (account, deviceId, guest). */
    final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    /** deviceId -> the account it was bound to by a sign-in. */
    public final Map<String, String> boundDevices = new ConcurrentHashMap<>();
    /** orderId -> order; never paid here. */
    public final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    /** feedback id -> thread (deviceId, contact, status, createdAt, updatedAt, messages, readUpTo). */
    public final Map<Long, Map<String, Object>> feedback = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> ratings = new CopyOnWriteArrayList<>();
    /** Every request path seen, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> webSessions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);
    private final HttpsServer server;

    private ApiStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the key store that {@link #certs} made in dir. */
    public static ApiStandIn start(int port, Path certDir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certs(certDir).resolve("server.p12").toFile())) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ApiStandIn api = new ApiStandIn(server);
        server.createContext("/", api::handle);
        server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Makes (once) with the JDK's keytool a self-signed certificate for {@link #HOST} (and api.deepseek.com, for
     * the chat API stand-in stubs/chat_api.py) in dir/server.p12, and
     * dir/trust.p12 that trusts it (password changeit); returns dir.
     */
    public static Path certs(Path dir) throws Exception {
        Path server = dir.resolve("server.p12");
        Path trust = dir.resolve("trust.p12");
        if (Files.exists(trust)) return dir;
        Files.createDirectories(dir);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-keystore", server.toString(), "-storetype", "PKCS12", "-storepass", PASS,
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:api.deepseek.com");
        Path crt = dir.resolve("server.crt");
        keytool(keytool, "-exportcert", "-rfc", "-keystore", server.toString(), "-storepass", PASS,
                "-alias", "server", "-file", crt.toString());
        keytool(keytool, "-importcert", "-noprompt", "-keystore", trust.toString(), "-storetype", "PKCS12",
                "-storepass", PASS, "-alias", HOST, "-file", crt.toString());
        return dir;
    }

    /** {@link #certs} in target/hhc-api-certs, trusted by this JVM's TLS, as a test's app JVM needs; returns the dir. */
    public static Path trustCerts() throws Exception {
        Path dir = certs(Paths.get("target", "hhc-api-certs"));
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        return dir;
    }

    private static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    /* ============ HTTP ============ */

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> body = raw.isBlank() ? new LinkedHashMap<>() : asMap(new Json(raw).value());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (path.startsWith("/v6/purchase/page/")) {
                page(ex, path.substring("/v6/purchase/page/".length()));
                return;
            }
            Object[] r = route(ex.getRequestMethod(), path, body, query, token, ex.getRequestHeaders().getFirst("Host"));
            reply(ex, 200, "application/json; charset=utf-8",
                    Json.write(obj("code", r[0], "message", r[1], "data", r[2])));
        } catch (Exception e) {
            reply(ex, 500, "application/json; charset=utf-8",
                    Json.write(obj("code", 500, "message", "stand-in error: " + e, "data", null)));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object[] route(String method, String path, Map<String, Object> b, Map<String, String> q, String token,
                           String host) {
        String deviceId = str(b.containsKey("deviceId") ? b.get("deviceId") : q.get("deviceId"));
        Map<String, Object> session = sessions.get(token);
        switch (method + " " + path) {
            case "POST /v6/auth/sms":
                return sendCode(str(b.get("phone")), "phone");
            case "POST /v6/auth/email/code":
                return sendCode(str(b.get("email")), "email");
            case "POST /v6/auth/login":
                return login(str(b.get("phone")), "phone", str(b.get("smsCode")), "smsCode", deviceId);
            case "POST /v6/auth/email/login":
                return login(str(b.get("email")), "email", str(b.get("emailCode")), "emailCode", deviceId);
            case "POST /v6/auth/device":
                if (deviceId.isEmpty()) return fail(1001, "deviceId is required", obj("field", "deviceId"));
                if (boundDevices.containsKey(deviceId)) {
                    return fail(2011, "This device is bound to a personal account; sign in with it.", null);
                }
                return fail(2009, "This device is not registered.", null);
            case "POST /v6/auth/guest":
                if (deviceId.isEmpty()) return fail(1001, "deviceId is required", obj("field", "deviceId"));
                if (boundDevices.containsKey(deviceId)) {
                    return fail(2011, "This device is bound to an account; sign in with it.", null);
                }
                return ok(newSession("", deviceId, true));
            case "POST /v6/auth/logout":
                if (session == null) return fail(2001, "Not signed in.", null);
                sessions.remove(token);
                return ok(obj());
            case "GET /v6/auth/profile":
                if (session == null) return fail(2001, "The session has expired.", null);
                return ok(profile(session));
            case "POST /v6/trial/start":
                if (session == null) return fail(2001, "The session has expired.", null);
                return fail(2014, "No trial or licence is issued here: not licensed.", profile(session));
            case "POST /v6/dd/resolve":
                if (session == null) return fail(2001, "The session has expired.", null);
                return fail(2014, "Not licensed for this DD.", profile(session));
            case "POST /v6/purchase/web-session":
                if (session == null) return fail(2001, "The session has expired.", null);
                String sid = UUID.randomUUID().toString().replace("-", "");
                webSessions.put(sid, token);
                return ok(obj("url", "https://" + (host == null ? HOST : host) + "/v6/purchase/page/" + sid,
                        "expiresAt", now() + 900));
            case "GET /v6/purchase/products":
                if (session == null) return fail(2001, "The session has expired.", null);
                return ok(obj("paymentMode", "alipay", "purchasable", true, "products", products(),
                        "current", profile(session)));
            case "POST /v6/purchase/orders":
                if (session == null) return fail(2001, "The session has expired.", null);
                return createOrder(session, str(b.get("productId")));
            case "POST /v6/feedback":
                return createFeedback(deviceId, b);
            case "GET /v6/feedback":
                return listFeedback(deviceId, intOf(q.get("page"), 1), intOf(q.get("size"), 20));
            case "POST /v6/rating":
                int rating = intOf(str(b.get("rating")), 0);
                if (rating < 1 || rating > 5) return fail(1001, "rating must be 1 to 5", obj("field", "rating"));
                ratings.add(b);
                return ok(obj("id", ids.getAndIncrement()));
            default:
                break;
        }
        if (method.equals("GET") && path.startsWith("/v6/purchase/orders/")) {
            if (session == null) return fail(2001, "The session has expired.", null);
            Map<String, Object> order = orders.get(path.substring("/v6/purchase/orders/".length()));
            if (order == null || !order.get("owner").equals(session.get("account") + "|" + session.get("deviceId"))) {
                return fail(404, "No such order.", null);
            }
            return ok(order);
        }
        if (path.startsWith("/v6/feedback/")) {
            String[] parts = path.substring("/v6/feedback/".length()).split("/");
            Map<String, Object> thread = feedback.get((long) intOf(parts[0], 0));
            if (thread == null || !thread.get("deviceId").equals(deviceId)) return fail(404, "No such feedback.", null);
            if (method.equals("GET") && parts.length == 1) {
                thread.put("readUpTo", lastAdminId(thread));
                return ok(obj("id", thread.get("id"), "status", thread.get("status"), "messages", thread.get("messages")));
            }
            if (method.equals("POST") && parts.length == 2 && parts[1].equals("message")) {
                String content = str(b.get("content")).trim();
                if (content.isEmpty()) return fail(1001, "content is required", obj("field", "content"));
                return ok(addMessage(thread, "user", content));
            }
        }
        return fail(404, "Unknown endpoint " + method + " " + path, null);
    }

    /* ============ sign-in ============ */

    private Object[] sendCode(String id, String field) {
        if (id.isEmpty()) return fail(1001, field + " is required", obj("field", field));
        // Nothing is sent: the code of a registered account is the one it was registered with.
        return ok(obj("retryAfter", 60));
    }

    private Object[] login(String id, String field, String code, String codeField, String deviceId) {
        if (id.isEmpty()) return fail(1001, field + " is required", obj("field", field));
        if (code.isEmpty()) return fail(1001, codeField + " is required", obj("field", codeField));
        if (deviceId.isEmpty()) return fail(1001, "deviceId is required", obj("field", "deviceId"));
        if (!code.equals(accounts.get(id))) return fail(1002, "Wrong " + field + " or code.", null);
        String bound = boundDevices.get(deviceId);
        if (bound != null && !bound.equals(id)) return fail(2002, "This device is bound to another account.", null);
        boundDevices.put(deviceId, id);
        return ok(newSession(id, deviceId, false));
    }

    private Map<String, Object> newSession(String account, String deviceId, boolean guest) {
        String token = UUID.randomUUID().toString();
        Map<String, Object> s = obj("account", account, "deviceId", deviceId, "guest", guest,
                "expiresAt", now() + TOKEN_TTL);
        sessions.put(token, s);
        Map<String, Object> data = profile(s);
        data.put("token", token);
        data.put("expiresAt", s.get("expiresAt"));
        return data;
    }

    /** The session's profile: never licensed, no trial, no enterprise asset. */
    private static Map<String, Object> profile(Map<String, Object> s) {
        String account = str(s.get("account"));
        boolean email = account.contains("@");
        return obj("phone", email ? "" : account, "email", email ? account : "", "companyCode", "",
                "autoLogin", false, "guestTrial", s.get("guest"), "licenseType", null, "licenseExpiresAt", 0,
                "licenseExpired", false, "licensePermanent", false, "advancedAllowed", false,
                "blockReason", "no_license", "trialAvailable", false);
    }

    /* ============ purchase: never paid ============ */

    private static List<Object> products() {
        List<Object> list = new ArrayList<>();
        String[][] plans = {{"year1", "1 year", "50000", "365"}, {"year2", "2 years", "80000", "730"},
                {"year3", "3 years", "100000", "1095"}};
        for (String[] p : plans) {
            list.add(obj("productId", p[0], "name", p[1], "priceCents", Long.parseLong(p[2]),
                    "price", Long.parseLong(p[2]) / 100.0, "currency", "CNY", "durationDays", Integer.parseInt(p[3]),
                    "type", "license"));
        }
        return list;
    }

    private Object[] createOrder(Map<String, Object> session, String productId) {
        for (Object o : products()) {
            Map<String, Object> p = asMap(o);
            if (!p.get("productId").equals(productId)) continue;
            String orderId = "SO" + System.currentTimeMillis() + ids.getAndIncrement();
            String account = str(session.get("account"));
            Map<String, Object> order = obj("orderId", orderId, "subjectType", "device",
                    "phone", account.contains("@") ? "" : account, "deviceId", session.get("deviceId"),
                    "plan", productId, "planName", p.get("name"), "amount", p.get("price"),
                    "amountCents", p.get("priceCents"), "currency", "CNY", "subject", "HHC licence " + p.get("name"),
                    "status", "pending", "paid", false, "expireAt", now() + 1800, "createdAt", now(), "paidAt", 0,
                    "paymentMode", "alipay");
            order.put("orderInfo", "out_trade_no=" + orderId + "&total_amount=" + p.get("price")
                    + "&subject=" + order.get("subject").toString().replace(' ', '+'));
            order.put("owner", account + "|" + session.get("deviceId"));
            orders.put(orderId, order);
            return ok(order);
        }
        return fail(1001, "Unknown product " + productId, obj("field", "productId"));
    }

    /** The purchase page of a web session: its plans, each a link that creates an order and hands it to the app. */
    private void page(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        Map<String, Object> session = sessions.get(webSessions.getOrDefault(parts[0], ""));
        if (session == null) {
            reply(ex, 404, "text/plain; charset=utf-8", "No such purchase session.");
            return;
        }
        if (parts.length == 3 && parts[1].equals("buy")) {
            Object[] r = createOrder(session, parts[2]);
            if (!r[0].equals(0)) {
                reply(ex, 404, "text/plain; charset=utf-8", String.valueOf(r[1]));
                return;
            }
            ex.getResponseHeaders().set("Location", "hhcapp://pay?orderId=" + asMap(r[2]).get("orderId"));
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h3>HHC licence</h3><ul>");
        for (Object o : products()) {
            Map<String, Object> p = asMap(o);
            html.append("<li><a href=\"/v6/purchase/page/").append(parts[0]).append("/buy/").append(p.get("productId"))
                    .append("\">").append(p.get("name")).append(" ¥").append(p.get("price")).append("</a></li>");
        }
        reply(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
    }

    /* ============ feedback ============ */

    private Object[] createFeedback(String deviceId, Map<String, Object> b) {
        String content = str(b.get("content")).trim();
        if (deviceId.isEmpty()) return fail(1001, "deviceId is required", obj("field", "deviceId"));
        if (content.isEmpty()) return fail(1001, "content is required", obj("field", "content"));
        long id = ids.getAndIncrement();
        Map<String, Object> thread = obj("id", id, "deviceId", deviceId, "contact", str(b.get("contact")),
                "status", "open", "createdAt", now(), "updatedAt", now(), "messages", new CopyOnWriteArrayList<>(),
                "readUpTo", 0L, "meta", b);
        feedback.put(id, thread);
        addMessage(thread, "user", content);
        return ok(obj("id", id));
    }

    /** Appends a message (role "user" or "admin") to a thread; an admin message marks the thread replied. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> addMessage(Map<String, Object> thread, String role, String content) {
        Map<String, Object> m = obj("id", ids.getAndIncrement(), "role", role, "content", content, "createdAt", now());
        synchronized (thread) {
            ((List<Object>) thread.get("messages")).add(m);
            thread.put("updatedAt", now());
            thread.put("status", "admin".equals(role) ? "replied" : "open");
        }
        return m;
    }

    private Object[] listFeedback(String deviceId, int page, int size) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> t : feedback.values()) {
            if (t.get("deviceId").equals(deviceId)) mine.add(t);
        }
        mine.sort((x, y) -> Long.compare((Long) y.get("id"), (Long) x.get("id")));
        List<Object> items = new ArrayList<>();
        int unreadTotal = 0;
        for (int i = 0; i < mine.size(); i++) {
            Map<String, Object> t = mine.get(i);
            int unread = 0;
            Object lastReply = null;
            for (Object o : (List<?>) t.get("messages")) {
                Map<String, Object> m = asMap(o);
                if (!"admin".equals(m.get("role"))) continue;
                lastReply = m;
                if ((Long) m.get("id") > (Long) t.get("readUpTo")) unread++;
            }
            unreadTotal += unread;
            if (i < (page - 1) * size || i >= page * size) continue;
            String first = str(asMap(((List<?>) t.get("messages")).get(0)).get("content"));
            items.add(obj("id", t.get("id"), "status", t.get("status"), "createdAt", t.get("createdAt"),
                    "updatedAt", t.get("updatedAt"), "summary", first.length() > 60 ? first.substring(0, 60) : first,
                    "unread", unread, "lastReply", lastReply));
        }
        return ok(obj("items", items, "total", mine.size(), "unreadTotal", unreadTotal));
    }

    private static long lastAdminId(Map<String, Object> thread) {
        long last = 0;
        for (Object o : (List<?>) thread.get("messages")) {
            Map<String, Object> m = asMap(o);
            if ("admin".equals(m.get("role"))) last = (Long) m.get("id");
        }
        return last;
    }

    /* ============ helpers ============ */

    private static Object[] ok(Object data) {
        return new Object[] {0, "ok", data};
    }

    private static Object[] fail(int code, String message, Object data) {
        return new Object[] {code, message, data};
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static int intOf(String s, int dflt) {
        try {
            return (int) Double.parseDouble(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Just enough JSON for these requests and answers. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    skip();
                    String k = (String) value();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        } else if (ch == 'r') {
                            ch = '\r';
                        } else if (ch == 'b') {
                            ch = '\b';
                        } else if (ch == 'f') {
                            ch = '\f';
                        }
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (e.getKey().equals("owner") || e.getKey().equals("readUpTo")) continue; // kept on the server
                    if (b.length() > 1) b.append(',');
                    b.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object v : (List<?>) o) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(v));
                }
                return b.append(']').toString();
            }
            if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            StringBuilder b = new StringBuilder("\"");
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }

    /** Runs the stand-in by hand: --port N (443), --certs DIR (target/hhc-api-certs), --account ID:CODE ... */
    public static void main(String[] args) throws Exception {
        int port = 443;
        Path certs = Paths.get("target", "hhc-api-certs");
        List<String> accounts = new ArrayList<>();
        for (int k = 0; k + 1 < args.length; k += 2) {
            if (args[k].equals("--port")) port = Integer.parseInt(args[k + 1]);
            else if (args[k].equals("--certs")) certs = Paths.get(args[k + 1]);
            else if (args[k].equals("--account")) accounts.add(args[k + 1]);
        }
        ApiStandIn api = start(port, certs);
        for (String a : accounts) {
            int colon = a.lastIndexOf(':');
            api.accounts.put(a.substring(0, colon), a.substring(colon + 1));
        }
        System.out.println("API stand-in for https://" + HOST + " on 127.0.0.1:" + api.port()
                + "; trust store " + certs.resolve("trust.p12").toAbsolutePath() + " (password " + PASS + ")");
    }
}

/*
 * Stand-in for two outside web hosts that can't be reached here:
 *   https://app-portal.example/tools/...   the tools portal that HomeActivity's tools tab shows in its WebView
 *   http://hhc-app.example/images/<id>.jpg  the device card pictures that XmtrAdapter loads with Glide
 *
 * The portal lists its tools (query deviceId, lang=en, layout=grid as HomeActivity sends them) and computes its
 * one tool, a 4-20 mA loop calculator, from the query. A card picture is a plain placeholder: one solid shape in
 * a colour computed from the product id, so that cards of different products tell apart; an id that is not a
 * product id ("%06X-%04X") gets 404, and the card keeps its default picture.
 *
 * Run (JDK 17, single-file source; ports below 1024 need root; HTTPS takes its key from the JDK's own
 * javax.net.ssl.keyStore setting):
 *   java -Djavax.net.ssl.keyStore=<store.p12> -Djavax.net.ssl.keyStorePassword=<pass> \
 *        stubs/jvm/appweb/WebStub.java [httpsPort=443] [httpPort=80]
 * Both listen on 127.0.0.1 only; a hosts file (-Djdk.net.hosts.file) points the two names there.
 */
package appweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebStub {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        InetAddress local = InetAddress.getByName("127.0.0.1");

        HttpsServer portal = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
        portal.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        portal.createContext("/", WebStub::portal);
        portal.start();

        HttpServer images = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        images.createContext("/images/", WebStub::image);
        images.start();
        System.out.println("app-portal.example on https://127.0.0.1:" + httpsPort
                + ", hhc-app.example on http://127.0.0.1:" + httpPort);
    }

    // ---- tools portal ----

    private static void portal(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean en = "en".equals(q.get("lang"));
        String body;
        if (path.equals("/") || path.equals("/tools") || path.equals("/tools/")) {
            body = toolsIndex(q, en);
        } else if (path.equals("/tools/loop")) {
            body = loopCalculator(q, en);
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", page(en ? "Tools" : "工具", body).getBytes(StandardCharsets.UTF_8));
    }

    private static String toolsIndex(Map<String, String> q, boolean en) {
        boolean grid = "grid".equals(q.get("layout"));
        String keep = keepQuery(q);
        String item = "<a class=\"tool\" href=\"/tools/loop" + keep + "\">"
                + (en ? "4-20 mA loop calculator" : "4-20 mA 回路计算") + "</a>";
        return "<div class=\"" + (grid ? "grid" : "list") + "\">" + item + "</div>"
                + "<p class=\"dev\">" + (en ? "Device: " : "设备：") + esc(q.getOrDefault("deviceId", "")) + "</p>";
    }

    /** Loop current, percent of range and PV from any one of them and the range (lrv, urv). */
    private static String loopCalculator(Map<String, String> q, boolean en) {
        double lrv = num(q.get("lrv"), 0), urv = num(q.get("urv"), 100);
        Double percent = null;
        if (!q.getOrDefault("ma", "").isBlank()) percent = (num(q.get("ma"), 4) - 4) / 16 * 100;
        else if (!q.getOrDefault("pv", "").isBlank() && urv != lrv) percent = (num(q.get("pv"), lrv) - lrv) / (urv - lrv) * 100;
        StringBuilder sb = new StringBuilder("<form action=\"/tools/loop\">")
                .append(field("lrv", lrv)).append(field("urv", urv))
                .append(field("ma", q.get("ma"))).append(field("pv", q.get("pv")))
                .append(hidden(q, "lang")).append(hidden(q, "layout")).append(hidden(q, "deviceId"))
                .append("<button>").append(en ? "Compute" : "计算").append("</button></form>");
        if (percent != null) {
            sb.append(String.format(Locale.ROOT, "<p id=\"result\">%.3f mA = %.2f %% = %.4f</p>",
                    4 + percent * 16 / 100, percent, lrv + (urv - lrv) * percent / 100));
        }
        return sb.append("<p><a href=\"/tools/").append(keepQuery(q)).append("\">")
                .append(en ? "All tools" : "全部工具").append("</a></p>").toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}.tool{display:block;padding:12px;margin:6px 0;"
                + "background:#e3ecf7;color:#123;border-radius:6px;text-decoration:none}"
                + ".grid{display:grid;grid-template-columns:1fr 1fr;gap:8px}.dev{color:#666;font-size:12px}</style>"
                + "</head><body>" + body + "</body></html>";
    }

    private static String field(String name, Object value) {
        return "<label>" + name + " <input name=\"" + name + "\" value=\"" + (value == null ? "" : esc(value.toString()))
                + "\"></label><br>";
    }

    private static String hidden(Map<String, String> q, String name) {
        return q.containsKey(name) ? "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(q.get(name)) + "\">" : "";
    }

    private static String keepQuery(Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"deviceId", "lang", "layout"}) {
            if (q.containsKey(k)) sb.append(sb.length() == 0 ? "?" : "&amp;").append(k).append('=').append(esc(q.get(k)));
        }
        return sb.toString();
    }

    // ---- device card pictures ----

    private static void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        if (!name.matches("[0-9A-F]{6,}-[0-9A-F]{4}\\.jpg")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String id = name.substring(0, name.length() - 4);
        BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 240, 180);
        // One solid shape whose hue comes from the product id.
        g.setColor(Color.getHSBColor((id.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.75f));
        g.fillRoundRect(60, 30, 120, 120, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    // ---- helpers ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static double num(String s, double dflt) {
        try {
            return s == null || s.isBlank() ? dflt : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}

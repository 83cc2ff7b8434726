/*
 * Stand-in for the offline DD catalog host that can't be reached here:
 *   https://catalog.example/dd_index.json   the index that HhcNative's offline catalog loads when no local
 *                                           dd_index.json exists (parsed by hhc/dd/DdIndex)
 *
 * The index is computed on each request from the DD packages the project ships: every .xdd under the given
 * folder (default target/assets/xdd, where the build packs them) is opened (64 hex digits of SHA-256, then the
 * ZIP), its dd.xml's DEVICE_KEY (MMMMMM.TTTT.RRdd) gives mfr, dev, devRev and ddRev, and its path under the
 * folder is the entry's "xdd" file.
 *
 * Run (JDK 17, single-file source; port 443 needs root; HTTPS takes its key from the JDK's own
 * javax.net.ssl.keyStore setting):
 *   java -Djavax.net.ssl.keyStore=<store.p12> -Djavax.net.ssl.keyStorePassword=<pass> \
 *        stubs/catalog/CatalogStub.java [xddFolder=target/assets/xdd] [httpsPort=443]
 * It listens on 127.0.0.1 only; a hosts file (-Djdk.net.hosts.file) points catalog.example there.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CatalogStub {

    private static final Pattern DEVICE_KEY =
            Pattern.compile("<DEVICE_KEY>\\s*([0-9A-Fa-f]{6})\\.([0-9A-Fa-f]{4})\\.([0-9A-Fa-f]{2})([0-9A-Fa-f]{2})\\s*</DEVICE_KEY>");

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args.length > 0 ? args[0] : "target/assets/xdd");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", ex -> {
            if (!ex.getRequestURI().getPath().equals("/dd_index.json")) {
                send(ex, 404, "not found");
                return;
            }
            try {
                send(ex, 200, index(root));
            } catch (IOException e) {
                send(ex, 500, String.valueOf(e));
            }
        });
        server.start();
        System.out.println("catalog.example on https://127.0.0.1:" + port + " indexing " + root.toAbsolutePath());
    }

    /** One entry per package, in path order. */
    static String index(Path root) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> p.toString().endsWith(".xdd")).sorted().collect(Collectors.toList());
        }
        StringBuilder out = new StringBuilder("[");
        for (Path file : files) {
            Matcher key = DEVICE_KEY.matcher(ddXml(Files.readAllBytes(file)));
            if (!key.find()) continue;
            if (out.length() > 1) out.append(",\n ");
            String rel = root.relativize(file).toString().replace('\\', '/');
            out.append(String.format("{\"mfr\":\"%s\",\"dev\":\"%s\",\"devRev\":%d,\"ddRev\":%d,\"files\":{\"xdd\":\"%s\"}}",
                    key.group(1).toUpperCase(), key.group(2).toUpperCase(),
                    Integer.parseInt(key.group(3), 16), Integer.parseInt(key.group(4), 16), rel));
        }
        return out.append("]\n").toString();
    }

    /** dd.xml of an .xdd: the ZIP after the 64 hex digits of its digest; "" when there is none. */
    private static String ddXml(byte[] xdd) throws IOException {
        if (xdd.length <= 64) return "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xdd, 64, xdd.length - 64))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("dd.xml")) return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

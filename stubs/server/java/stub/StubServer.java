package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app calls at fixed host names. JDK only; one instance per JVM.
 *
 * <p>Must live in the class loader that runs JUnit (the system class loader under surefire), not in
 * a Robolectric sandbox loader (each sandbox would load its own copy and try to bind :80 again). Started by
 * {@link StubServerListener} (surefire listener) before the first test; tests reach it through
 * {@link Stub}, which forwards to this class in that loader.
 *
 * <ul>
 *   <li>HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (override: -Dstub.http.port / -Dstub.https.port)
 *   <li>names: every name on a 127.0.0.1 line of the file in -Djdk.net.hosts.file
 *   <li>TLS: at start keytool makes target/stub/server.p12 (self-signed RSA, SAN = dns:every name +
 *       ip:127.0.0.1) unless present with the same names; its certificate is written to the trust
 *       store named by -Djavax.net.ssl.trustStore (PKCS12, password -Djavax.net.ssl.trustStorePassword).
 *   <li>responses: routes put() by tests ("https://host/path[?query]"), else files
 *       stubs/server/www/&lt;host&gt;/&lt;path&gt; (-Dstub.www), else 404. Every request is logged.
 *       A resized image name (h300-fit@a.png, w200xh300-fill@a.png, w200-fit@a.png) with no file of its own
 *       gets the original a.png; a missing &lt;path&gt;.zip whose folder &lt;path&gt; exists gets that folder
 *       zipped on request (issues/101/101.zip = folder issues/101/101/).
 * </ul>
 */
public final class StubServer {
    public static final String PASSWORD = "changeit";

    static final class Route {
        final int status; final String contentType; final byte[] body;
        Route(int status, String contentType, byte[] body) { this.status = status; this.contentType = contentType; this.body = body; }
    }

    private static HttpServer http;
    private static HttpsServer https;
    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    private static final List<String> log = new CopyOnWriteArrayList<>();
    private static List<String> names = List.of();
    /** File names util/ServerImageResizeHelper asks for: h300-fit@a.png, w200xh300-fill@a.png, w200-fit@a.png. */
    private static final Pattern RESIZED = Pattern.compile("(?:w\\d+xh\\d+|w\\d+|h\\d+)-(?:fit|fill)@(.+)");

    private StubServer() {}

    public static synchronized void start() throws Exception {
        if (http != null) return;
        long t0 = System.nanoTime();
        names = hostNames();
        Path dir = Paths.get(System.getProperty("stub.work", "target/stub"));
        Files.createDirectories(dir);
        Path keyStore = dir.resolve("server.p12");
        Path trustStore = Paths.get(System.getProperty("javax.net.ssl.trustStore", dir.resolve("truststore.p12").toString()));
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", PASSWORD).toCharArray();
        ensureCertificate(keyStore, trustStore, pass);
        long t1 = System.nanoTime();

        int httpPort = Integer.getInteger("stub.http.port", 80);
        int httpsPort = Integer.getInteger("stub.https.port", 443);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        http.createContext("/", ex -> handle(ex, "http"));
        http.setExecutor(Executors.newCachedThreadPool(daemon("stub-http")));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASSWORD.toCharArray());
        // explicit SunJSSE: Robolectric may have put Conscrypt first in the provider list
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        warmUpWithoutConscrypt(ctx);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", ex -> handle(ex, "https"));
        https.setExecutor(Executors.newCachedThreadPool(daemon("stub-https")));
        http.start();
        https.start();
        System.err.printf("StubServer: http :%d https :%d for %s (cert %d ms, total %d ms)%n",
                http.getAddress().getPort(), https.getAddress().getPort(), names,
                (t1 - t0) / 1_000_000, (System.nanoTime() - t0) / 1_000_000);
    }

    /**
     * Robolectric inserts Conscrypt as security provider #1 (JVM-wide). If SunJSSE's first SSLEngine
     * is created while it is there, sun.security.ssl.NamedGroup's static init takes Conscrypt's EC
     * AlgorithmParameters, which reject the ECFieldF2m curves: ExceptionInInitializerError in the
     * server thread, the client then waits forever. So create one with Conscrypt briefly removed.
     */
    private static void warmUpWithoutConscrypt(SSLContext ctx) {
        java.security.Provider[] all = java.security.Security.getProviders();
        int pos = java.util.Arrays.asList(all).indexOf(java.security.Security.getProvider("Conscrypt"));
        if (pos >= 0) java.security.Security.removeProvider("Conscrypt");
        try {
            ctx.createSSLEngine().getSupportedCipherSuites();
        } finally {
            if (pos >= 0) java.security.Security.insertProviderAt(all[pos], pos + 1);
        }
    }

    public static synchronized void stop() {
        if (http != null) { http.stop(0); https.stop(0); http = null; https = null; }
    }

    public static int httpPort() { return http.getAddress().getPort(); }
    public static int httpsPort() { return https.getAddress().getPort(); }

    /** url without scheme matches both http and https: "forms.example/datacapture_v3.php". */
    public static void put(String url, int status, String contentType, byte[] body) {
        routes.put(url.replaceFirst("^https?://", ""), new Route(status, contentType, body));
    }

    public static void clear() { routes.clear(); log.clear(); Publish.clear(); }

    /** "GET https://config.example/path?q" or "POST https://forms.example/x.php a=1&b=2". */
    public static List<String> requests() { return new ArrayList<>(log); }

    public static List<String> names() { return Collections.unmodifiableList(names); }

    private static void handle(HttpExchange ex, String scheme) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] in = ex.getRequestBody().readAllBytes();
            String entry = ex.getRequestMethod() + " " + scheme + "://" + host + path + (query == null ? "" : "?" + query);
            log.add(in.length == 0 ? entry : entry + " " + new String(in, StandardCharsets.UTF_8));

            Route r = query == null ? null : routes.get(host + path + "?" + query);
            if (r == null) r = routes.get(host + path);
            if (r == null && host.equals(Rvs.HOST)) r = Rvs.answer(ex.getRequestMethod(), path, query, in);
            if (r == null) r = DsbServer.answer(host, path, query, in);
            if (r == null) r = VoucherServer.answer(host, path, query);
            if (r == null) r = FormServer.answer(host, ex.getRequestMethod(), path, in);
            if (r == null) {
                Path www = Paths.get(System.getProperty("stub.www", "stubs/server/www")).toAbsolutePath().normalize();
                Path f = www.resolve(host + path).normalize();
                Matcher resized = RESIZED.matcher(String.valueOf(f.getFileName()));
                if (!Files.exists(f) && resized.matches()) f = f.resolveSibling(resized.group(1)).normalize();
                Path folder = Paths.get(f.toString().replaceFirst("\\.zip$", ""));
                if (f.startsWith(www) && Files.isRegularFile(f)) r = new Route(200, type(f.toString()), Files.readAllBytes(f));
                else if (f.startsWith(www) && !folder.equals(f) && Files.isDirectory(folder)) r = new Route(200, type(f.toString()), zip(folder));
            }
            r = Publish.handle(ex.getRequestMethod(), path, query, r);
            if (r == null) r = new Route(404, "text/plain", ("no stub for " + host + path).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", r.contentType);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, head ? -1 : r.body.length == 0 ? -1 : r.body.length);
            if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
        }
    }

    /** Entries relative to folder, each directory before its files (sorted paths: a parent sorts before its children). */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) { paths = walk.sorted().collect(Collectors.toList()); }
        try (ZipOutputStream zip = new ZipOutputStream(b)) {
            for (Path p : paths) {
                if (p.equals(folder)) continue;
                String name = folder.relativize(p).toString().replace(File.separatorChar, '/');
                boolean dir = Files.isDirectory(p);
                zip.putNextEntry(new ZipEntry(dir ? name + "/" : name));
                if (!dir) Files.copy(p, zip);
                zip.closeEntry();
            }
        }
        return b.toByteArray();
    }

    private static String type(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".html") || name.endsWith(".php")) return "text/html; charset=utf-8";
        if (name.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Names on 127.0.0.1 lines of -Djdk.net.hosts.file (default stubs/server/hosts). */
    static List<String> hostNames() throws IOException {
        Set<String> out = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")))) {
            if (line.contains("stub:nocert")) continue; // resolvable, but left out of the certificate
            String[] f = line.replaceFirst("#.*", "").trim().split("\\s+");
            if (f.length > 1 && f[0].equals("127.0.0.1")) for (int i = 1; i < f.length; i++) out.add(f[i]);
        }
        return new ArrayList<>(out);
    }

    /** keytool -genkeypair (only when names changed), then cert -> trust store (Java KeyStore API). */
    private static void ensureCertificate(Path keyStore, Path trustStore, char[] trustPass) throws Exception {
        String san = "SAN=ip:127.0.0.1,dns:" + String.join(",dns:", names);
        Path stamp = keyStore.resolveSibling("server.san");
        if (!Files.exists(keyStore) || !Files.exists(stamp) || !Files.readString(stamp).equals(san)) {
            Files.deleteIfExists(keyStore);
            Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
            Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "stub",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + names.get(0) + ", O=stand-in", "-ext", san)
                    .redirectErrorStream(true).start();
            String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + outText);
            Files.writeString(stamp, san);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, PASSWORD.toCharArray()); }
        Certificate cert = ks.getCertificate("stub");
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("stub", cert);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ts.store(b, trustPass);
        if (trustStore.getParent() != null) Files.createDirectories(trustStore.getParent());
        Files.write(trustStore, b.toByteArray());
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    /** Standalone: mvn -q test-compile && java -Djdk.net.hosts.file=stubs/server/hosts -cp target/test-classes stub.StubServer */
    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}

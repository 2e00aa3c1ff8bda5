/*
 * Stand-ins for the app's servers (plain JDK + Gson), started by tests and by the README's start command:
 * - one HTTPS server on 127.0.0.1:443 serving the fixed hosts, chosen by the Host header:
 *   license-api.example  licence register/status: always refuses the device that asked (no key, no switch);
 *   streamhub.example    account link: not linked; list identification: not recognised;
 *   media-portal.example update.json naming build VERSION_CODE+1, the package it names (real sha256);
 *                        a test may override manifest fields with the system property standins.update, a JSON
 *                        object such as {"mandatory":true} (a property, so the server of any sandbox sees it);
 *   streaming.example    GET / for the connection test;
 * - XtreamPanel: the Xtream panel on 127.0.0.1 with an ephemeral port (see there);
 * - startDns(): Debian's dnsmasq on 127.0.0.1:53 answering from stubs/dns/hosts (the manual-DNS resolver).
 * The JVM reaches the fixed hosts through -Djdk.net.hosts.file=stubs/hosts and trusts them through
 * -Djavax.net.ssl.trustStore=stubs/tls/standins.p12 (PKCS12, password "standins"); the certificate comes from
 * keytool -genkeypair -alias standins -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=PririDor stand-ins"
 *   -ext "SAN=dns:license-api.example,dns:streamhub.example,dns:media-portal.example,dns:streaming.example,dns:localhost,ip:127.0.0.1"
 *   -storetype PKCS12 -keystore stubs/tls/standins.p12 -storepass standins -keypass standins
 * Running state is kept in system properties too, so a second class loader (another Robolectric sandbox) in the
 * same JVM finds the servers already running instead of binding the ports again.
 */
package site.priridor.standins;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import site.priridor.pipocaplay.AppConfig;
import site.priridor.pipocaplay.BuildConfig;

public final class StandIns {
    /** Folder holding the stand-ins' data (panel/, update/, tls/, dns/); the project's stubs/ by default. */
    public static final Path DIR = Paths.get(System.getProperty("standins.dir", "stubs")).toAbsolutePath();
    private static final String PORT_PROP = "standins.panel.port";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpsServer https;
    private static XtreamPanel panel;
    private static Process dns;
    private static byte[] apk;
    private static String apkSha;

    private StandIns() {}

    /** Starts the HTTPS server and the panel once per JVM; returns the panel's port. */
    public static synchronized int start() throws Exception {
        String running = System.getProperty(PORT_PROP);
        if (running != null) return Integer.parseInt(running);
        apk = Files.readAllBytes(DIR.resolve("update/app-mobile.apk"));
        apkSha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        char[] pw = "standins".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("tls/standins.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> serve(ex, StandIns::fixedHost));
        https.setExecutor(pool("standins-https"));
        https.start();
        panel = new XtreamPanel(DIR.resolve("panel"));
        int port = panel.start();
        System.setProperty(PORT_PROP, String.valueOf(port));
        return port;
    }

    /** The DNS a user types for the panel, e.g. http://127.0.0.1:40123 ("" before start). */
    public static String panelUrl() {
        String port = System.getProperty(PORT_PROP);
        return port == null ? "" : "http://127.0.0.1:" + port;
    }

    /** Stops what this class started (servers and dnsmasq). */
    public static synchronized void stop() {
        if (https != null) { https.stop(0); https = null; }
        if (panel != null) { panel.stop(); panel = null; System.clearProperty(PORT_PROP); }
        if (dns != null) { dns.destroy(); dns = null; }
    }

    /**
     * Starts dnsmasq on 127.0.0.1:53 answering from stubs/dns/hosts (e.g. panel.priridor.test → 127.0.0.1), as a
     * child process stopped on JVM exit. False when dnsmasq is not installed, or port 53 is held by something
     * other than a dnsmasq this class started, or it does not come up.
     */
    public static synchronized boolean startDns() throws Exception {
        if (dns != null && dns.isAlive()) return true;
        Path exe = Paths.get("/usr/sbin/dnsmasq");
        if (!Files.isExecutable(exe)) return false;
        Path pidFile = Paths.get(System.getProperty("java.io.tmpdir"), "standins-dnsmasq.pid");
        if (listening(53)) {
            try {
                long pid = Long.parseLong(Files.readString(pidFile).trim());
                return ProcessHandle.of(pid).flatMap(h -> h.info().command()).map(c -> c.endsWith("dnsmasq")).orElse(false);
            } catch (Exception e) {
                return false;
            }
        }
        Process p = new ProcessBuilder(exe.toString(), "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv",
                "--no-hosts", "--local=/priridor.test/", "--addn-hosts=" + DIR.resolve("dns/hosts"), "--listen-address=127.0.0.1",
                "--bind-interfaces", "--port=53", "--user=root", "--pid-file=" + pidFile)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 50 && p.isAlive(); i++) {
            if (listening(53)) { dns = p; return true; }
            Thread.sleep(100);
        }
        p.destroy();
        return false;
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void fixedHost(HttpExchange ex) throws Exception {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String route = host + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        switch (route) {
            case "license-api.example POST /api/pipocaplay/licenca/registrar":
            case "license-api.example GET /api/pipocaplay/licenca/status": {
                JsonObject in = asker(ex);
                String id = str(in, "deviceId");
                if (id.isEmpty()) { json(ex, 400, message("deviceId ausente.")); return; }
                JsonObject o = new JsonObject();
                o.addProperty("registrado", true);
                o.addProperty("liberado", false);
                o.addProperty("statusLicenca", "vencido");
                o.addProperty("deviceId", id);
                o.addProperty("plataforma", str(in, "plataforma"));
                o.addProperty("modelo", str(in, "modelo"));
                o.addProperty("plano", "teste");
                o.addProperty("planoNome", "Teste grátis");
                o.addProperty("vencimento", "");
                o.addProperty("restanteSegundos", 0);
                o.addProperty("testeRestanteSegundos", 0);
                o.addProperty("mensagem", "O acesso deste aparelho está vencido. Renove para continuar assistindo.");
                json(ex, 200, o);
                return;
            }
            case "streamhub.example POST /api/app/licenca/vincular-conta": {
                JsonObject o = message("Conta não vinculada a este aparelho.");
                o.addProperty("sucesso", false);
                o.addProperty("deviceId", str(asker(ex), "deviceId"));
                json(ex, 200, o);
                return;
            }
            case "streamhub.example POST /api/app/licenca/identificar-lista-tvbox": {
                JsonObject o = new JsonObject();
                o.addProperty("reconhecida", false);
                o.addProperty("ativa", false);
                o.addProperty("restanteSegundos", 0);
                o.addProperty("deviceId", str(asker(ex), "deviceId"));
                json(ex, 200, o);
                return;
            }
            case "media-portal.example GET /app/mobile/update.json": {
                JsonObject o = new JsonObject();
                o.addProperty("versionCode", BuildConfig.VERSION_CODE + 1);
                o.addProperty("versionName", "1.0.4");
                o.addProperty("apkUrl", AppConfig.UPDATE_APK_URL);
                o.addProperty("mandatory", false);
                o.addProperty("sha256", apkSha);
                JsonParser.parseString(System.getProperty("standins.update", "{}")).getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                json(ex, 200, o);
                return;
            }
            case "media-portal.example GET /app/mobile/app-mobile.apk":
                send(ex, 200, "application/vnd.android.package-archive", apk);
                return;
            case "streaming.example GET /":
                send(ex, 200, "text/plain; charset=utf-8", "streaming ok".getBytes(StandardCharsets.UTF_8));
                return;
            default:
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The asking device's fields: the JSON body of a POST, or the query of a GET. */
    private static JsonObject asker(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
        return GSON.toJsonTree(query(ex.getRequestURI())).getAsJsonObject();
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("mensagem", text);
        return o;
    }

    // ---- helpers shared with XtreamPanel ----

    interface Handler { void handle(HttpExchange ex) throws Exception; }

    /** Runs a handler, answering 500 on an unexpected failure, and always closes the exchange. */
    static void serve(HttpExchange ex, Handler h) {
        try {
            h.handle(ex);
        } catch (Exception e) {
            try { send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    static ExecutorService pool(String name) {
        return Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; });
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> m = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            m.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}

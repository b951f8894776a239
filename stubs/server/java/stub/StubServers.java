// Stand-in servers for tests and the start command: one HTTPS server on 127.0.0.1:443 (the setting
// stub.address may name another loopback address) serving both
// the stand-in diary REST service (api.vendor.example, paths /v1/...) and the stand-in OpenID
// Connect sign-in server (account.vendor.example, paths /.well-known/... and /connect/...). The
// host names reach this address through the test JVM's hosts file (target/hosts, see pom.xml).
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS listener serves both host names and picks the service by path alone: /v1/ goes to the
 * diary handler and everything else to sign-in, whatever Host header the request carries, unlike
 * two separate hosts.
 */
public final class StubServers {

    private static StubServers running;
    // JVM-wide name under which the running server can be stopped, also from another class loader
    // (each Robolectric sandbox loads these classes anew).
    private static final String MBEAN_NAME = "stub:type=StubServers";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final SignInService signIn;
    private final DiaryService diary;

    private StubServers() throws Exception {
        JsonObject data;
        try (InputStream in = StubServers.class.getResourceAsStream("/stub/data.json")) {
            if (in == null) throw new IOException("stub/data.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        signIn = new SignInService(data.getAsJsonObject("user").get("id").getAsString());
        diary = new DiaryService(data, signIn);

        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (exchange.getRequestURI().getPath().startsWith("/v1/")) diary.handle(exchange);
                    else signIn.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, null, null);
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the servers once per JVM and returns the running instance. */
    public static synchronized StubServers start() {
        if (running != null) return running;
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(MBEAN_NAME);
            // One started by another class loader holds the port: stop it, this one takes over.
            if (mbs.isRegistered(name)) {
                mbs.invoke(name, "run", null, null);
                if (mbs.isRegistered(name)) mbs.unregisterMBean(name);
            }
            StubServers s = new StubServers();
            Runnable stopper = s::stop;
            mbs.registerMBean(new StandardMBean(stopper, Runnable.class), name);
            running = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-in servers on 127.0.0.1:443", e);
        }
    }

    public DiaryService diary() {
        return diary;
    }

    public SignInService signIn() {
        return signIn;
    }

    /** Back to the reference data: forgets uploads and refusal flags; issued tokens stay valid. */
    public void reset() {
        diary.reset();
        signIn.reset();
    }

    public void stop() {
        synchronized (StubServers.class) {
            server.stop(0);
            executor.shutdownNow();
            if (running == this) running = null;
            try {
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = new ObjectName(MBEAN_NAME);
                if (mbs.isRegistered(name)) mbs.unregisterMBean(name);
            } catch (Exception ignored) {
                // already gone
            }
        }
    }

    /** The start command: runs the stand-ins until the process is ended. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in servers listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** The key pair in the keystore named by javax.net.ssl.trustStore (built by keytool at build time). */
    private static SSLContext sslContext() throws Exception {
        // The server's certificate and key come from the same keystore the client uses as its
        // trust store, so the client trusts it without any public certificate authority.
        String file = System.getProperty("javax.net.ssl.trustStore");
        if (file == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set");
        String pw = System.getProperty("javax.net.ssl.trustStorePassword", "");
        KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pw.toCharArray());
        }
        // The default providers: inside Robolectric that is Conscrypt, which the app's client uses too.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        SSLContext ctx = SSLContext.getInstance("TLS");
        kmf.init(ks, pw.toCharArray());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- small HTTP helpers shared by both services ----

    static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Decodes a query string or a form body into a map (later keys win). */
    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (Exception e) {
                // a malformed pair is skipped
            }
        }
        return map;
    }

    /** Sends the status and body (null or empty body: none) with the given content type. */
    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        if (body == null || body.isEmpty()) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

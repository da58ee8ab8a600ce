// Part of the data stand-in (stubs/server): the remote market-data and news services, as a local proxy.
package standin.data;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.*;

/**
 * The services: Yahoo Finance, Google Finance, search and News, MSN finance-services and assets,
 * Bing autosuggest, NSE IX, SGX, Bursa Malaysia and the image hosts. It is an HTTP proxy on 127.0.0.1: CONNECT tunnels end here in TLS with a keytool-made
 * certificate for those host names, and every request is answered by Feeds from instruments.json.
 * start() points this JVM at it through the proxy settings and the default TLS context.
 */
public final class DataStandIn {
    static final String[] HOSTS = {"*.finance.yahoo.com", "finance.yahoo.com", "www.yahoo.com", "s.yimg.com",
            "www.google.com", "www.google.co.in", "finance.google.com", "news.google.com", "*.googleusercontent.com",
            "finance-services.msn.com", "assets.msn.com", "img-s-msn-com.akamaized.net", "services.bingapis.com",
            "www.nseix.com", "api.sgx.com", "www.bursamalaysia.com"};
    private static final String[] PROPS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static final String PASS = "standin";
    private static DataStandIn running;
    private static volatile boolean online = true;

    private final ServerSocket server;
    private final SSLContext tls;
    private final Feeds feeds;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger serving = new AtomicInteger();

    private DataStandIn(int port) throws Exception {
        tls = context();
        feeds = new Feeds(Book.load());
        server = new ServerSocket(port, 100, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        });
    }

    /** Starts the stand-in once (port from system property standin.port, else any) and sets the JVM's proxy and TLS defaults. */
    public static synchronized DataStandIn start() {
        try {
            if (running == null) running = new DataStandIn(Integer.getInteger("standin.port", 0));
            running.apply(); // each Robolectric sandbox has its own stand-in: the JVM's settings point at this one
        } catch (Exception e) {
            throw new IllegalStateException("data stand-in did not start", e);
        }
        return running;
    }

    /** True while a request is being answered. */
    public static boolean busy() {
        DataStandIn d = running;
        return d != null && d.serving.get() > 0;
    }

    /** Off: the phone has no network, and every connection is dropped unanswered. */
    public static void online(boolean on) {
        online = on;
    }

    /** Sets a symbol's price from now on (its change follows from the previous close); false when no instrument has it. */
    public static boolean price(String symbol, double price) {
        return start().feeds.book.price(symbol, price);
    }

    /** Back to the data file's prices, online: as each power-on of the device finds the services. */
    public static void reset() {
        start().feeds.book.resetPrices();
        online = true;
    }

    private void apply() throws Exception {
        for (String k : PROPS) System.setProperty(k, k.endsWith("Host") ? "127.0.0.1" : String.valueOf(server.getLocalPort()));
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private static File tlsDir() {
        String base = System.getProperty("standin.tls.dir", System.getProperty("java.io.tmpdir") + File.separator + "standin-tls");
        return new File(base, Integer.toHexString(String.join(",", HOSTS).hashCode()));
    }

    /** The server key and the trust store, made with keytool on first use (into a temporary folder that is then renamed into place). */
    private static SSLContext context() throws Exception {
        File dir = tlsDir();
        if (!new File(dir, "trust.p12").exists()) {
            dir.getParentFile().mkdirs();
            File tmp = Files.createTempDirectory(dir.getParentFile().toPath(), "tmp").toFile();
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
            keytool(tmp, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=standin", "-ext", san.toString(), "-keystore", "server.p12", "-storetype", "PKCS12");
            keytool(tmp, "-exportcert", "-rfc", "-alias", "standin", "-keystore", "server.p12", "-file", "standin.cer");
            keytool(tmp, "-importcert", "-noprompt", "-alias", "standin", "-file", "standin.cer", "-keystore", "trust.p12", "-storetype", "PKCS12");
            try {
                Files.move(tmp.toPath(), dir.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException lost) {
                for (File f : tmp.listFiles()) f.delete();
                tmp.delete();
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store(new File(dir, "server.p12")), PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store(new File(dir, "trust.p12")));
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return c;
    }

    private static KeyStore store(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }

    private static void keytool(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", PASS));
        cmd.addAll(List.of(args));
        if (args[0].equals("-genkeypair")) cmd.addAll(List.of("-keypass", PASS));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + ": " + out);
    }

    static boolean served(String host) {
        for (String h : HOSTS) if (h.equals(host) || h.startsWith("*.") && host.endsWith(h.substring(1))) return true;
        return false;
    }

    private void serve(Socket s) {
        String line = null;
        serving.incrementAndGet();
        try (s) {
            // When offline, the connection is accepted and then closed unanswered, so clients see
            // an ended or reset stream, not the failed connect of a phone without network.
            if (!online) return;
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            List<String> head = head(in);
            if (head == null) return;
            line = head.get(0);
            boolean https = line.startsWith("CONNECT ");
            if (https) {
                String host = line.split(" ")[1].replaceFirst(":\\d+$", "");
                // Other hosts get 502 instead of a tunnel, so through this proxy only the listed
                // services can be reached at all.
                if (!served(host)) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    System.out.println("[standin] " + line + " -> 502");
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                if ((head = head(in)) == null) return;
                line = head.get(0);
            }
            // Plain-HTTP requests reach Feeds whatever their host; only CONNECT is limited to the
            // listed hosts.
            Req r = new Req(head, https);
            String len = r.headers.get("content-length");
            // The body is read only to drain it; Req keeps just the head, so a POST body changes
            // nothing in the answer, unlike on the real services.
            if (len != null) in.readNBytes(Integer.parseInt(len.trim()));
            Reply rep;
            try {
                rep = feeds.answer(r);
            } catch (Exception e) {
                e.printStackTrace();
                rep = Reply.text(500, "text/plain", "stand-in error: " + e);
            }
            // The reason phrase is only OK, Found or Error, chosen by code range, and every reply
            // closes the connection, so each connection carries one request, whereas the real
            // services can keep a connection open for more.
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(rep.code).append(rep.code < 300 ? " OK" : rep.code < 400 ? " Found" : " Error")
                    .append("\r\nContent-Type: ").append(rep.type).append("\r\nContent-Length: ").append(rep.body.length).append("\r\nConnection: close\r\n");
            for (String[] x : rep.headers) h.append(x[0]).append(": ").append(x[1]).append("\r\n");
            out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(rep.body);
            out.flush();
            System.out.println("[standin] " + r.method + " " + (https ? "https://" : "http://") + r.host + r.target + " -> " + rep.code + " " + rep.body.length + "B");
        } catch (IOException e) {
            System.out.println("[standin] " + line + " -> " + e);
        } finally {
            serving.decrementAndGet();
        }
    }

    /** Reads the request line and headers up to the blank line; null when the stream ends first. */
    private static List<String> head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, n = 0;
        while ((c = in.read()) >= 0 && b.size() < 65536) {
            b.write(c);
            n = c == '\n' ? n + 1 : c == '\r' ? n : 0;
            if (n == 2) break;
        }
        if (n < 2) return null;
        return List.of(b.toString(StandardCharsets.ISO_8859_1).trim().split("\r?\n"));
    }

    /** One request: host without port, path (decoded) and the decoded query parameters. */
    static final class Req {
        final String method, host, target, path;
        final boolean https;
        final Map<String, String> headers = new HashMap<>(), params = new HashMap<>();

        Req(List<String> head, boolean https) {
            String[] rl = head.get(0).split(" ");
            method = rl[0];
            this.https = https;
            for (String h : head.subList(1, head.size())) {
                int k = h.indexOf(':');
                if (k > 0) headers.put(h.substring(0, k).trim().toLowerCase(Locale.US), h.substring(k + 1).trim());
            }
            String t = rl.length > 1 ? rl[1] : "/", host = headers.getOrDefault("host", "");
            if (t.startsWith("http://") || t.startsWith("https://")) {
                int a = t.indexOf("//") + 2, e = t.indexOf('/', a);
                host = t.substring(a, e < 0 ? t.length() : e);
                t = e < 0 ? "/" : t.substring(e);
            }
            this.host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            target = t;
            int q = t.indexOf('?');
            path = dec(q < 0 ? t : t.substring(0, q), false);
            if (q >= 0) for (String kv : t.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) params.putIfAbsent(dec(kv.substring(0, e), true), dec(kv.substring(e + 1), true));
            }
        }

        String p(String k) {
            return params.getOrDefault(k, "");
        }

        static String dec(String s, boolean plus) {
            try {
                return URLDecoder.decode(plus ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply text(int code, String type, String body) {
            return new Reply(code, type + (type.startsWith("image") ? "" : "; charset=utf-8"), body.getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String k, String v) {
            headers.add(new String[]{k, v});
            return this;
        }
    }
}

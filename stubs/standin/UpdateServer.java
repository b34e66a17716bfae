// Update server stand-in: a plain replacement for the update server, which can't be had here.
// It holds the newest version of each app it is given and answers EagvisApplication's update check
// (?APPNAME=..&VERSIONCODE=..&VERSIONNAME=..) with {"info": <newest version name>, "http": <its
// download URL when the asked version code is older, else empty>}, over HTTPS with a certificate for
// update.example that it makes with keytool at TRUST_STORE. The app's address for the server stays in
// its code: point the app at this stand-in as its HTTPS proxy, and have it trust that certificate, with
// -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> -Djavax.net.ssl.trustStore=<TRUST_STORE>
// -Djavax.net.ssl.trustStorePassword=changeit.
//
//   java stubs/standin/UpdateServer.java <port> [<app> <version code> <version name> <download URL>]...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer implements Closeable {

    public static final String TRUST_STORE = new File(System.getProperty("java.io.tmpdir"), "update-server.p12").getPath();
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final ServerSocket proxy;
    // app -> {version code, version name, download URL}
    private final Map<String, String[]> newest = new ConcurrentHashMap<>();

    public UpdateServer(int port) throws IOException, GeneralSecurityException, InterruptedException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys(), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread tunnels = new Thread(this::tunnel);
        tunnels.setDaemon(true);
        tunnels.start();
    }

    /** The server's key and certificate, made once at TRUST_STORE. */
    public static KeyStore keys() throws IOException, GeneralSecurityException, InterruptedException {
        if (!new File(TRUST_STORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", TRUST_STORE,
                    "-storepass", "changeit", "-alias", "update", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=update.example", "-ext", "SAN=dns:update.example").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(TRUST_STORE)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    /** The proxy's part: each CONNECT, whatever host it names, is tunnelled to the HTTPS server. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (int end = 0, b; end < 4 && (b = in.read()) != -1; ) {
                    end = (b == '\r' || b == '\n') ? end + 1 : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
                pump(in, target.getOutputStream());
                pump(target.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                if (!proxy.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void pump(InputStream from, OutputStream to) {
        Thread pump = new Thread(() -> {
            try {
                from.transferTo(to);
                to.close();
            } catch (IOException e) {
                // the other side closed
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    public void offer(String app, int versionCode, String versionName, String url) {
        newest.put(app, new String[] {Integer.toString(versionCode), versionName, url});
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] version = newest.get(query.get("APPNAME"));
        boolean older = version != null && Integer.parseInt(query.getOrDefault("VERSIONCODE", "0")) < Integer.parseInt(version[0]);
        String body = "{\"info\":" + quote(version == null ? "" : version[1]) + ",\"http\":" + quote(older ? version[2] : "") + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestURI() + " -> " + body);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]));
        for (int i = 1; i + 3 < args.length; i += 4) {
            server.offer(args[i], Integer.parseInt(args[i + 1]), args[i + 2], args[i + 3]);
        }
        System.out.println("update server's proxy on 127.0.0.1:" + server.port() + ", its certificate in " + TRUST_STORE);
    }
}

// Update server stand-in: a plain replacement for the update server, which can't be had here.
// It holds the newest version of each app it is given and answers EagvisApplication's update check
// (?APPNAME=..&VERSIONCODE=..&VERSIONNAME=..) with {"info": <newest version name>, "http": <its
// download URL when the asked version code is older, else empty>}. The app's address for the server
// stays in its code: point the app at this stand-in as its HTTP proxy, with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
//
//   java stubs/standin/UpdateServer.java <port> [<app> <version code> <version name> <download URL>]...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer implements Closeable {

    private final HttpServer server;
    // app -> {version code, version name, download URL}
    private final Map<String, String[]> newest = new ConcurrentHashMap<>();

    public UpdateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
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
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]));
        for (int i = 1; i + 3 < args.length; i += 4) {
            server.offer(args[i], Integer.parseInt(args[i + 1]), args[i + 2], args[i + 3]);
        }
        System.out.println("update server on 127.0.0.1:" + server.port());
    }
}

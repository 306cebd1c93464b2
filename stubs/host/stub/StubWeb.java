/*
 * Stand-in web server for the hosts that the app names (news feeds and pages, the live feed,
 * results, the timing page, the Wildsoft site, pictures). It listens on 127.0.0.1 and becomes the
 * JVM's HTTP proxy (http.proxyHost and http.proxyPort), so the app's requests to those hosts reach
 * it and nothing goes to any other address. It answers what a test or a run registers for a whole
 * URL, or for the URL without its query, and 404 otherwise; it records every URL asked.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubWeb {
    private static HttpServer server;
    private static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    public static final List<String> asked = new CopyOnWriteArrayList<>();

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    String url = exchange.getRequestURI().toString();
                    if (!url.startsWith("http")) {
                        url = "http://" + exchange.getRequestHeaders().getFirst("Host") + url;
                    }
                    asked.add(url);
                    byte[] body = pages.get(url);
                    if (body == null && url.indexOf('?') > 0) {
                        body = pages.get(url.substring(0, url.indexOf('?')));
                    }
                    // Every answer, pictures included, is labelled text/html in UTF-8, whatever
                    // the real host would send.
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    if (body == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, body.length);
                        OutputStream out = exchange.getResponseBody();
                        out.write(body);
                        out.close();
                    }
                    exchange.close();
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        // Only plain http goes through this proxy, since Java reads https.proxyHost and
        // https.proxyPort for https requests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static void put(String url, String body) {
        put(url, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void put(String url, byte[] body) {
        pages.put(url, body);
    }

    public static void remove(String url) {
        pages.remove(url);
    }

    public static void clear() {
        pages.clear();
        asked.clear();
    }
}

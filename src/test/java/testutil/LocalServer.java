/*
 * A JDK HttpServer on an ephemeral port, with one handler for every path. The handler looks up the
 * exact request path in pages, which tests fill through serve() and can change while the server
 * runs; url() builds absolute URLs that carry the port. HEAD requests get the status and type but
 * no body.
 */
package testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A web server on 127.0.0.1 for tests: serves the bodies put into {@link #pages}, 404 otherwise. */
public final class LocalServer implements AutoCloseable {
    public final Map<String, Page> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static final class Page {
        final int status;
        final String type;
        final byte[] body;

        public Page(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public LocalServer() throws IOException {
        // Port 0 lets the OS pick a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is used, so a query string is ignored; unknown paths get a 404 with an
            // empty body.
            Page page = pages.getOrDefault(exchange.getRequestURI().getPath(), new Page(404, "text/plain", new byte[0]));
            exchange.getResponseHeaders().add("Content-Type", page.type);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 tells the JDK that no body follows, and a positive length is sent as
            // a fixed Content-Length.
            exchange.sendResponseHeaders(page.status, head || page.body.length == 0 ? -1 : page.body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page.body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public LocalServer serve(String path, String type, String body) {
        // The body is stored in the platform default charset; returning this lets calls be
        // chained.
        pages.put(path, new Page(200, type, body.getBytes()));
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}

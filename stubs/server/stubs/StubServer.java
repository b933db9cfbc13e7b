/*
 * Stand-in for the servers that the app reads: its data server, its sounds server and the authors'
 * pages. One HTTP server on this machine that the JVM's standard proxy settings point the app's
 * URLs at; it serves the files of a folder laid out as <host>/<path> (a path that ends in / serves
 * its index.html) and answers 404 for what the folder does not hold. Compiled with the tests only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    private final File root = Files.createTempDirectory("stub-server").toFile();
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public StubServer() throws IOException {
        server.createContext("/", this::serve);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Writes the file that answers the given URL. */
    public void put(String url, String body) throws IOException {
        File file = file(URI.create(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** How many requests asked for the given URL. */
    public int requests(String url) {
        return (int) requests.stream().filter(url::equals).count();
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private File file(URI uri) {
        String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.html" : uri.getPath();
        return new File(new File(root, uri.getHost()), path);
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        File file = file(exchange.getRequestURI());
        if (file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}

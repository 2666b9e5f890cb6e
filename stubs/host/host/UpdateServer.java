package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the app's update server: an HTTP server on loopback, at the host and port of the
 * address it is given (the app's R.string.update_url), serving the files the test hands it (the
 * update information and the package) by path; any other path answers 404.
 */
public class UpdateServer implements AutoCloseable {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;

    public UpdateServer(String address) throws IOException {
        URI uri = URI.create(address);
        base = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    /** Serves body (null: nothing, a 404) at the path of address and returns that path's address here. */
    public String put(String address, byte[] body) {
        String path = URI.create(address).getPath();
        if (body != null) files.put(path, body);
        return base + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

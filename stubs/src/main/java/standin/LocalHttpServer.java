/** Stand-in host: the HTTP plumbing the outside-server replacements share (a JDK HttpServer on a localhost port). */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One server answering every path with {@link #handle}, on daemon threads named after it. */
public abstract class LocalHttpServer {
    private final String label;
    private final int threads;
    private HttpServer server;
    private ExecutorService executor;

    /** {@code label} names the server in the log, e.g. {@code OTRS stand-in}. */
    protected LocalHttpServer(String label, int threads) {
        this.label = label;
        this.threads = threads;
    }

    /** Starts on localhost; port 0 picks a free port (see {@link #getPort()}). */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started on port " + getPort());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, label.toLowerCase(Locale.ROOT).replace(' ', '-'));
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            LoggerFactory.getLogger(getClass()).info("{} stopped", label);
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    /** Sends {@code body} as {@code contentType} in UTF-8. */
    protected static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}

package ir.lorsarix.faran;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A test's own server on 127.0.0.1:80 (the hosts file points the app's servers here). It answers
 * each path with the reply that the test set, 404 elsewhere, and records every request's path and
 * query.
 */
public class TestServer implements AutoCloseable {

    final HttpServer server;
    final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws Exception {
        // Only one server can hold loopback port 80, so each test must close its own before the
        // next one opens.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Any path without a reply gets 404 with an empty body.
            Object[] reply = replies.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, new byte[0]});
            byte[] body = (byte[])reply[1];
            // -1 tells HttpServer there is no body. A length of 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders((Integer)reply[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void Reply(String path, int code, byte[] body) {
        replies.put(path, new Object[]{code, body});
    }

    public void Reply(String path, String body) {
        Reply(path, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean Await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms. idleFor only moves the looper's clock, so the real sleep gives the
        // network threads time to work.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the main looper for half a second, so that replies already on their way are handled. */
    public static void Settle() throws InterruptedException {
        // Ten rounds, or about half a second of real time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Override
    public void close() {
        // Stops at once without waiting for exchanges still open.
        server.stop(0);
    }
}

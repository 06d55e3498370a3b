/*
 * Calls four plain-Java packages the way an outside caller would: the span store and its summary,
 * thread-local context storage, a context propagator with its Setter, and a connection factory
 * with and without a proxy. The last test starts two local HttpServer instances with start(), each
 * answering with its name and the request target it saw, and read() returns the body. That lets
 * one assertion show both which server answered and how the request line was written.
 */
package context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.tracing.SpanStore;
import app.tracing.SpanStoreProvider;
import com.sun.net.httpserver.HttpServer;
import io.opencensus.trace.SpanContext;
import net.jalvovia.ProxyConnectionFactory;
import org.junit.Test;
import trace.propagation.ContextPropagator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** L1-L4: the plain-Java library-like packages, called as a caller would. */
public class LibraryPackagesTest {

    /** L1: one store per provider takes span names; a summary keeps read-only copies of its maps. */
    @Test
    public void spanStoreTakesNamesAndSummaryCopiesItsMaps() {
        // Each call to getSpanStore() on this provider returns the same store, as the assertSame
        // below checks.
        SpanStoreProvider provider = SpanStoreProvider.create();
        SpanStore store = provider.getSpanStore();
        store.addSpanNames(Arrays.asList("db.query", "http.get"));
        assertSame(store, provider.getSpanStore());

        Map<String, Integer> latency = new HashMap<>();
        latency.put("0-10ms", 3);
        Map<String, Integer> errors = new HashMap<>();
        errors.put("NOT_FOUND", 1);
        SpanStore.SpanStoreSummary summary = SpanStore.SpanStoreSummary.create(latency, errors);
        // Changing the caller's map after create() leaves the summary at one entry, so the summary
        // holds its own copy.
        latency.put("10-100ms", 5);
        assertEquals(1, summary.getLatencyCounts().size());
        assertEquals(1, summary.getErrorCounts().get("NOT_FOUND"));
        try {
            // Writing into the summary's map must throw UnsupportedOperationException. Reaching
            // fail() means the map accepted the write.
            summary.getErrorCounts().put("ABORTED", 2);
            fail("summary maps must be read-only");
        } catch (UnsupportedOperationException expected) {
        }
    }

    /** L2: attach/detach per thread; an empty thread reads ROOT. */
    @Test
    public void threadLocalStorageKeepsOneContextPerThread() throws Exception {
        // Before any attach, getCurrent() returns Context.ROOT.
        ThreadLocalContextStorage storage = new ThreadLocalContextStorage();
        Context mine = new Context();
        assertSame(Context.ROOT, storage.getCurrent());
        // attach() returns the context it replaced, here ROOT, which is later handed to detach()
        // to restore it.
        Context previous = storage.attach(mine);
        assertSame(Context.ROOT, previous);
        assertSame(mine, storage.getCurrent());

        AtomicReference<Context> seenElsewhere = new AtomicReference<>();
        // A new thread has its own empty slot, so it reads ROOT while this thread holds mine.
        Thread other = new Thread(() -> seenElsewhere.set(storage.getCurrent()));
        other.start();
        other.join();
        assertSame(Context.ROOT, seenElsewhere.get());

        // Detaching mine with previous puts ROOT back as the current context.
        storage.detach(mine, previous);
        assertSame(Context.ROOT, storage.getCurrent());
    }

    /** L3: a caller's propagator writes its span context through the Setter into a carrier. */
    @Test
    public void propagatorInjectsThroughSetter() {
        // The propagator writes only through the Setter it is given, so the carrier can be any
        // object the Setter knows how to fill.
        ContextPropagator propagator = new ContextPropagator() {
            @Override
            public void inject(SpanContext spanContext, Object carrier, Setter setter) {
                setter.set(carrier, "trace-id", spanContext.getTraceId().toLowerBase16());
            }
        };
        Map<String, String> headers = new HashMap<>();
        // This Setter treats the carrier as a string map, so the header lands under the key
        // "trace-id".
        propagator.inject(SpanContext.INVALID, headers, new ContextPropagator.Setter() {
            @Override
            public void set(Object carrier, String key, String value) {
                ((Map<String, String>) carrier).put(key, value);
            }
        });
        assertEquals("00000000000000000000000000000000", headers.get("trace-id"));
    }

    /** L4: a connection opened directly reaches the server; one given a proxy goes through it. */
    @Test
    public void proxyConnectionFactoryConnectsDirectlyAndThroughProxy() throws Exception {
        HttpServer server = start("direct");
        HttpServer proxy = start("proxied");
        try {
            URL direct = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/hello");
            // A direct connection sends only the path, so the server sees "/hello".
            assertEquals("direct /hello", read(new ProxyConnectionFactory().connect(direct)));

            // Through an HTTP proxy the request goes to the proxy server with the full absolute
            // URL as its target, so the host name never has to resolve.
            Proxy httpProxy = new Proxy(Proxy.Type.HTTP, proxy.getAddress());
            URL remote = new URL("http://finance.example/rates");
            assertEquals("proxied http://finance.example/rates",
                    read(new ProxyConnectionFactory(httpProxy).connect(remote)));
        } finally {
            server.stop(0);
            proxy.stop(0);
        }
    }

    /** A local server that answers with its name and the request target it saw. */
    private static HttpServer start(String name) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (name + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as Content-Length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            // The status is checked inside the try, so disconnect() in finally still runs if it is
            // not 200.
            assertEquals(200, connection.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}

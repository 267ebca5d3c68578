/*
 * Runs HttpEngine against a local JDK HttpServer that answers by path, so each test can follow one
 * request from invokeAsync to its callback. The callbacks, the engine's unauthorized listener and
 * its pageNotFound hook all write to one shared events list. The list is compared in order, and
 * the hits counter shows which invoke types actually reached the network. Heart and HttpCacheDb
 * are set up before the engine exists, because cached bodies are read from and written to
 * HttpCacheDb.
 */
package android.common.http;

import android.common.Heart;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {
    private static final String BODY = "{\"Code\":0,\"Description\":\"fine\"}";

    private HttpServer server;
    /**
     * Counts every request the server receives, so a test can tell a cache answer from a network
     * one.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Callbacks add to this list while the test thread reads it, which is why the list is
     * synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private HttpEngine engine;

    /** Replies by path: /api/ok 200 with BODY, /api/auth 401, /api/missing 404, anything else 500. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back when the root URL
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/api/ok") ? 200 : path.equals("/api/auth") ? 401 : path.equals("/api/missing") ? 404 : 500;
            byte[] body = (status == 200 ? BODY : "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no response body, which is the case for
            // every status other than 200.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        Heart.initialize(context, "test");
        HttpCacheDb.init(context);
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        // The third argument is called for unauthorized replies instead of the callback, and
        // records the item's relative URL and its invoke type.
        engine = new HttpEngine(root, "token", (e, c) -> events.add("auth " + c.item.getRelativeUrl() + " " + c.invokeType));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpInvokeItem item(String url) {
        HttpInvokeItem item = new HttpInvokeItem();
        item.setRelativeUrl(url);
        return item;
    }

    /**
     * Waits until at least expectedEvents entries exist, then idles another 300 ms so that any
     * extra, unexpected event still gets into the list before the assertions.
     */
    private void invoke(HttpInvokeItem item, int type, int expectedEvents) {
        engine.invokeAsync(item, type, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem i, boolean isCache) {
                events.add("success " + (isCache ? "cache" : "net"));
            }

            @Override
            public void handleFailure(HttpInvokeItem i, boolean isCache) {
                events.add("failure " + (isCache ? "cache" : "net"));
            }
        });
        Wait.until(() -> events.size() >= expectedEvents);
        Wait.idleFor(300);
    }

    @Test
    public void networkOnlyFillsItemAndCache() {
        HttpInvokeItem item = item("ok");
        // Type 3 always goes to the network; the parsed body is set on the item and the raw body
        // is cached under its relative URL.
        invoke(item, 3, 1);
        assertEquals(Arrays.asList("success net"), events);
        assertEquals("fine", ((HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject()).description);
        assertEquals(BODY, HttpCacheDb.query("ok"));
    }

    @Test
    public void cacheTypesUseNetworkAsTheirRulesSay() {
        invoke(item("ok"), 2, 1);                      // cache only, miss
        invoke(item("ok"), 1, 3);                      // miss, then network
        assertEquals(Arrays.asList("failure cache", "failure cache", "success net"), events);
        // Both misses were answered by the cache, and only the type 1 fallback reached the server.
        assertEquals(1, hits.get());
        events.clear();
        invoke(item("ok"), 1, 1);                      // hit: no network
        invoke(item("ok"), 2, 2);                      // hit
        assertEquals(1, hits.get());
        invoke(item("ok"), 0, 4);                      // hit, then always network
        assertEquals(2, hits.get());
        invoke(item("ok"), 4, 5);                      // hit, network body unchanged: no second call
        // The type 4 network refresh runs after the cache success; the test waits for that third
        // hit and idles so that a second callback would show if one were sent.
        Wait.until(() -> hits.get() == 3);
        Wait.idleFor(300);
        assertEquals(Arrays.asList("success cache", "success cache", "success cache", "success net", "success cache"), events);

        events.clear();
        HttpInvokeItem put = item("ok");
        put.setMethod("PUT");                          // cannot be cached: straight to the network, which refuses the method
        invoke(put, 1, 1);
        assertEquals(Arrays.asList("failure net"), events);
    }

    @Test
    public void statusesGoToTheirListeners() {
        // A 401 reaches only the unauthorized listener, with invoke type 3; the engine callback
        // gets nothing.
        invoke(item("auth"), 3, 1);
        assertEquals(Arrays.asList("auth auth 3"), events);

        events.clear();
        HttpInvokeItem failed = item("broken");
        invoke(failed, 3, 1);
        assertEquals(Arrays.asList("failure net"), events);
        // The item records 501 as its status code here.
        assertEquals(501, failed.getStatusCode());

        events.clear();
        // Once pageNotFound is set, a 404 goes to it and not to the failure callback.
        engine.pageNotFound = () -> events.add("page not found");
        invoke(item("missing"), 3, 1);
        assertEquals(Arrays.asList("page not found"), events);
    }

    @Test
    public void synchronousInvokeReturnsFilledItem() {
        HttpInvokeItem item = engine.invoke(item("ok"), 3);
        assertEquals(0, ((HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject()).code);
        // invoke blocks and returns the item; when the request fails, no result object is set.
        assertNull(engine.invoke(item("broken"), 3).getResultObject());
    }
}

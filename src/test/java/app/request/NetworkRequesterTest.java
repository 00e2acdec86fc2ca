/*
 * Checks NetworkRequester.request against a real local HTTP server from the JDK's
 * com.sun.net.httpserver package. serve starts a server whose /verify handler records the request
 * body and Content-Type into the two AtomicReferences and answers with a fixed status and UTF-8
 * JSON. The atomics carry these values from the server's handler thread to the test thread.
 */
package app.request;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequesterTest {

    private final AtomicReference<String> received = new AtomicReference<>();
    private final AtomicReference<String> contentType = new AtomicReference<>();

    /** A server on this machine that keeps what it receives and answers with status and reply. */
    private HttpServer serve(int status, String reply) throws Exception {
        // Port 0 lets the system pick a free port, which request reads back through getAddress
        // when it builds the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/verify", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            contentType.set(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length sent is that of the UTF-8 bytes, not of the string's characters, and the
            // two differ for the non-ASCII reply below.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private String request(HttpServer server, String json) {
        return new NetworkRequester().request("http://127.0.0.1:" + server.getAddress().getPort() + "/verify", json);
    }

    @Test
    public void postsTheJsonAndReturnsTheReply() throws Exception {
        HttpServer server = serve(200, "{\"success\":true,\"errorMsg\":\"通过\"}");
        try {
            // Non-ASCII text in both the request and the reply checks that UTF-8 is used both for
            // sending and for decoding.
            assertEquals("{\"success\":true,\"errorMsg\":\"通过\"}", request(server, "{\"app_key\":\"键\"}"));
            assertEquals("{\"app_key\":\"键\"}", received.get());
            assertEquals("application/json; charset=utf-8", contentType.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anErrorStatusStillReturnsItsBody() throws Exception {
        HttpServer server = serve(500, "{\"success\":false}");
        try {
            // A 500 status still returns the reply body as text, not an empty string.
            assertEquals("{\"success\":false}", request(server, "{}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nothingListeningGivesEmptyText() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 yields a port that nothing listens on, so
        // the connection is refused and request returns empty text instead of throwing.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("", new NetworkRequester().request("http://127.0.0.1:" + port + "/verify", "{}"));
    }
}

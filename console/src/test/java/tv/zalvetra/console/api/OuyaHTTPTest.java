/*
 * Runs OuyaHTTP against a loopback HttpServer that is started before each test and stopped after
 * it, checking async get and post bodies, error replies parsed into code, message and extras, the
 * sync get Bundle, and the disabled path. The server's one handler picks its reply by path: /big
 * sends a 200,000-character body, /echo sends back the method and request body, and any other path
 * gets a 403 with a JSON error object. Each async call reports to a Result, which the test waits
 * on for up to five seconds. setUp calls setEnabled(true) so that a test which disables requests
 * does not affect the next one.
 */
package tv.zalvetra.console.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zalvetra.standin.Console;

@RunWith(RobolectricTestRunner.class)
public class OuyaHTTPTest {
    private HttpServer server;
    private String base;
    /**
     * Ten digits repeated 20,000 times make 200,000 characters, so a body that comes back cut
     * short fails the length check.
     */
    private final String bigBody = "0123456789".repeat(20000);

    /** Records the one callback a request gets. */
    static class Result implements OuyaResponseListener<String> {
        String body;
        int code;
        String message;
        Bundle extras;
        boolean done;

        public void onSuccess(String result) { body = result; done = true; }
        public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
            code = errorCode; message = errorMessage; extras = optionalData; done = true;
        }
        public void onCancel() { done = true; }

        /**
         * Waits up to 5000 ms until any callback sets done. The runUntil result is ignored, so a
         * timeout shows up as a null body or zero code in the caller's assertions.
         */
        Result await() throws InterruptedException {
            Console.runUntil(5000, () -> done);
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built afterwards from the address
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // The request body is drained before replying, so /echo can include it in the reply.
            in.transferTo(request);
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String reply;
            if (path.equals("/big")) {
                reply = bigBody;
            } else if (path.equals("/echo")) {
                reply = exchange.getRequestMethod() + " " + request.toString(StandardCharsets.UTF_8);
            } else {
                status = 403;
                // Error shape the client is expected to parse: a code, a message and an extras
                // object whose array value comes out as a String array in the Bundle.
                reply = "{\"error\":{\"code\":2001,\"message\":\"denied\",\"extras\":{\"why\":[\"a\",\"b\"]}}}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so the two-byte é in
            // the post test is framed correctly.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        OuyaHTTP.setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void asyncGetAndPostReturnWholeBodies() throws Exception {
        Result get = new Result();
        OuyaHTTP.get(base, "big", null, get);
        String body = get.await().body;
        assertEquals(bigBody.length(), body.length());
        assertTrue(bigBody.equals(body));

        Result post = new Result();
        OuyaHTTP.post(base, "echo", null, "{\"name\":\"caf\u00e9\"}", post);
        assertEquals("POST {\"name\":\"caf\u00e9\"}", post.await().body);
    }

    @Test
    public void errorReplyGivesItsCodeMessageAndExtras() throws Exception {
        Result result = new Result();
        OuyaHTTP.get(base, "forbidden", null, result);
        result.await();
        assertNull(result.body);
        assertEquals(2001, result.code);
        assertEquals("denied", result.message);
        // The extras array ["a","b"] arrives as a String array under "why"; index 1 is "b".
        assertEquals("b", result.extras.getStringArray("why")[1]);
    }

    @Test
    public void syncGetGivesCodeAndBody() {
        Bundle reply = OuyaHTTP.getSync(base, "echo", null);
        assertEquals(200, reply.getInt(OuyaHTTP.RESPONSE_CODE));
        // A GET sends no body, so /echo replies with the method and a trailing space.
        assertEquals("GET ", reply.getString(OuyaHTTP.RESPONSE_BODY));
        // A 403 comes back as a response code in the Bundle rather than as a failed call.
        assertEquals(403, OuyaHTTP.getSync(base, "forbidden", null).getInt(OuyaHTTP.RESPONSE_CODE));
    }

    @Test
    public void disabledRequestFailsAtOnce() {
        OuyaHTTP.setEnabled(false);
        Result result = new Result();
        OuyaHTTP.post(base, "echo", null, "{}", result);
        // There is no await, so the failure must already be reported when post returns.
        assertEquals(110005, result.code);
    }
}

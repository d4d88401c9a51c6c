/*
 * Runs HttpRequest against a local HttpServer. The root context records the request's content type
 * and body, and answers 404 for /missing and "hello" plus the method for any other path. The /slow
 * context sends half of its body and then waits on a latch the test releases. run starts a request
 * and polls its state, idling the main looper between polls so callbacks queued there can run. The
 * tests cover a GET, a multipart POST, a download to a file, a transfer that lasts longer than the
 * timeout, a 404 and a refused connection.
 */
package net.vallara.ads.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.common.http.connection.HttpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;
    private volatile String received; // content type and body of the last request
    /**
     * Keeps the /slow handler from sending "world" until the test counts it down.
     */
    private final CountDownLatch restOfSlowBody = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context also serves /page, /form and /missing, because no other context matches
        // those paths.
        server.createContext("/", (HttpExchange exchange) -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            // Written on the server's thread and read by the test thread, which is why the field
            // is volatile.
            received = exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body;
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] reply = (missing ? "no such page" : "hello " + exchange.getRequestMethod()).getBytes();
            exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        // The declared length of 11 is "hello " (6 bytes) plus "world" (5 bytes).
        server.createContext("/slow", (HttpExchange exchange) -> {
            exchange.sendResponseHeaders(200, 11);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("hello ".getBytes());
                // Flushing pushes the first half to the client before the handler blocks, for at
                // most 5 seconds.
                out.flush();
                restOfSlowBody.await(5, TimeUnit.SECONDS);
                out.write("world".getBytes());
            } catch (InterruptedException e) {
                // The handler can only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static HttpRequest run(HttpRequest request) throws InterruptedException {
        request.start();
        // Polls for up to 500 rounds of about 10 ms each, so a hung request gives up after roughly
        // 5 seconds.
        for (int i = 0; i < 500 && request.getState() == HttpRequest.State.Running; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request;
    }

    @Test
    public void getReturnsStatusAndBody() throws Exception {
        HttpRequest request = run(new HttpRequest(base + "/page"));

        assertTrue(request.isSuccess());
        assertEquals(200, request.getStatusCode());
        assertEquals("hello GET", new String(request.getResponseBytes()));
    }

    @Test
    public void postSendsFormPartsAsMultipart() throws Exception {
        HttpRequest request = new HttpRequest(base + "/form", HttpConnection.HttpMethod.POST)
                .setFormParts(Arrays.asList(new FormPart("name", "torch"), new FormPart("level", "3")));
        run(request);

        assertTrue(request.isSuccess());
        // The test expects a fixed boundary, CRLF line endings, one part per form field in list
        // order, and a closing boundary that ends with two dashes.
        assertEquals("multipart/form-data; boundary=00content0boundary00\n"
                + "--00content0boundary00\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\ntorch\r\n"
                + "--00content0boundary00\r\nContent-Disposition: form-data; name=\"level\"\r\n\r\n3\r\n"
                + "--00content0boundary00--\r\n", received);
    }

    @Test
    public void downloadFileReceivesTheBody() throws Exception {
        File file = new File(Files.createTempDirectory("download").toFile(), "page.txt");
        final long[] bytesSoFar = new long[1];
        HttpRequest request = new HttpRequest(base + "/page").setDownloadFile(file)
                .setDataListener(new HttpRequest.DataListener() {
                    @Override
                    public void onData(HttpRequest request, byte[] data, long offset, long total) {
                        bytesSoFar[0] = offset;
                    }
                });
        run(request);

        assertTrue(request.isSuccess());
        assertEquals("hello GET", new String(Files.readAllBytes(file.toPath())));
        // With a download file set, the body goes to the file and the in-memory response stays
        // empty.
        assertEquals(0, request.getResponseBytes().length);
        // The last offset reported is 9, the length of "hello GET", so by the last call the offset
        // counts every byte received.
        assertEquals(9, bytesSoFar[0]);
    }

    @Test
    public void transferLongerThanTheTimeoutFinishes() throws Exception {
        final long[] bytesSoFar = new long[1];
        HttpRequest request = new HttpRequest(base + "/slow").setTimeout(1000)
                .setDataListener(new HttpRequest.DataListener() {
                    @Override
                    public void onData(HttpRequest request, byte[] data, long offset, long total) {
                        bytesSoFar[0] = offset;
                    }
                });
        request.start();
        // Waits until the first half has arrived and onData has reported a nonzero offset.
        for (int i = 0; i < 500 && bytesSoFar[0] == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moves the main looper's clock 2 seconds ahead, past the 1000 ms timeout, while the
        // server still holds back "world".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        restOfSlowBody.countDown();
        for (int i = 0; i < 500 && request.getState() == HttpRequest.State.Running; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The request is still expected to finish with the full body after its timeout has passed.
        assertEquals(HttpRequest.State.Finished, request.getState());
        assertEquals("hello world", new String(request.getResponseBytes()));
    }

    @Test
    public void missingPageFinishesUnsuccessfulAndRefusedConnectionFails() throws Exception {
        HttpRequest missing = run(new HttpRequest(base + "/missing"));
        // A 404 counts as Finished but not as success.
        assertEquals(HttpRequest.State.Finished, missing.getState());
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.getStatusCode());

        // With the server stopped, the next connection to the same port is refused.
        server.stop(0);
        final ErrorInfo[] failure = new ErrorInfo[1];
        HttpRequest refused = new HttpRequest(base + "/page").setResultListener(new HttpRequest.ResultListener() {
            @Override
            public void onFinished(HttpRequest request) {
            }

            @Override
            public void onFailed(HttpRequest request, ErrorInfo error) {
                failure[0] = error;
            }
        });
        run(refused);
        assertEquals(HttpRequest.State.Failed, refused.getState());
        assertNotNull(failure[0]);
        // The refused connection is expected to be reported through onFailed with code -1.
        assertEquals(-1, failure[0].getCode());
    }
}

/*
 * Runs HttpRequest against a local HttpServer that is started before each test and stopped after
 * it. Every path answers "hello", with status 206 for /resume and 200 otherwise. The headers go
 * out at once and the body half a second later. One test checks that an async request whose body
 * comes after the status still succeeds under a 1 s connect timeout. The other checks that a
 * download that cannot be written reports failure.
 */
package net.vallara.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.vallara.ads.common.concurrent.ErrorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            byte[] reply = "hello".getBytes();
            boolean resume = exchange.getRequestURI().getPath().equals("/resume");
            exchange.sendResponseHeaders(resume ? 206 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing before the sleep sends the status to the client while the body is still
                // pending.
                out.flush();
                Thread.sleep(500); // the body comes a while after the status
                out.write(reply);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void asyncBodySlowerThanTheConnectTimeoutArrives() throws Exception {
        final ErrorInfo[] failure = new ErrorInfo[1];
        HttpRequest request = new HttpRequest(base + "/page").setConnectTimeout(1000)
                .setCompletionListener(new HttpRequest.CompletionListener() {
                    @Override
                    public void onSuccess(HttpRequest request) {
                    }

                    @Override
                    public void onFailure(HttpRequest request, ErrorInfo error) {
                        failure[0] = error;
                    }
                });
        request.executeAsync();
        // Polls up to 5 s of real time until the status arrives, -1 meaning none yet.
        for (int i = 0; i < 500 && request.getStatusCode() == -1; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        // Moves the main looper's clock 2 s, past the 1 s connect timeout, while the body may
        // still be on its way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Keeps idling in real time until the request leaves Running, so its callbacks posted to
        // the main looper get to run.
        for (int i = 0; i < 500 && request.getState() == HttpRequest.RequestState.Running; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(null, failure[0]);
        assertTrue(request.isSuccess());
        assertEquals("hello", new String(request.getResponseBytes()));
    }

    @Test
    public void downloadThatCannotBeWrittenFails() throws Exception {
        // a resumed download (206 appends) into a file on a full disk
        File file = new File(Files.createTempDirectory("download").toFile(), "page.part");
        // On Linux, /dev/full opens normally but every write fails with no space left, so the
        // write fails although the response arrives.
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        HttpRequest request = new HttpRequest(base + "/resume").setDownloadFile(file);
        request.executeSync();

        assertFalse(request.isSuccess());
        assertNotNull(request.getError());
    }
}

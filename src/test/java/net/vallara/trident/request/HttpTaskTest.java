/*
 * Runs a local HTTP server that replies with each request's Content-Type header, a space and its
 * body, then posts to it through HttpTask twice. The checks show that an explicit header and body
 * are sent as given, and that a parameter map is sent form-urlencoded.
 */
package net.vallara.trident.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.vallara.common.http.connection.HttpConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    @Test
    public void postSendsBodyOrParamsAsForm() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            // A missing header would print as null, so the echo also shows when no Content-Type
            // was sent.
            byte[] reply = (exchange.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
        try {
            HttpTask body = new HttpTask(url, HttpConnection.HttpMethod.POST)
                    .addHeader("Content-Type", "application/json").setBody("{\"events\":[1,2]}");
            body.start();
            assertTrue(body.isSuccess());
            assertEquals("application/json {\"events\":[1,2]}", body.getResponseString());

            // Insertion order is kept, so the expected body can list id before name; a space in a
            // value is expected as +.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("id", "7");
            params.put("name", "a b");
            HttpTask form = new HttpTask(url, HttpConnection.HttpMethod.POST).setParams(params);
            form.start();
            assertTrue(form.isSuccess());
            assertEquals("application/x-www-form-urlencoded id=7&name=a+b", form.getResponseString());
        } finally {
            server.stop(0);
        }
    }
}

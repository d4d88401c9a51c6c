/*
 * Starts a local HTTP server on a free port and drives HttpConnection against it. A synchronous
 * GET must send its params map form-encoded in the query string, and the JSON reply must be parsed
 * and reported as successful. The server's handler stores the raw query in an array slot, and the
 * test reads that slot after executeSync returns.
 */
package com.tormerio.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.vallara.common.http.connection.HttpConnection.HttpMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

    @Test
    public void syncGetSendsParamsInQueryAndReturnsJson() throws Exception {
        // A one-element array lets the lambda hand the query back, since a local captured by a
        // lambda must be effectively final.
        final String[] query = new String[1];
        // Port 0 lets the system choose a free port, which the test reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            query[0] = exchange.getRequestURI().getRawQuery();
            byte[] reply = "{\"meta\":{\"code\":200},\"data\":{\"country_code\":\"US\"}}".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Sending the exact byte length gives the client a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            HttpConnection connection = new HttpConnection(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/", HttpMethod.GET);
            Map<String, String> params = new HashMap<>();
            params.put("content", "{\"app\":\"a b&c\"}");
            connection.setParams(params);
            connection.executeSync();

            assertTrue(connection.isSuccessful());
            assertEquals(200, connection.getJson().getJSONObject("meta").getInt("code"));
            assertEquals("US", connection.getJson().getJSONObject("data").getString("country_code"));
            // Worked example: the braces, quotes, colon and ampersand in {"app":"a b&c"} become
            // %XX escapes and the space becomes +, which gives this expected raw query.
            assertEquals("content=%7B%22app%22%3A%22a+b%26c%22%7D", query[0]);
        } finally {
            // A zero delay stops the server at once, and the finally block frees the port even
            // when an assertion fails.
            server.stop(0);
        }
    }
}

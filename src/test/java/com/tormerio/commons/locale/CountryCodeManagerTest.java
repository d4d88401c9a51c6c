/*
 * Tests how CountryCodeManager settles on a country. In the first case it comes from an IP-locale
 * lookup against a local server, which is configured through the private settings cache of
 * RemoteConfigKeys. In the second it comes from a code saved in preferences earlier. The lookup
 * test injects the URL and key by reflection and clears the singleton. It then polls the manager
 * while draining the main looper, and finally checks the stored raw value and the request's
 * HMAC-SHA256 signature.
 */
package com.tormerio.commons.locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.iplocale.IpLocaleFetcher;
import com.tormerio.commons.settings.PreferenceManager;
import com.tormerio.commons.settings.RemoteConfigKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeManagerTest {

    @Test
    public void countryComesFromTheIpLocaleServerAndIsStored() throws Exception {
        // A concurrent map, because the server's handler thread writes it while the test thread
        // reads it.
        final Map<String, String> params = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                // Values are URL-decoded, so the signature check below works on the content as it
                // was before encoding.
                params.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            byte[] body = "{\"meta\":{\"code\":200},\"data\":{\"country_code\":\"de\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // settingsCache is a private static field, so reflection replaces it with nested maps that
        // hold the URL and key under libCommons, then IPLocaleManager.
        Field settings = RemoteConfigKeys.class.getDeclaredField("settingsCache");
        settings.setAccessible(true);
        Map<String, Object> ipLocaleManager = new HashMap<>();
        ipLocaleManager.put("IPLocaleServerURL", "http://127.0.0.1:" + server.getAddress().getPort());
        ipLocaleManager.put("IPLocaleKey", "secret");
        settings.set(null, Map.of("libCommons", Map.of("IPLocaleManager", ipLocaleManager)));
        try {
            // Clearing the singleton makes getInstance build a new manager under this config
            // instead of reusing one from an earlier test.
            CountryCodeManager.instance = null;
            CountryCodeManager manager = CountryCodeManager.getInstance();
            // Polls up to 250 times at 20 ms, about five seconds, and idles the main looper each
            // round so results posted to it are delivered.
            for (int i = 0; i < 250 && !"DE".equals(manager.getCountryCode()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The server answered with lowercase de. The manager must report DE, while
            // IpLocaleFetcher returns the stored value unchanged.
            assertEquals("DE", manager.getCountryCode());
            assertEquals("de", new IpLocaleFetcher(RuntimeEnvironment.getApplication()).getIpLocale());
            // Recomputes the expected signature: HMAC-SHA256 of the decoded content under the
            // configured key, written as lowercase hex with two digits per byte.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal(params.get("content").getBytes(StandardCharsets.UTF_8))) {
                signature.append(String.format("%02x", b));
            }
            assertEquals(signature.toString(), params.get("signature"));
        } finally {
            // Clears the injected settings before the server stops, whether or not the assertions
            // passed.
            settings.set(null, null);
            server.stop(0);
        }
    }

    @Test
    public void countryFoundBeforeStaysWithoutSimOrNetworkCountry() throws Exception {
        // A phone without SIM or network country, whose country an earlier IP lookup found.
        PreferenceManager.getInstance().commitString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", "DE");
        CountryCodeManager.instance = null;
        CountryCodeManager manager = CountryCodeManager.getInstance();
        // This loop runs while the code is still DE. It waits up to about one second and ends
        // early only if the code changes away from the saved value.
        for (int i = 0; i < 50 && "DE".equals(manager.getCountryCode()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("DE", manager.getCountryCode());
    }
}

/*
 * Drives TridentLogger through the app's lifecycle against a local server whose /events records
 * each upload body and answers with responseCode. setUp points libTrident's UploadURL in the
 * loaded config at that server. The test logs events, stops the launcher activity to trigger
 * uploads, and reads EventDatabaseHelper to see what stays stored. The server's threads and the
 * test thread share uploads and responseCode, hence the concurrent list and the volatile field.
 */
package net.vallara.trident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnelia.glass.FlashlightActivity;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.config.ConfigManager;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.vallara.trident.data.EventDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Through the app as it starts: the manifest's MyApplication, the launcher activity, then HOME. */
@RunWith(RobolectricTestRunner.class)
public class TridentLoggerTest {

    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private volatile int responseCode = 200;
    private HttpServer server;
    private TridentLogger logger;
    private EventDatabaseHelper database;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                uploads.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(responseCode, -1);
            exchange.close();
        });
        server.start();
        @SuppressWarnings("unchecked")
        Map<String, Object> trident = (Map<String, Object>) ConfigManager.getConfigMap().get("libTrident");
        // Changes the loaded config map in place, before the logger is built, so uploads go to the
        // local server.
        trident.put("UploadURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/events");

        Application app = RuntimeEnvironment.getApplication();
        logger = new TridentLogger(app);
        database = new EventDatabaseHelper(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // One app start: the libraries keep their start in statics, so a second test's app would not be started again.
    @Test
    public void eventsAreStoredThenUploadedWhenTheAppGoesToTheBackgroundAndKeptWhileTheUploadFails() throws Exception {
        ActivityController<FlashlightActivity> launcher = Robolectric.buildActivity(FlashlightActivity.class).setup();
        TridentLogger.setAdvertisingId("gaid-1");
        JsonObject meta = new JsonObject();
        meta.addProperty("acbadsversion", "1.0");
        // Logged with placement Main and meta acbadsversion 1.0, both checked in the uploaded JSON
        // below.
        logger.logAdShow("express", "facebook_fan", "Main", "id0_id1", meta);
        // Empty placement name: this request is not stored, as the count of 2 below shows.
        logger.logAdRequest("express", "facebook_fan", "", "id0", null);
        // While logging is disabled this request is dropped as well, leaving only the show and the
        // click stored.
        TridentLogger.setEnabled(false);
        logger.logAdRequest("express", "facebook_fan", "Main", "id0", null);
        TridentLogger.setEnabled(true);
        logger.logAdClick("express", "facebook_fan", "Main", "id0_id1", null);
        assertEquals(2, database.getEventCount());

        // With 500 the upload fails, and both events stay in the database.
        responseCode = 500;
        launcher.pause().stop();
        waitFor(() -> uploads.size() == 1);
        assertEquals(2, database.getEventCount());

        responseCode = 200;
        // Returning to the foreground and going back to the background triggers a second upload,
        // which succeeds and empties the database.
        launcher.restart().resume().pause().stop();
        waitFor(() -> database.getEventCount() == 0);
        assertEquals(2, uploads.size());
        // The retry sends the same body as the failed attempt.
        assertEquals(uploads.get(0), uploads.get(1));
        JsonArray events = JsonParser.parseString(uploads.get(1)).getAsJsonObject().getAsJsonArray("events");
        assertEquals(2, events.size());
        JsonObject show = events.get(0).getAsJsonObject();
        assertEquals("ad_show", show.get("name").getAsString());
        assertEquals("gaid-1", show.get("advertising_id").getAsString());
        assertEquals("1.0", show.getAsJsonObject("meta").get("acbadsversion").getAsString());
        assertEquals("Main", show.getAsJsonObject("extra").get("ad_placement_name").getAsString());
        assertEquals("ad_click", events.get(1).getAsJsonObject().get("name").getAsString());
    }

    /**
     * Polls every 20 ms for up to 10 s of real time, then asserts, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}

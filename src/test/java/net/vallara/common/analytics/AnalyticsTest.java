/*
 * Checks analytics in the app's test environment through two paths. Events logged with no Flurry
 * session are kept in FlurryLogger's SQLite database and are gone once a session starts.
 * AttributionManager reports an empty AppsFlyer id until AnalyticsInitializer.init runs with
 * consent accepted. storedFlurryEvents reads the database directly, after idling the logger's
 * worker looper so pending writes land first.
 */
package net.vallara.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.GdprConsent;
import com.tormerio.commons.analytics.publisher.AnalyticsInitializer;
import com.tormerio.commons.config.ConfigManager;

import net.vallara.common.analytics.attribution.AttributionManager;
import net.vallara.common.analytics.loggers.FlurryLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eventLoggedOutsideASessionReachesFlurryAndIsStored() throws Exception {
        // The arguments after the name pair up as keys and values, giving Action=Switch and
        // Switch=ButtonLed, as the expected map shows.
        EventLogger.logEvent("SwitchPage_AppIcon_Clicked", "Action", "Switch", "Switch", "ButtonLed");

        Map<String, String> params = new HashMap<>();
        params.put("Action", "Switch");
        params.put("Switch", "ButtonLed");
        assertEquals(Collections.singletonMap("SwitchPage_AppIcon_Clicked", params), storedFlurryEvents());
    }

    @Test
    public void storedEventsAreReplayedWhenTheFlurrySessionStarts() throws Exception {
        // Loads a config with libCommons.Analytics.FlurryKey set before the logger is created.
        ConfigManager.load(config("FlurryKey", "flurry-key"));
        FlurryLogger logger = new FlurryLogger(context);
        logger.logEvent("Flashlight_NoSessionStart", new HashMap<String, String>());
        assertEquals(Collections.singleton("Flashlight_NoSessionStart"), storedFlurryEvents().keySet());

        // Starting the session must leave no stored events behind.
        logger.start(context);
        assertEquals(Collections.emptyMap(), storedFlurryEvents());
        logger.stop();
    }

    @Test
    public void attributionStartsOnlyWhenConsentIsAccepted() {
        // The app's start ran the analytics before GdprManager accepted the consent that was still to be confirmed
        assertEquals("", AttributionManager.getAppsFlyerId());
        assertEquals(GdprConsent.ConsentState.ACCEPTED, GdprConsent.getConsentState());

        // Running the initializer with consent accepted makes the id match AppsFlyer's own UID.
        AnalyticsInitializer.init(context);
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(context), AttributionManager.getAppsFlyerId());
    }

    /**
     * Nests one key under libCommons.Analytics; config("FlurryKey", "flurry-key") gives
     * {libCommons={Analytics={FlurryKey=flurry-key}}}.
     */
    private static Map<String, Object> config(String analyticsKey, String value) {
        Map<String, Object> analytics = new HashMap<>();
        analytics.put(analyticsKey, value);
        Map<String, Object> libCommons = new HashMap<>();
        libCommons.put("Analytics", analytics);
        Map<String, Object> config = new HashMap<>();
        config.put("libCommons", libCommons);
        return config;
    }

    // The events FlurryLogger keeps in its database, once its worker thread is idle.
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> storedFlurryEvents() throws Exception {
        List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
        for (Looper looper : loopers) {
            // Only the logger's live worker thread is idled, so its queued database writes finish
            // before the read.
            if (looper.getThread().getName().equals("framework.flurry_logger") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        Map<String, Map<String, String>> events = new HashMap<>();
        // Opened read-only, so the check cannot change what the logger stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("flurry.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT event_name, event_value FROM FlurryData", null)) {
            while (cursor.moveToNext()) {
                // Each event_value is a Java-serialized parameter map, keyed by event_name in the
                // result; a repeated name keeps the last row read.
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(1)));
                events.put(cursor.getString(0), (Map<String, String>) in.readObject());
            }
        } finally {
            db.close();
        }
        return events;
    }
}

/*
 * Drives an AdmobInterstitial placement end to end, using helpers from
 * InneractiveInterstitialAdapterTest and PlacementLoadTest. The test configures the placement,
 * loads it twice through a new interstitial pool's controller, then shows the ad, builds the
 * activity it starts, and clicks and closes it. Shown and closed arrive through the ad's listener.
 * The click is checked in the log, because AdLog is switched to logging for the test and set back
 * afterwards.
 */
package net.vallara.ads.adadapter.AdmobInterstitialAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.ads.adadapter.InneractiveInterstitialAdapter.InneractiveInterstitialAdapterTest;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.config.PlacementLoadTest;

/** An AdMob interstitial placement loads through the strategy, the adapter and the SDK, then shows, reports its click and closes. */
@RunWith(RobolectricTestRunner.class)
public class AdmobInterstitialAdapterTest {

    @After
    public void tearDown() throws Exception {
        // Puts AdLog back to state 0 so the logging switch doesn't reach other tests.
        InneractiveInterstitialAdapterTest.setAdLogState(0);
    }

    @Test
    public void placementLoadsAnAdThatShowsReportsItsClickAndCloses() throws Exception {
        InneractiveInterstitialAdapterTest.setAdLogState(1); // clicks are reported only to AdLog's log
        Application app = RuntimeEnvironment.getApplication();
        InneractiveInterstitialAdapterTest.configure("Inter1", PlacementLoadTest.vendor("AdmobInterstitial", 1, "unit-1"));
        PlacementController controller = InneractiveInterstitialAdapterTest.interstitialController("Inter1");

        List<AcbAd> loaded = new ArrayList<>();
        assertEquals(22, PlacementLoadTest.load(controller, "Inter1", loaded).getCode()); // starts the SDK
        // The second load must succeed, with a null error, and add the one ad that is read below.
        assertNull(PlacementLoadTest.load(controller, "Inter1", loaded));
        AcbAdmobInterstitialAd ad = (AcbAdmobInterstitialAd) loaded.get(0);
        List<String> events = InneractiveInterstitialAdapterTest.recordShownAndClosed(ad);

        ad.show();
        // show starts an activity. Building that activity from the captured intent and idling the
        // main looper lets the ad display.
        Robolectric.buildActivity(BackgroundActivity.class, shadowOf(app).getNextStartedActivity()).create();
        shadowOf(Looper.getMainLooper()).idle();
        // interstitialAd is the SDK object inside the wrapper; clicking and closing it directly
        // fires the callbacks the adapter reports.
        ad.interstitialAd.click();
        ad.interstitialAd.close();

        assertEquals(Arrays.asList("shown", "closed"), events);
        assertTrue(ShadowLog.getLogsForTag("DefaultTag").toString().contains("ad clicked AcbAdmobInterstitialAd"));
    }
}

/*
 * Tests an InneractiveInterstitial ad from load to close and holds helpers that other adapter
 * tests reuse. A placement is first set up by configure, which starts AcbAdsManager and sets an
 * ads config holding one section, one placement and one vendor. Loading then builds a new
 * InterstitialAdPool loader from that config and runs one load through PlacementLoadTest, so
 * configure must come first. AdLog's private state is switched by reflection so clicks reach the
 * log, and a listener records shown and closed events.
 */
package net.vallara.ads.adadapter.InneractiveInterstitialAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.config.PlacementLoadTest;
import net.vallara.ads.interstitialad.InterstitialAdPool;
import net.vallara.ads.interstitialad.InterstitialAdSpec;
import net.vallara.goldeneye.config.ConfigSource;

/** An Inneractive interstitial loads through the interstitial pool, shows in its activity and reports click and close. */
@RunWith(RobolectricTestRunner.class)
public class InneractiveInterstitialAdapterTest {

    /** Configures the placement with one vendor under interstitialAds. */
    public static void configure(String placement, Map<String, Object> vendor) {
        configure("interstitialAds", placement, vendor);
    }

    /** Configures the placement with one vendor under the given section of the ads config. */
    public static void configure(String section, String placement, Map<String, Object> vendor) {
        AcbAdsManager.getInstance().init(RuntimeEnvironment.getApplication());
        // The new config holds only this one section and placement, built from the vendor map by
        // PlacementLoadTest.placement.
        AdsConfig.setConfig(new ConfigSource(Collections.singletonMap(section,
                Collections.singletonMap(placement, PlacementLoadTest.placement(vendor)))));
    }

    /** The placement's loader in a new interstitial pool. */
    public static PlacementController interstitialController(String placement) {
        // Each call builds a new pool, so no loader from an earlier call is reused.
        InterstitialAdPool pool = new InterstitialAdPool();
        pool.addPlacements(placement);
        // The config is always read from interstitialAds, so this helper only fits placements
        // configured there; rewarded placements build their own controller.
        PlacementConfig config = InterstitialAdSpec.create("interstitialad", placement, AdsConfig.getMap("interstitialAds", placement));
        return pool.getOrCreateLoader(RuntimeEnvironment.getApplication(), config);
    }

    /** Loads the placement through the interstitial pool. */
    public static ErrorInfo loadInterstitial(String placement, List<AcbAd> loaded) {
        return PlacementLoadTest.load(interstitialController(placement), placement, loaded);
    }

    /** A click on a full-screen ad shows only as AdLog's log line: 0 = AdLog's default, 1 = logging on. */
    public static void setAdLogState(int index) throws Exception {
        Field state = AdLog.class.getDeclaredField("state");
        state.setAccessible(true);
        // Index 0 and 1 pick the enum's first and second declared constants; an index past the end
        // throws.
        state.set(null, state.getType().getEnumConstants()[index]);
    }

    /** The ad's "shown" and "closed" events, as they come. */
    public static List<String> recordShownAndClosed(AcbAd ad) {
        final List<String> events = new ArrayList<>();
        ad.setListener(new AcbAd.Listener() {
            @Override
            public void onShown(AcbAd ad) {
                // Events are appended in the order the callbacks arrive.
                events.add("shown");
            }

            @Override
            public void onClosed(AcbAd ad) {
                events.add("closed");
            }
        });
        return events;
    }

    @After
    public void tearDown() throws Exception {
        setAdLogState(0);
    }

    @Test
    public void loadsShowsInItsActivityAndReportsClickAndClose() throws Exception {
        setAdLogState(1);
        List<AcbAd> loaded = new ArrayList<>();
        configure("Inter1", PlacementLoadTest.vendor("InneractiveInterstitial", 1, "spot-1"));
        // Unlike the SDK-start adapters, this placement's first load must already succeed.
        assertNull(loadInterstitial("Inter1", loaded));
        assertEquals(1, loaded.size());

        AcbInterstitialAd ad = (AcbInterstitialAd) loaded.get(0);
        List<String> events = recordShownAndClosed(ad);
        ad.show();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InneractiveInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, and idling the looper lets
        // the ad appear and fire shown.
        Activity activity = Robolectric.buildActivity(InneractiveInterstitialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("shown"), events);

        // the stand-in's ad view fills the activity; its first child is the close button
        ViewGroup adView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The click is only visible as a log line, which needs the AdLog state set at the start of
        // the test.
        adView.performClick();
        assertTrue(ShadowLog.getLogsForTag("DefaultTag").toString().contains("ad clicked InneractiveInterstitialAd"));
        // Clicking the first child closes the ad: closed must follow shown, and the activity must
        // be finishing.
        adView.getChildAt(0).performClick();
        assertEquals(Arrays.asList("shown", "closed"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spotNotReadyClosesTheAdAndFinishesItsActivity() {
        // a spot set up as the adapter does, whose ad is not ready (not yet or no longer)
        InneractiveAdSpot spot = InneractiveAdSpotManager.get().createSpot();
        spot.addUnitController(new InneractiveFullscreenUnitController());
        // The spot is built without any load, so its ad is never ready when show is called.
        AcbInterstitialAd ad = new InneractiveInterstitialAd(RuntimeEnvironment.getApplication(), null, spot);
        List<String> events = recordShownAndClosed(ad);
        ad.show();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(InneractiveInterstitialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Only closed arrives, never shown: a spot without a ready ad is closed and its activity
        // finished as soon as it starts.
        assertEquals(Collections.singletonList("closed"), events);
        assertTrue(activity.isFinishing());
    }
}

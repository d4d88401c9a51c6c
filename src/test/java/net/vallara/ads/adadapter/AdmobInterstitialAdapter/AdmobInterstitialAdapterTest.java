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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.QuietInterstial.BackgroundActivity;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.config.PlacementLoadTest;
import net.vallara.ads.interstitialad.InterstitialAdPool;
import net.vallara.ads.interstitialad.InterstitialAdSpec;
import net.vallara.goldeneye.config.ConfigSource;

/** An AdMob interstitial placement loads through the strategy, the adapter and the SDK, then shows, reports its click and closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = test.TestApplication.class)
public class AdmobInterstitialAdapterTest {

    /** Clicks are reported only to AdLog's log: 0 = AdLog's default state, 1 = logging on. */
    private static void setAdLogState(int index) throws Exception {
        Field state = AdLog.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, state.getType().getEnumConstants()[index]);
    }

    @After
    public void tearDown() throws Exception {
        setAdLogState(0);
    }

    @Test
    public void placementLoadsAnAdThatShowsReportsItsClickAndCloses() throws Exception {
        setAdLogState(1);
        Application app = RuntimeEnvironment.getApplication();
        AcbAdsManager.getInstance().init(app);
        AdsConfig.setConfig(new ConfigSource(Collections.singletonMap("interstitialAds",
                Collections.singletonMap("Inter1", PlacementLoadTest.placement(PlacementLoadTest.vendor("AdmobInterstitial", 1, "unit-1"))))));
        InterstitialAdPool pool = new InterstitialAdPool();
        pool.addPlacements("Inter1");
        PlacementController controller = pool.getOrCreateLoader(app,
                InterstitialAdSpec.create4("interstitialad", "Inter1", AdsConfig.getMap("interstitialAds", "Inter1")));

        List<AcbAd> loaded = new ArrayList<>();
        assertEquals(22, PlacementLoadTest.load(controller, "Inter1", loaded).getCode()); // starts the SDK
        assertNull(PlacementLoadTest.load(controller, "Inter1", loaded));
        AcbAdmobInterstitialAd ad = (AcbAdmobInterstitialAd) loaded.get(0);
        final List<String> events = new ArrayList<>();
        ad.setListener(new AcbAd.Listener() {
            @Override
            public void onShown(AcbAd ad) {
                events.add("shown");
            }

            @Override
            public void onClosed(AcbAd ad) {
                events.add("closed");
            }
        });

        ad.show();
        Robolectric.buildActivity(BackgroundActivity.class, shadowOf(app).getNextStartedActivity()).create();
        shadowOf(Looper.getMainLooper()).idle();
        ad.interstitialAd.click();
        ad.interstitialAd.close();

        assertEquals(Arrays.asList("shown", "closed"), events);
        assertTrue(ShadowLog.getLogsForTag("DefaultTag").toString().contains("ad clicked AcbAdmobInterstitialAd"));
    }
}

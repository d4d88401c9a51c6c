/*
 * Tests an AdmobRewardedVideo placement loaded through a RewardedVideoAdProvider controller, and
 * the SDK start that the AdMob and DFP rewarded adapters share. Before each test, reflection
 * clears the AdMobInitializer flag and the AcbAdmobRewardManager singleton, so the SDK start
 * happens again. The first test loads, shows, clicks and closes the ad, expecting shown and closed
 * events plus click and reward log lines. The second asks both adapters to start the SDK and
 * expects each callback once, in call order.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vallara.ads.adadapter.DfpRewardedVideoAdapter.DfpRewardedVideoAdapter;
import net.vallara.ads.adadapter.InneractiveInterstitialAdapter.InneractiveInterstitialAdapterTest;
import net.vallara.ads.adadapter.admob.AdMobInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.config.PlacementLoadTest;
import net.vallara.ads.reward.RewardedVideoAdConfig;
import net.vallara.ads.reward.RewardedVideoAdProvider;
import net.vallara.goldeneye.config.ConfigSource;

/** An AdMob rewarded placement loads through the strategy, the adapter, its manager and the SDK, then shows, reports its click and closes; each caller starting the SDK is told when it has started. */
@RunWith(RobolectricTestRunner.class)
public class AdmobRewardedVideoAdapterTest {

    @Before
    public void setUp() throws Exception {
        // as in a fresh process: neither the AdMob SDK nor the rewarded manager has started
        Field sdkInitialized = AdMobInitializer.class.getDeclaredField("sdkInitialized");
        // Both fields are private statics, so they can only be reset by reflection. Without this,
        // a previous test's start would carry over and the first load would not return code 22.
        sdkInitialized.setAccessible(true);
        sdkInitialized.setBoolean(null, false);
        Field manager = AcbAdmobRewardManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        InneractiveInterstitialAdapterTest.setAdLogState(0);
    }

    @Test
    public void placementLoadsAnAdThatShowsReportsItsClickAndCloses() throws Exception {
        InneractiveInterstitialAdapterTest.setAdLogState(1); // clicks and rewards are reported only to AdLog's log
        Application app = RuntimeEnvironment.getApplication();
        InneractiveInterstitialAdapterTest.configure("rewardedAds", "Reward1", PlacementLoadTest.vendor("AdmobRewardedVideo", 1, "unit-1"));
        // A new provider, with Reward1 added, supplies the controller for the config read back
        // from the rewardedAds section.
        RewardedVideoAdProvider pool = new RewardedVideoAdProvider();
        pool.addPlacements("Reward1");
        PlacementController controller = pool.getOrCreateLoader(app,
                RewardedVideoAdConfig.create("rewardedvideoad", "Reward1", AdsConfig.getMap("rewardedAds", "Reward1")));

        List<AcbAd> loaded = new ArrayList<>();
        assertEquals(22, PlacementLoadTest.load(controller, "Reward1", loaded).getCode()); // starts the SDK
        // The second load must succeed with a null error and add one ad, which is cast to the
        // AdMob reward wrapper.
        assertNull(PlacementLoadTest.load(controller, "Reward1", loaded));
        AcbAdmobRewardAd ad = (AcbAdmobRewardAd) loaded.get(0);
        List<String> events = InneractiveInterstitialAdapterTest.recordShownAndClosed(ad);

        ad.show();
        // Idling the main looper lets the work posted by show run before the video is driven.
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK's rewarded video instance for the app is driven directly, as a user would: a
        // click, then a close.
        RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(app);
        video.click();
        video.close();

        assertEquals(Arrays.asList("shown", "closed"), events);
        assertTrue(ShadowLog.getLogsForTag("DefaultTag").toString().contains("ad clicked AcbAdmobRewardAd"));
        // Both the click and the earned reward appear only as log lines, so both are checked in
        // the log.
        assertTrue(ShadowLog.getLogsForTag("DefaultTag").toString().contains("reward earned AcbAdmobRewardAd"));
    }

    @Test
    public void eachCallerStartingTheSdkIsToldWhenItHasStarted() {
        InneractiveInterstitialAdapterTest.configure("rewardedAds", "Reward1", PlacementLoadTest.vendor("AdmobRewardedVideo", 1, "unit-1"));
        final List<String> told = new ArrayList<>();
        // Both adapters ask for the SDK start before the main looper is idled. Each callback must
        // run exactly once, and in the order the calls were made.
        AdmobRewardedVideoAdapter.initializeSDK(RuntimeEnvironment.getApplication(), new Runnable() {
            @Override
            public void run() {
                told.add("admob");
            }
        });
        DfpRewardedVideoAdapter.initializeSDK(RuntimeEnvironment.getApplication(), new Runnable() {
            @Override
            public void run() {
                told.add("dfp");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("admob", "dfp"), told);
    }
}

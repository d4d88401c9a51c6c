/*
 * Tests that native and banner placements set up for MoPub load through PlacementLoadTest.load and
 * give ads carrying the configured unit id and price. setUp installs one config for every test
 * through the static AdsConfig, and each test collects its ads in the per-instance loaded list.
 * The native ad test binds the ad into a container view and counts clicks before and after
 * destroy. Other tests clear MopubInitializer's static flag by reflection, expect an error for an
 * empty unit id, and check that the banner's view is a MoPubView.
 */
package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.NativeErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsManager;
import net.vallara.ads.adadapter.mopub.MopubInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.config.PlacementLoadTest;
import net.vallara.ads.expressad.ExpressAdConfig;
import net.vallara.ads.nativead.NativeAdLoader;
import net.vallara.goldeneye.config.ConfigSource;

/** Placements configured with MoPub load through the strategy, the adapter and the MoPub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MopubAdapterTest {

    private final List<AcbAd> loaded = new ArrayList<>();

    @Before
    public void setUp() {
        Map<String, Object> nativeAds = new HashMap<>();
        // The vendor's cpm of 2 is what the first test reads back as the ad's price.
        nativeAds.put("MopubNative1", PlacementLoadTest.placement(PlacementLoadTest.vendor("MopubNative", 2, "unit-1")));
        nativeAds.put("MopubNative2", PlacementLoadTest.placement(PlacementLoadTest.vendor("MopubNative", 1, "unit-2")));
        // The empty unit id is what emptyAdUnitGetsMopubsNoFill loads to get an error instead of
        // an ad.
        nativeAds.put("MopubNoFill", PlacementLoadTest.placement(PlacementLoadTest.vendor("MopubNative", 1, "")));
        Map<String, Object> banner = PlacementLoadTest.placement(PlacementLoadTest.vendor("MopubBanner", 1, "unit-b"));
        // The banner placement also carries its width and height, 320 by 50, next to the mixing
        // pool.
        banner.put("size", map("width", 320, "height", 50));
        Map<String, Object> config = new HashMap<>();
        config.put("nativeAds", nativeAds);
        config.put("expressAds", map("MopubBanner1", banner));
        // Each MoPub vendor name, lower-cased, gets its own adAdapter entry with an appid.
        config.put("adAdapter", map("mopubnative", map("appid", "unit-init"), "mopubbanner", map("appid", "unit-init")));
        AcbAdsManager.getInstance().init(RuntimeEnvironment.getApplication());
        AdsConfig.setConfig(new ConfigSource(config));
    }

    /**
     * Pairs alternating arguments into a map, so map("width", 320, "height", 50) gives {width=320,
     * height=50}. An odd number of arguments throws ArrayIndexOutOfBoundsException at i + 1, and a
     * key that is not a String throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Requests one ad as the app does; each round lets the load thread finish before the main looper runs. */
    private ErrorInfo load(PlacementController controller, String placement) {
        return PlacementLoadTest.load(controller, placement, loaded, true);
    }

    /** The native pool NativeAdManager keeps, here with this test's placements registered. */
    private static class NativePool extends NativeAdLoader {
        /**
         * Registers the placement with the loader before asking for its controller, so getAd is
         * called for a name the pool knows.
         */
        PlacementController get(String placement) {
            addPlacements(placement);
            return getAd(RuntimeEnvironment.getApplication(), placement);
        }
    }

    private ErrorInfo loadNative(String placement) {
        return load(new NativePool().get(placement), placement);
    }

    @Test
    public void nativeAdFromThePoolShowsInItsContainerAndReportsClicks() {
        // A null error means the request ended without failure.
        assertNull(loadNative("MopubNative1"));
        assertEquals(1, loaded.size());
        AcbNativeAd ad = (AcbNativeAd) loaded.get(0);
        assertEquals("unit-1", ad.getPlacement().getPlacementId());
        // The price equals the cpm configured for MopubNative1.
        assertEquals(2f, ad.getPrice(), 0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        TextView title = new TextView(activity);
        content.addView(title);
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(activity);
        container.setContentView(content);
        container.setAdTitleView(title);
        // The title view is registered before filling, so the ad is bound to a container whose
        // content includes that view.
        container.fillNativeAd(ad, true);
        activity.setContentView(container);
        // A one-element array lets the anonymous listener change the count.
        final int[] clicks = new int[1];
        ad.setAdEventListener(new AcbNativeAd.AdEventListener() {
            @Override
            public void onAdEvent(AcbAd clicked) {
                clicks[0]++;
            }
        });

        content.performClick();
        assertEquals(1, clicks[0]);
        // After destroy, a click on the same content must no longer reach the listener, so the
        // count stays at 1.
        ad.destroy();
        content.performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void sdkNotReadyLoadsOnceMopubInitializerFinishes() throws Exception {
        // as in a fresh process: the first attempt fails with 22 and LoadStrategy waits for MopubInitializer's event
        Field sdkInitialized = MopubInitializer.class.getDeclaredField("sdkInitialized");
        // The field is static, so setBoolean takes null as its target.
        sdkInitialized.setAccessible(true);
        sdkInitialized.setBoolean(null, false);

        assertNull(loadNative("MopubNative2"));
        // Loading still succeeds, and the initializer reports ready afterwards.
        assertTrue(MopubInitializer.isInitialized());
        assertEquals(1, loaded.size());
        assertEquals("unit-2", loaded.get(0).getPlacement().getPlacementId());
    }

    @Test
    public void emptyAdUnitGetsMopubsNoFill() {
        ErrorInfo error = loadNative("MopubNoFill");

        assertEquals(0, loaded.size());
        // The test expects code 10 together with MoPub's NETWORK_NO_FILL text in the message.
        assertEquals(10, error.getCode());
        assertTrue(error.getMessage().contains(NativeErrorCode.NETWORK_NO_FILL.toString()));
    }

    @Test
    public void bannerIsAnExpressAdShowingTheClickableMopubViewUntilDestroyed() {
        ExpressAdConfig config = ExpressAdConfig.create("expressad", "MopubBanner1", AdsConfig.getMap("expressAds", "MopubBanner1"));
        // The controller is built straight from the express config rather than taken from the
        // native pool.
        assertNull(load(new PlacementController(RuntimeEnvironment.getApplication(), config, null), "MopubBanner1"));
        AcbExpressAd ad = (AcbExpressAd) loaded.get(0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = ad.createView(activity);
        activity.setContentView(view);
        assertTrue(view instanceof MoPubView);
        // setContentView attaches the ad's view to the activity window.
        assertTrue(view.isAttachedToWindow());
        assertTrue(view.performClick());

        ad.destroy();
        // Runs what is queued on the main looper, so the click check sees the state after destroy.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.performClick());
    }
}

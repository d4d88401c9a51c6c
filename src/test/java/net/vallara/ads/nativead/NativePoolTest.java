package net.vallara.ads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.config.PlacementController;
import net.vallara.ads.config.PlacementLoadTest;
import net.vallara.goldeneye.config.ConfigSource;

/** The native pool creates the controller of a configured placement and hands out what the adapter loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = test.TestApplication.class)
public class NativePoolTest {

    @Test
    public void poolHandsOutWhatWasLoaded() {
        AcbAdsManager.getInstance().init(RuntimeEnvironment.getApplication());
        AdsConfig.setConfig(new ConfigSource(Collections.singletonMap("nativeAds",
                Collections.singletonMap("Native1", PlacementLoadTest.placement(PlacementLoadTest.vendor("FacebookNative", 2, "id-1"))))));
        NativeAdLoader pool = new NativeAdLoader();
        pool.addPlacements("Native1");

        PlacementController controller = pool.getAd(RuntimeEnvironment.getApplication(), "Native1");
        List<AcbAd> loaded = new ArrayList<>();
        assertNull(PlacementLoadTest.load(controller, "Native1", loaded));

        assertEquals(1, loaded.size());
        assertEquals("id-1", loaded.get(0).getPlacement().getPlacementId());
        assertEquals(2f, loaded.get(0).getPrice(), 0);
    }
}

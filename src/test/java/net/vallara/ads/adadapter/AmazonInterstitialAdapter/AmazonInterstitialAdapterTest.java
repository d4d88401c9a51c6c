/*
 * Loads an AmazonInterstitial placement whose vendor entry mediates a MoPub unit, then checks the
 * type of the ad it yields.
 */
package net.vallara.ads.adadapter.AmazonInterstitialAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallara.ads.adadapter.InneractiveInterstitialAdapter.InneractiveInterstitialAdapterTest;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.config.PlacementLoadTest;

/** The first load starts the Amazon SDK (error 22); the next bids through DTB and loads the MoPub interstitial it mediates. */
@RunWith(RobolectricTestRunner.class)
public class AmazonInterstitialAdapterTest {

    @Test
    public void initializesThenLoadsTheMediatedMopubInterstitial() {
        Map<String, Object> vendor = PlacementLoadTest.vendor("AmazonInterstitial", 1, "slot-1");
        // ids lists the slot first and the mediated unit second, and mediateVendor names the
        // vendor whose ad is loaded.
        vendor.put("ids", new ArrayList<>(Arrays.asList("slot-1", "mopub-unit")));
        vendor.put("mediateVendor", "MOPUB");
        InneractiveInterstitialAdapterTest.configure("AmazonInter", vendor);
        // The adapter's app key is placed at adAdapter, then amazoninterstitial, then appkey.
        AdsConfig.setValue("adAdapter", Collections.singletonMap("amazoninterstitial", Collections.singletonMap("appkey", "app-key")));
        List<AcbAd> loaded = new ArrayList<>();

        assertEquals(22, InneractiveInterstitialAdapterTest.loadInterstitial("AmazonInter", loaded).getCode());
        assertNull(InneractiveInterstitialAdapterTest.loadInterstitial("AmazonInter", loaded));
        // Exactly one ad, of the MoPub class, shows that the load went through the mediated
        // vendor.
        assertEquals(1, loaded.size());
        assertTrue(loaded.get(0) instanceof MopubInterstitialAd);
    }
}

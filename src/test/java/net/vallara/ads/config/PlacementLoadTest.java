/*
 * Holds shared helpers that build placement config maps and drive one ad request to its end.
 * MopubAdapterTest reuses vendor, placement and load from here. load wraps the given controller in
 * an AdLoadTask and pumps loopers until the task reports its end. The test here expects a vendor
 * name the adapters do not recognise to fail with code 11.
 */
package net.vallara.ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.concurrent.ErrorInfo;

/** A placement loads through PlacementController → strategy → task → VendorAdapter.createAdapter. */
@RunWith(RobolectricTestRunner.class)
public class PlacementLoadTest {

    private final List<AcbAd> loaded = new ArrayList<>();

    @Before
    public void setUp() {
        AcbAdsManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * For example vendor("MopubNative", 2, "unit-1") gives {name=MopubNative, cpm=2.0,
     * ids=[unit-1]}. The ids list is a mutable ArrayList holding one id.
     */
    public static Map<String, Object> vendor(String name, float cpm, String id) {
        Map<String, Object> item = new HashMap<>();
        item.put("name", name);
        item.put("cpm", cpm);
        item.put("ids", new ArrayList<>(Collections.singletonList(id)));
        return item;
    }

    /**
     * Wraps the vendors, in argument order, as the idsList of a single mixingPool entry.
     */
    public static Map<String, Object> placement(Map<String, Object>... vendors) {
        Map<String, Object> pool = new HashMap<>();
        pool.put("idsList", Arrays.asList(vendors));
        Map<String, Object> config = new HashMap<>();
        config.put("mixingPool", Collections.singletonList(pool));
        return config;
    }

    /** Requests one ad of the placement, waits for the end of the request; returns its error (null = success). */
    public static ErrorInfo load(PlacementController controller, String placement, List<AcbAd> loaded) {
        return load(controller, placement, loaded, false);
    }

    /** As load above; with waitForLoadThread each round lets the load thread finish before the main looper runs. */
    public static ErrorInfo load(final PlacementController controller, String placement, final List<AcbAd> loaded, boolean waitForLoadThread) {
        final ErrorInfo[] error = new ErrorInfo[1];
        final boolean[] finished = new boolean[1];
        // Overriding getLoader makes the task load through the controller passed in.
        AdLoadTask task = new AdLoadTask(placement) {
            @Override
            protected PlacementController getLoader() {
                return controller;
            }
        };
        // Asks for one ad. Loaded ads are added to the caller's list, while finished is set only
        // in onLoadError, so that callback marks the end of the request and its errorInfo is
        // returned as it is.
        task.startLoad(1, new AdLoadTask.LoadListener() {
            @Override
            public void onAdsLoaded(AdLoadTask task, List<AcbAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onLoadError(AdLoadTask task, ErrorInfo errorInfo) {
                error[0] = errorInfo;
                finished[0] = true;
            }
        });
        // Runs at most 500 rounds of about 10 ms each.
        for (int i = 0; i < 500 && !finished[0]; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread name starts with com.acb.loadcontroller are idled before
                // the main looper, so each round lets their work run before the main looper does.
                if (waitForLoadThread && looper.getThread().getName().startsWith("com.acb.loadcontroller")) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle lets anything still queued on the main looper run before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return error[0];
    }

    @Test
    public void unknownVendorFailsWithAdapterError() {
        PlacementConfig config = PlacementConfig.create("nativead", "Unknown", placement(vendor("NoSuchVendor", 1, "x")));
        ErrorInfo error = load(new PlacementController(RuntimeEnvironment.getApplication(), config, null), "Unknown", loaded);

        assertEquals(0, loaded.size());
        assertNotNull(error);
        // The test expects error code 11 when the vendor name is not recognised, and no ad.
        assertEquals(11, error.getCode());
    }
}

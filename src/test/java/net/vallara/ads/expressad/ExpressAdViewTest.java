package net.vallara.ads.expressad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.smaato.soma.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.goldeneye.config.ConfigSource;

/** The app's Banner: an AcbExpressAdView in a visible layout shows an ad of its placement, then switches it. */
@RunWith(RobolectricTestRunner.class)
public class ExpressAdViewTest {

    /** Starts the ads library as the app does; a given Banner config replaces the app's. */
    static void activateBanner(Map<String, Object> banner) {
        // Without a Banner config the app's own config stays in use.
        AcbAdsManager.getInstance().init(RuntimeEnvironment.getApplication());
        if (banner != null) {
            Map<String, Object> config = new HashMap<>();
            config.put("expressAds", Collections.singletonMap("Banner", banner));
            // The app's adAdapter map is carried over so vendor names still find their adapters
            // once the config is replaced.
            config.put("adAdapter", AdsConfig.getMap("adAdapter"));
            AdsConfig.setConfig(new ConfigSource(config));
        }
        ExpressAdManager.getInstance().activatePlacements("Banner");
    }

    /** A Banner config with one vendor and its ad unit id. */
    static Map<String, Object> banner(String vendor, String adUnitId) {
        Map<String, Object> item = new HashMap<>();
        item.put("name", vendor);
        item.put("ids", new ArrayList<>(Collections.singletonList(adUnitId)));
        Map<String, Object> banner = new HashMap<>();
        // One group holding one vendor, with no cpm.
        banner.put("mixingPool", Collections.singletonList(Collections.singletonMap("idsList", Collections.singletonList(item))));
        return banner;
    }

    /** A layout shown in a started activity, to hold the Banner. */
    static FrameLayout shownLayout() {
        // setup() takes the activity through create, start and resume, so the frame is attached
        // and visible.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        return frame;
    }

    /** Adds the view to the layout and lets it switch ads every 3 s; returns the count of ads it has shown. */
    static int[] addCountingShown(FrameLayout frame, AcbExpressAdView view) {
        // An array so the listener can count.
        final int[] shown = new int[1];
        view.setExpressAdViewListener(new AcbExpressAdView.ExpressAdViewListener() {
            @Override
            public void onAdSwitching(AcbExpressAdView adView) {
            }

            @Override
            public void onAdShown(AcbExpressAdView adView) {
                shown[0]++;
            }
        });
        frame.addView(view);
        // Every 3 s, given in seconds.
        view.setAutoSwitchAd(3);
        return shown;
    }

    /**
     * Runs the main looper until the condition holds: for at most ms of the app's clock, then a few more seconds
     * without moving the clock, for the work the ads library does on its own threads.
     */
    static void idleUntil(Callable<Boolean> condition, long ms) {
        // The real-time allowance is 5 s from the call, not from the end of the clock budget.
        long realEnd = System.currentTimeMillis() + 5000;
        try {
            // Each round moves the clock 100 ms until ms is used up, then only runs pending work
            // until 5 s of real time have passed. With ms = 2000 that is 20 clock steps, then
            // plain idles for whatever is left of the 5 s.
            for (long t = 0; !condition.call() && (t < ms || System.currentTimeMillis() < realEnd); t += 100) {
                if (t < ms) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                } else {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Gives the library's own threads time to post results to the main looper.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void idleUntilShown(final int[] shown, final int count, long ms) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown[0] >= count;
            }
        }, ms);
    }

    static void idleFor(long ms) {
        // 100 ms steps let tasks posted during one step run in the next.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Hides the layout holding the ad view, then shows it again. */
    static void hideAndShow(View layout) {
        layout.setVisibility(View.GONE);
        // The Banner stays hidden for 1 s of the app's clock before it is shown again.
        idleFor(1000);
        layout.setVisibility(View.VISIBLE);
    }

    /** The first load starts Google's SDK and fails; when the Banner is shown again it loads the ad. */
    static void showAgainAfterSdkStart(View layout, int[] shown) {
        // Expected to end with nothing shown, after using the clock and real-time budget.
        idleUntilShown(shown, 1, 1000);
        hideAndShow(layout);
        idleUntilShown(shown, 1, 2000);
    }

    /** The vendor's view inside the shown wrapper. */
    static View adContent(AcbExpressAdView view) {
        // The last child is the shown wrapper; the vendor's view is its first child.
        return ((ViewGroup) view.getChildAt(view.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void bannerShowsAnAdAndSwitchesIt() {
        activateBanner(null);
        FrameLayout frame = shownLayout();

        AcbExpressAdView view = new AcbExpressAdView(frame.getContext(), "Banner");
        view.setCustomUiAssetsPath("uiStyle_banner");
        int[] shown = addCountingShown(frame, view);
        idleUntilShown(shown, 1, 2000);
        assertEquals(1, shown[0]);
        View first = adContent(view);
        assertTrue(first instanceof BannerView);

        // the app's config refreshes every 30 s
        idleUntilShown(shown, 2, 31000);
        assertEquals(2, shown[0]);
        View second = adContent(view);
        assertNotSame(first, second);
        // After the switch only the new wrapper remains.
        assertEquals(1, view.getChildCount());

        hideAndShow(frame);
        idleUntilShown(shown, 3, 2000);
        assertEquals(3, shown[0]);
        View third = adContent(view);
        assertNotSame(second, third);

        view.destroy();
        assertEquals(0, view.getChildCount());
        assertFalse(third.hasOnClickListeners()); // the vendor's banner was destroyed
    }
}

/*
 * Runs the load strategies on the placement config built by config(). That config has a priority-0
 * group of two MopubNative vendors numbered 1 and 2, and a priority-1 group with one vendor
 * numbered 3. run() wires a listener, starts a strategy with a cpm threshold, advances the main
 * looper 1 s and requires the run to have ended. The listener adds every loaded ad to the shared
 * loaded list and sets finished on onFailed, so a test that runs twice must reset both. setUp
 * initializes the ads manager and MoPub before each test.
 */
package net.vallara.ads.load.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsManager;
import net.vallara.ads.adadapter.mopub.MopubInitializer;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Task;
import net.vallara.ads.common.scheduling.TaskGroup;
import net.vallara.ads.config.PlacementConfig;
import net.vallara.ads.config.PlacementLoadTest;

/** Ordering of groups and vendors, group timeouts, the cpm rules of the higher-cpm and preemption strategies, and the MoPub strategy waiting for the SDK. */
@RunWith(RobolectricTestRunner.class)
public class StrategyTest {

    /**
     * Ads from every onLoaded call, in delivery order; loadedIds maps them to placement ids.
     */
    private final List<AcbAd> loaded = new ArrayList<>();
    /**
     * Set only by onFailed; run asserts it after its idle, so each strategy run here must end by
     * reporting failure.
     */
    private boolean finished;

    @Before
    public void setUp() {
        AcbAdsManager.getInstance().init(RuntimeEnvironment.getApplication());
        // MoPub starts out initialized for every test; the retry test undoes this by resetting
        // sdkInitialized.
        MopubInitializer.initialize("unit", RuntimeEnvironment.getApplication(), null);
        // Runs whatever the initialization posted to the main looper before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlacementConfig config() {
        Map<String, Object> low = PlacementLoadTest.vendor("MopubNative", 1, "low");
        Map<String, Object> high = PlacementLoadTest.vendor("MopubNative", 2, "high");
        Map<String, Object> late = new HashMap<>();
        late.put("priority", 1);
        late.put("idsList", Arrays.asList(PlacementLoadTest.vendor("MopubNative", 3, "late")));
        Map<String, Object> first = new HashMap<>();
        first.put("priority", 0);
        first.put("idsList", Arrays.asList(low, high));
        Map<String, Object> map = new HashMap<>();
        // The priority-1 group is listed first, so the ordering checked below comes from priority,
        // not list position.
        map.put("mixingPool", Arrays.asList(late, first));
        return PlacementConfig.create("nativead", "P", map);
    }

    private void run(AdStrategy strategy, float threshold) {
        listen(strategy, config());
        strategy.start(threshold);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(finished);
    }

    private void listen(AdStrategy strategy, PlacementConfig config) {
        strategy.setPlacement(config);
        strategy.setListener(new AdStrategy.StrategyListener() {
            @Override
            public void onLoaded(AdStrategy dispatcher, List<AcbAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onFailed(AdStrategy dispatcher, ErrorInfo error) {
                finished = true;
            }
        });
    }

    private List<String> loadedIds() {
        List<String> ids = new ArrayList<>();
        for (AcbAd ad : loaded) {
            ids.add(ad.getPlacement().getPlacementId());
        }
        return ids;
    }

    @Test
    public void groupsByPriorityAndVendorsByWeight() {
        // The parsed pool puts the priority-0 group first, and inside it places high (2) before
        // low (1).
        List<PlacementConfig.MixingPoolItem> groups = config().getPoolConfig().getMixingPoolItems();
        assertEquals(0, groups.get(0).getPriority());
        assertEquals("high", groups.get(0).getItems().get(0).getPlacementId());
        assertEquals("low", groups.get(0).getItems().get(1).getPlacementId());

        PlacementConfig config = config();
        // A threshold of -1 lets all three vendors load, in group order, then vendor order.
        run(new HigherCpmStrategy(config.getPoolConfig(), config.getLoadStrategyConfig()), -1);
        assertEquals(Arrays.asList("high", "low", "late"), loadedIds());
    }

    @Test
    public void groupTimeoutEndsTheGroupOnce() {
        final int[] timeouts = new int[1];
        PreemptionTaskQueue queue = new PreemptionTaskQueue(1);
        // Its group's onStart does nothing, so this task never ends on its own and only the 500 ms
        // timeout can finish the queue.
        Task neverEnding = new Task(new TaskGroup() {
            @Override
            protected void onStart() {
            }
        }) {
        };
        queue.addTask(neverEnding);
        queue.startWithTimeout(500, new PreemptionTaskQueue.FinishCallback() {
            @Override
            public void onFinished() {
                timeouts[0]++;
            }
        });
        // 400 ms is short of the 500 ms timeout; the next second passes it, and the callback runs
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, timeouts[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, timeouts[0]);

        // Cancelling the task after the timeout must not call onFinished again.
        neverEnding.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, timeouts[0]);
    }

    @Test
    public void higherCpmLoadsOnlyAboveTheFloorAndPreemptionStopsAtTheTopPrice() {
        PlacementConfig config = config();
        // With a floor of 1.5 only high (2) and late (3) load; low (1) is skipped.
        run(new HigherCpmStrategy(config.getPoolConfig(), config.getLoadStrategyConfig()), 1.5f);
        assertEquals(Arrays.asList("high", "late"), loadedIds());

        loaded.clear();
        finished = false;
        // With a floor of 2.5 preemption loads only late (3), the sole vendor above it.
        run(new PreemptionStrategy(config.getPoolConfig(), config.getPreemptionConfig()), 2.5f);
        assertEquals(Arrays.asList("late"), loadedIds());
    }

    @Test
    public void mopubRetryAfterAStopLoadsOnceMopubInitializes() throws Exception {
        // Clears the static flag that setUp's initialize left set, so the strategy sees the SDK as
        // not ready.
        Field sdkInitialized = MopubInitializer.class.getDeclaredField("sdkInitialized");
        sdkInitialized.setAccessible(true);
        sdkInitialized.setBoolean(null, false);
        PlacementConfig config = PlacementConfig.create("nativead", "P",
                PlacementLoadTest.placement(PlacementLoadTest.vendor("MopubNative", 1, "unit")));
        LoadStrategy strategy = new LoadStrategy(config.getPoolConfig(), config.getLoadStrategyConfig());
        listen(strategy, config);

        // the SDK is not ready: each start fails with 22 and waits for MopubInitializer's event
        strategy.startImmediately();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping and starting again checks that the waiting starts still lead to a single load
        // once the SDK is ready.
        strategy.stopLoad();
        strategy.startImmediately();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, loaded.size());

        // Initializing now releases the waiting strategy; exactly one ad, "unit", must load, and
        // the run must end.
        MopubInitializer.initialize("unit", RuntimeEnvironment.getApplication(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("unit"), loadedIds());
        assertTrue(finished);
    }
}

/*
 * Loads ads through one VendorAdapter, either one passed in, such as one that won a bid, or one
 * created from the placement when loading starts. The adapter's result becomes onFailed or
 * onSuccess, and on success the ads are kept for AdLoadTask to read. A failed creation is reported
 * as error 11, together with an adapter_failed event, posted on a Scheduler. cancel stops both the
 * adapter and any pending failure post. In debug builds a positive debugDelayMs defers loading
 * unless the task is cancelled first.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.base.analytics.AdEventUtils;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Scheduler;
import net.vallara.ads.common.scheduling.TaskGroup;
import net.vallara.ads.common.scheduling.TaskState;

/**
 * Represents a single ad loading task
 */
public class SingleLoadTask extends TaskGroup {
    private VendorAdapter adapter;
    private Context context;
    /**
     * Set only when a load succeeds; null before that and after a failure.
     */
    protected List<AcbAd> ads;
    private AcbAdPlacement vendor;

    private Scheduler timer;

    public SingleLoadTask(Context context, AcbAdPlacement vendor) {
        this.vendor = vendor;
        this.context = context;
    }

    /**
     * The placement and context come from the adapter, and no new adapter is created when loading
     * starts.
     */
    public SingleLoadTask(VendorAdapter adapter) {
        this.adapter = adapter;
        this.vendor = adapter.getPlacement();
        this.context = adapter.getContext();
    }

    /**
     * -1 disables the delay; it is only read in debug builds.
     */
    private static int debugDelayMs = -1;

    @Override
    protected void onStart() {
        AdLog.logAd("[SingleLoadTask:onStart]  " + vendor.getDescription());
        if (AdLog.isDebugBuild() && debugDelayMs > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cancelling during the debug delay skips loading entirely.
                    if (getState() != TaskState.CANCELED) {
                        loadFromAdapter();
                    }
                }
            }, debugDelayMs);
        } else {
            loadFromAdapter();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The adapter is cancelled and dropped, so a cancelled task stops its vendor load.
        if (adapter != null) {
            adapter.cancel();
            adapter = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public List<AcbAd> getAds() {
        return ads;
    }

    protected void loadFromAdapter() {
        // An adapter given to the constructor is reused; only a placement-built task creates one
        // here.
        if (adapter == null) {
            adapter = VendorAdapter.createAdapter(context, vendor);
        }

        if (adapter == null) {
            // Only one failure post is made per task, even if loading is retried.
            if (timer == null) {
                timer = new Scheduler();
                timer.post(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> props = new HashMap<>();
                        props.put("placement_name", vendor.getPlacementName());
                        props.put("vendor", vendor.getVendorConfig().getName());
                        AdEventUtils.putIds(props, vendor.getIds());
                        props.put("reason", "create_adapter_failed");
                        AdEventUtils.logEventRepeatedly("adapter_failed", props, vendor.getEventCount());

                        AdLog.logAd("[SingleLoadTask:onStop]  " + vendor.getDescription() + ", failed:  " + AcbAdErrors.create(11));
                        onFailed(AcbAdErrors.create(11));
                    }
                });
            }
        } else {
            adapter.load(new VendorAdapter.LoadCallback() {
                @Override
                public void onResult(VendorAdapter adapter, final List<AcbAd> resultAdList, final ErrorInfo errorInfo) {
                    if (resultAdList == null || resultAdList.size() <= 0) {
                        AdLog.logAd("[SingleLoadTask:onStop]  " + vendor.getDescription() + ", failed:  " + errorInfo);
                    } else {
                        AdLog.logAd("[SingleLoadTask:onStop]  " + vendor.getDescription() + ") loaded " + resultAdList.size() + " ads");
                    }
                    // The error alone decides the outcome: a null error with an empty or null list
                    // still counts as success, and AdLoadTask then reports that list.
                    if (errorInfo != null) {
                        onFailed(errorInfo);
                    } else {
                        ads = resultAdList;
                        SingleLoadTask.this.onSuccess();
                    }
                    // Dropping the adapter after its result means a later cancel does not cancel
                    // an adapter that has already finished.
                    SingleLoadTask.this.adapter = null;
                }
            });
            adapter.start();
        }
    }
}

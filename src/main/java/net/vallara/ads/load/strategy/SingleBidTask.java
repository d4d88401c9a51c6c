/*
 * Runs one bid: creates the vendor's adapter and starts its bidding. If no adapter can be created,
 * an adapter_failed event and error 11 are posted on a Scheduler instead of being reported inside
 * onStart. The created adapter is kept for BidTask to read on success. In debug builds a positive
 * debugDelayMs defers the start, and a task cancelled in the meantime never creates an adapter.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.AdapterListener;
import net.vallara.ads.base.BidAdapter;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.base.analytics.AdEventUtils;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Scheduler;
import net.vallara.ads.common.scheduling.TaskGroup;
import net.vallara.ads.common.scheduling.TaskState;

/**
 * Represents a single auction task, which begins a bidding request during its execution.
 */
public class SingleBidTask extends TaskGroup {

    private AcbAdPlacement vendor;
    private VendorAdapter result;
    private Context context;
    private Scheduler timer;

    public SingleBidTask(Context context, AcbAdPlacement vendor) {
        this.vendor = vendor;
        this.context = context;
    }

    /**
     * -1 disables the delay; it is only read in debug builds.
     */
    private static int debugDelayMs = -1;

    @Override
    protected void onStart() {
        AdLog.logAd("[SingleBidTask:onStart]  " + vendor.getDescription());
        if (AdLog.isDebugBuild() && debugDelayMs > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cancelling during the debug delay skips adapter creation entirely.
                    if (getState() != TaskState.CANCELED) {
                        tryCreateAdapter();
                    }
                }
            }, debugDelayMs);
        } else {
            tryCreateAdapter();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Cancelling the timer keeps a cancelled task from reporting the posted creation failure.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public VendorAdapter getAdapter() {
        return result;
    }

    protected void tryCreateAdapter() {
        // Overwritten on each call, so it is null after a failed creation.
        result = VendorAdapter.createAdapter(context, vendor);
        if (result == null) {
            // Only one failure post is made per task, even if creation is retried.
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

                        ErrorInfo error = AcbAdErrors.create(11);
                        AdLog.logAd("[SingleBidTask:onStop]  " + vendor.getDescription() + ", failed:  " + error);
                        onFailed(error);
                    }
                });
            }
        } else {
            ((BidAdapter) result).setListener(new AdapterListener() {
            });
            ((BidAdapter) result).startBidding();
        }
    }
}

/*
 * Wraps one bid request, a SingleBidTask, as a schedulable task that reports at most once through
 * ResultCallback: the bid's adapter on success, or the error with a null adapter on failure;
 * cancel drops the callback. Its price is the placement's CPM, which insertTaskByPriority compares
 * while the bid waits in a queue.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;

import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Task;

/**
 * "占位"竞价任务，如果为普通瀑布流排序：需要占位在Sequential队列的原位
 */
public class BidTask extends Task {

    public interface ResultCallback{
        void onResult(BidTask task, ErrorInfo errorInfo, VendorAdapter resultAdapter);
    }

    @Override
    protected void onFailed(ErrorInfo errorInfo) {
        if (callback != null) {
            callback.onResult(this, errorInfo, null);
            callback = null;
        }
        super.onFailed(errorInfo);
    }

    @Override
    public void cancel() {
        if (callback != null) {
            callback = null;
        }
        super.cancel();
    }

    @Override
    protected void onSuccess() {
        if (callback != null) {
            // The cast holds because the constructor hands a SingleBidTask to the superclass.
            callback.onResult(this, null, ((SingleBidTask)getGroup()).getAdapter());
            callback = null;
        }
        super.onSuccess();
    }

    private ResultCallback callback;
    private AcbAdPlacement vendor;

    protected BidTask(Context context, AcbAdPlacement vendor) {
        super(new SingleBidTask(context, vendor));
        this.vendor = vendor;
    }

    public void setCallback(BidTask.ResultCallback callback) {
        this.callback = callback;
    }

    public float getPrice() {
        return vendor.getCpm();
    }

    public AcbAdPlacement getVendor(){return vendor;}
}

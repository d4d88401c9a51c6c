/*
 * Wraps one vendor ad load as a schedulable task whose group is a SingleLoadTask, and reports the
 * outcome at most once through LoadResultCallback. On success the ads are read from that group; on
 * failure the error is passed with null results; cancel drops the callback so nothing is reported.
 * The price used to order tasks in a queue comes from a bidding adapter when one is present,
 * otherwise from the placement's configured CPM.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.BidAdapter;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Task;

/**
 * 广告加载任务。
 * 注意 AdLoadTask 在 AdStrategy 中有嵌套的情况：AdStrategy->AdLoadTask->SingleLoadTask
 */
public class AdLoadTask extends Task {

    private VendorAdapter adapter;
    private LoadResultCallback callback;
    private AcbAdPlacement vendor;


    public interface LoadResultCallback{
        void onResult(AdLoadTask task, List<AcbAd> results, ErrorInfo errorInfo);
    }

    @Override
    protected void onFailed(ErrorInfo errorInfo) {
        if (callback != null) {
            callback.onResult(this, null, errorInfo);
            // Clearing the callback after the first report keeps a later success, failure or
            // cancel from reporting again.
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
            // The cast holds because both constructors hand a SingleLoadTask to the superclass.
            callback.onResult(this, ((SingleLoadTask)getGroup()).getAds(), null);
            callback = null;
        }
        super.onSuccess();
    }

    protected AdLoadTask(Context context, AcbAdPlacement placement) {
        super(new SingleLoadTask(context, placement));
        vendor = placement;
    }

    protected AdLoadTask(VendorAdapter adapter) {
        super(new SingleLoadTask(adapter));
        this.vendor = adapter.getPlacement();
        this.adapter = adapter;
    }

    public void setCallback(AdLoadTask.LoadResultCallback callback) {
        this.callback = callback;
    }

    public AcbAdPlacement getVendor() {
        return vendor;
    }

    public float getPrice() {
        float price;
        // For example, a BidAdapter whose price is 2.5 gives 2.5f, while a task built from a
        // placement has no adapter and falls back to that placement's CPM.
        if (adapter != null && adapter instanceof BidAdapter) {
            price = (float)((BidAdapter)adapter).getPrice();
        } else {
            price = vendor.getCpm();
        }
        return price;
    }
}

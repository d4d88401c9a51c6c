/*
 * Coordinates one SDK's rewarded videos for many adapters. Initialization is guarded so it starts
 * once while later callers wait. Unlike success, a failure leaves initialized false, so the next
 * initialize call tries again. Adapter requests queue per key until the subclass reports load
 * success or failure, which consumes the queue. Each loaded ad is kept under its key, so display,
 * click, reward and close events reach it until releaseAd removes it. Subclasses implement the
 * perform steps and must call notifyInitSuccess or notifyInitFailure from doInitialize.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.concurrent.ErrorInfo;

/**
 * 每个 SDK 一个的激励视频管理器:按广告位 key 排队请求,把 SDK 事件分发给 adapter 和广告
 */
public abstract class AcbRewardManager {

    public interface RewardAdCallback {
        void onAdClosed();

        void onRewarded();

        void onAdDisplayed();

        void onAdClicked();
    }

    public interface AdapterCallback {
        RewardAdCallback createAd(AcbAdPlacement placement);
    }

    protected Handler workHandler;
    /**
     * Volatile, so isInitialized reads it without the lock.
     */
    private volatile boolean initialized;
    private boolean initializing;
    private final List<Runnable> waiting = new ArrayList<>();
    private final Map<String, List<AdapterCallback>> requests = new HashMap<>();
    private final Map<String, List<RewardAdCallback>> ads = new HashMap<>();

    public synchronized void initialize(Application application, Handler initHandler, final Handler callbackHandler, final Runnable done) {
        workHandler = initHandler;
        if (initialized) {
            // Already initialized: done is posted at once.
            callbackHandler.post(done);
            return;
        }
        // A concurrent caller has its done queued until either outcome of initialization.
        if (initializing) {
            // 初始化完成时一并通知
            if (done != null) {
                waiting.add(new Runnable() {
                    @Override
                    public void run() {
                        callbackHandler.post(done);
                    }
                });
            }
            return;
        }
        initializing = true;
        doInitialize(application, callbackHandler, done);
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected synchronized void notifyInitSuccess(Handler callbackHandler, Runnable done) {
        initialized = true;
        initializing = false;
        if (done != null) {
            callbackHandler.post(done);
        }
        notifyWaiting();
    }

    protected synchronized void notifyInitFailure(Handler callbackHandler, Runnable done) {
        // initialized stays false here, so the next initialize call runs doInitialize again.
        initializing = false;
        if (done != null) {
            callbackHandler.post(done);
        }
        // Waiters are released on failure too, so no caller waits forever; they can tell the
        // outcome only through isInitialized.
        notifyWaiting();
    }

    // 通知初始化期间等待的调用方
    private void notifyWaiting() {
        for (Runnable waiter : waiting) {
            waiter.run();
        }
        waiting.clear();
    }

    public void requestAd(String key, AdapterCallback adapter) {
        synchronized (requests) {
            get(requests, key).add(adapter);
        }
        // Queued before performLoad, so an immediate load result finds the request.
        performLoad(key, adapter);
    }

    public void cancelRequest(String key, AdapterCallback adapter) {
        synchronized (requests) {
            get(requests, key).remove(adapter);
        }
        performCancel(key, adapter);
    }

    public void releaseAd(String key, RewardAdCallback ad) {
        synchronized (ads) {
            get(ads, key).remove(ad);
        }
        performRelease(key, ad);
    }

    private static <T> List<T> get(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private List<AdapterCallback> takeRequests(String key) {
        synchronized (requests) {
            // Taking the whole list hands one load result to every waiting adapter, once each.
            List<AdapterCallback> list = requests.remove(key);
            return list != null ? list : Collections.<AdapterCallback>emptyList();
        }
    }

    private List<RewardAdCallback> getAds(String key) {
        synchronized (ads) {
            // Copies the list, so ad callbacks may release ads while the loop runs.
            return new ArrayList<>(get(ads, key));
        }
    }

    protected void notifyAdLoaded(String key) {
        for (AdapterCallback adapter : takeRequests(key)) {
            // The adapter must be a VendorAdapter and the ad an AcbAd for the casts in this loop.
            RewardAdCallback ad = adapter.createAd(((VendorAdapter) adapter).getPlacement());
            if (ad instanceof AcbRewardAd) {
                // 广告的 show() 交给本管理器的 performShow
                ((AcbRewardAd) ad).setShowAction(new Runnable() {
                    @Override
                    public void run() {
                        performShow(key, ad);
                    }
                });
            }
            // Registered before the adapter hears of the load, so an ad shown from that callback
            // already gets display and reward events.
            synchronized (ads) {
                get(ads, key).add(ad);
            }
            ((VendorAdapter) adapter).notifyAdsLoaded(Collections.singletonList((AcbAd) ad));
        }
    }

    protected void notifyAdLoadFailed(String key, ErrorInfo errorInfo) {
        for (AdapterCallback adapter : takeRequests(key)) {
            ((VendorAdapter) adapter).notifyLoadFailed(errorInfo);
        }
    }

    protected void notifyRewarded(String key) {
        // Each event goes to all ads held under the key.
        for (RewardAdCallback ad : getAds(key)) {
            ad.onRewarded();
        }
    }

    protected void notifyAdDisplayed(String key) {
        for (RewardAdCallback ad : getAds(key)) {
            ad.onAdDisplayed();
        }
    }

    protected void notifyAdClosed(String key) {
        for (RewardAdCallback ad : getAds(key)) {
            ad.onAdClosed();
        }
    }

    protected void notifyAdClicked(String key) {
        for (RewardAdCallback ad : getAds(key)) {
            ad.onAdClicked();
        }
    }

    protected abstract void doInitialize(Application application, Handler callbackHandler, Runnable done);

    protected abstract void performShow(String key, RewardAdCallback ad);

    protected abstract void performLoad(String key, AdapterCallback adapter);

    protected abstract void performRelease(String key, RewardAdCallback ad);

    protected abstract void performCancel(String key, AdapterCallback adapter);
}

/*
 * Coordinates one SDK's interstitials for many adapters. Initialization is guarded so that
 * concurrent callers start the SDK once and each still receives its completion callback. Load
 * requests queue per placement key until the subclass reports success or failure, which consumes
 * the whole queue. Show listeners registered under a key receive that key's SDK display events.
 * Subclasses supply load, unload, show and destroy, and must call notifyInitialized after their
 * own initialize.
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
 * 每个 SDK 一个的插屏管理器:按广告位 key 排队加载请求,把 SDK 事件分发给 adapter 和广告
 */
public abstract class AcbInterstitialManager {

    public interface AdLoadListener {
        AdShowListener createInterstitialAd(AcbAdPlacement placement);
    }

    public interface AdShowListener {
        void onAttach();

        void onShow();

        void onClick();

        void onClose();

        void onReady();
    }

    protected Handler mainHandler;
    private Handler callbackHandler;
    /**
     * Volatile, so isReady can read it without the lock that initialize and notifyInitialized
     * hold.
     */
    private volatile boolean ready;
    private boolean initializing;
    /**
     * Completion callbacks from callers that arrived while initialization was in progress.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    private final Map<String, List<AdLoadListener>> loadListeners = new HashMap<>();
    private final Map<String, List<AdShowListener>> showListeners = new HashMap<>();

    public synchronized void initialize(Application application, Handler initHandler, final Handler callbackHandler, final Runnable done) {
        this.mainHandler = initHandler;
        this.callbackHandler = callbackHandler;
        // Already started: the done callback is posted at once instead of initializing again.
        if (ready) {
            callbackHandler.post(done);
            return;
        }
        // A second caller during start-up has its callback queued rather than starting the SDK
        // again.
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
        // The subclass must end by calling notifyInitialized; otherwise ready stays false and the
        // queued callbacks never run.
        initialize(application, callbackHandler, done);
    }

    /**
     * SDK 初始化完成
     */
    protected synchronized void notifyInitialized(Handler callbackHandler, Runnable done) {
        ready = true;
        initializing = false;
        if (done != null) {
            callbackHandler.post(done);
        }
        // Each waiter posts its own caller's callback on that caller's handler.
        for (Runnable waiter : waiting) {
            waiter.run();
        }
        waiting.clear();
    }

    protected abstract void initialize(Application application, Handler callbackHandler, Runnable done);

    public boolean isReady() {
        return ready;
    }

    public void addListener(String key, AdLoadListener listener) {
        synchronized (loadListeners) {
            get(loadListeners, key).add(listener);
        }
        // Registered before the load starts, so a quick load result already finds this listener.
        load(key, listener);
    }

    public void removeListener(String key, AdLoadListener listener) {
        synchronized (loadListeners) {
            get(loadListeners, key).remove(listener);
        }
        unload(key, listener);
    }

    /**
     * Show listeners are only recorded; no load starts for them.
     */
    public void addListener(String key, AdShowListener listener) {
        synchronized (showListeners) {
            get(showListeners, key).add(listener);
        }
    }

    public void removeListener(String key, AdShowListener listener) {
        synchronized (showListeners) {
            get(showListeners, key).remove(listener);
        }
        // destroy lets the subclass release SDK state for this listener.
        destroy(key, listener);
    }

    /**
     * Creates the key's list on first use, so callers never get null.
     */
    private static <T> List<T> get(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }

    private List<AdLoadListener> takeLoadListeners(String key) {
        synchronized (loadListeners) {
            // Removing the list means each load result reaches a waiting adapter only once;
            // another load needs another addListener.
            List<AdLoadListener> list = loadListeners.remove(key);
            return list != null ? list : Collections.<AdLoadListener>emptyList();
        }
    }

    private List<AdShowListener> getShowListeners(String key) {
        synchronized (showListeners) {
            // The copy is taken under the lock, so callbacks can add or remove listeners while the
            // loop runs.
            return new ArrayList<>(get(showListeners, key));
        }
    }

    /**
     * SDK 加载成功:每个等待的 adapter 创建广告并收到它
     */
    protected void notifyLoaded(String key) {
        for (AdLoadListener listener : takeLoadListeners(key)) {
            // Each listener must be a VendorAdapter and the created object an AcbAd; otherwise
            // these casts throw ClassCastException.
            AdShowListener ad = listener.createInterstitialAd(((VendorAdapter) listener).getPlacement());
            ad.onAttach();
            ((VendorAdapter) listener).notifyAdsLoaded(Collections.singletonList((AcbAd) ad));
        }
    }

    protected void notifyLoadFailed(String key, ErrorInfo errorInfo) {
        for (AdLoadListener listener : takeLoadListeners(key)) {
            ((VendorAdapter) listener).notifyLoadFailed(errorInfo);
        }
    }

    protected void notifyShown(String key) {
        for (AdShowListener listener : getShowListeners(key)) {
            listener.onShow();
        }
    }

    protected void notifyClicked(String key) {
        for (AdShowListener listener : getShowListeners(key)) {
            listener.onClick();
        }
    }

    protected void notifyClosed(String key) {
        for (AdShowListener listener : getShowListeners(key)) {
            listener.onClose();
        }
    }

    protected abstract void show(String key, AdShowListener listener);

    protected abstract void load(String key, AdLoadListener listener);

    protected abstract void destroy(String key, AdShowListener listener);

    protected abstract void unload(String key, AdLoadListener listener);
}

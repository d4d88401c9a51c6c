/*
 * Tracks one request for a set number of ads on a placement and reports them through a
 * LoadListener on the Handler that startLoad creates. startLoad first takes what the placement
 * loader already holds and asks the loader to load the rest. It can also arm a timer that tops up
 * from the standby source. Later batches arrive through loadMore and are de-duplicated and counted
 * down in dispatchLoadedAds. Success and failure both end in notifyFailure, which posts
 * onLoadFailed; that method calls onLoadError (with a null error when the count was met), returns
 * held-back ads and resets the task.
 */
package net.vallara.ads.config;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.analytics.AdEventUtils;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Scheduler;
import net.vallara.ads.nativead.NativeAdManager;

/**
 * Subclasses supply the placement loader through getLoader. Each instance serves a single
 * startLoad call, guarded by loading.
 */
public abstract class AdLoadTask {

    /**
     * Callbacks run on the task's handler. onAdsLoaded may fire several times for one request as
     * batches arrive. onLoadError ends the request, with a null error when every requested ad was
     * delivered.
     */
    public static interface LoadListener {
        void onAdsLoaded(AdLoadTask task, List<AcbAd> ads);

        void onLoadError(AdLoadTask task, ErrorInfo error);
    }


    protected LoadListener listener;

    /**
     * Holds every ad delivered through dispatchLoadedAds while de-duplication is on, so a later
     * equal ad is held back. The list is created lazily and cleared when the request ends.
     */
    private CopyOnWriteArrayList<AcbAd> pendingAds;
    /**
     * Duplicates from loadMore batches, which come from the placement loader. They are given back
     * to that loader on failure or cancel.
     */
    private CopyOnWriteArrayList<AcbAd> duplicateAds;
    /**
     * Duplicates from standby batches. They are given back to the standby source on failure or
     * cancel, but only if one still exists.
     */
    private CopyOnWriteArrayList<AcbAd> discardedAds;

    protected int requestCount;
    /**
     * Ads still owed: the requested count minus the initial fetch, then reduced by each delivered
     * batch. Example: count 3 with 1 ad in stock leaves 2, and a loadMore batch of 2 brings it to
     * 0, which completes the request.
     */
    private int remaining;
    /**
     * Set by reset. Posted runnables and deliverAds check it so nothing reaches the listener after
     * the task ends.
     */
    protected boolean cancelled;
    protected Context context;
    protected PlacementController loader;
    protected String placementName;
    /**
     * Created in startLoad on the calling thread, which therefore needs a Looper. All listener
     * callbacks run through it.
     */
    private Handler handler;
    /**
     * Zero disables the timeout that startLoad posts.
     */
    private int timeoutMillis = 0;
    /**
     * A value of -1 means no timing is in progress. It returns to -1 after the first success or
     * failure log, so later logs in the same request report "invalid_time".
     */
    private long loadStartTime = -1;
    private Scheduler loadTimer = null;
    /**
     * Set once in startLoad and never cleared, so a task object cannot be started twice.
     */
    protected boolean loading;


    public AdLoadTask(String placementName) {
        this.context = AppContext.getContext();
        this.placementName = placementName;
    }

    /**
     * Filters a batch, delivers what survives, logs the success with elapsed time and returns the
     * ads still owed. A null or empty batch changes nothing, but it still completes the request if
     * nothing is owed. physicalFetch marks batches from the standby source and decides which
     * return list a duplicate goes to.
     */
    private int dispatchLoadedAds(final List<AcbAd> ads, boolean physicalFetch) {
        if (ads != null && ads.size() != 0) {
            if (isLoaderDeDuplicate()) {

                if (pendingAds == null) {
                    pendingAds = new CopyOnWriteArrayList<AcbAd>();
                }
                if (duplicateAds == null) {
                    duplicateAds = new CopyOnWriteArrayList<AcbAd>();
                }
                if (discardedAds == null) {
                    discardedAds = new CopyOnWriteArrayList<AcbAd>();
                }


                Iterator<AcbAd> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    AcbAd ad = iterator.next();
                    if (isDuplicate(ad)) {
                        // Removing through the iterator edits the caller's list, so the list must
                        // be mutable, and the listener receives only the new ads.
                        iterator.remove();
                        if (AdLog.isDebugBuild()) {
                            AdLog.debug("Duplicate ad {" + ad.getDescription() + "}");
                        }
                        if (physicalFetch) {
                            discardedAds.add(ad);
                        } else {
                            duplicateAds.add(ad);
                        }
                    } else {
                        pendingAds.add(ad);
                    }
                }
            }


            // If every ad was a duplicate, the batch is dropped and remaining stays the same.
            if (ads.size() != 0) {
                deliverAds(ads);
                String elapsedTime = loadStartTime == -1 ? "invalid_time" : AdEventUtils.formatDurationShort(System.currentTimeMillis() - loadStartTime);
                Map<String, String> param = new HashMap<String, String>();
                param.put("placement_name", placementName);
                param.put("elapsed_time", elapsedTime);
                AdEventUtils.logEventRepeatedly("ad_load_success", param, ads.size());
                loadStartTime = -1;
                // Counted as soon as the batch is handed off, before the posted delivery runs.
                remaining -= ads.size();
            }
        }

        // Reaching zero or below completes the request through notifyFailure with a null error.
        if (remaining <= 0) {
            notifyFailure(null);
        }

        return remaining;

    }

    protected abstract PlacementController getLoader();

    /**
     * Ads that cannot reach a listener are destroyed. The check runs before posting and again when
     * the post runs, because the task may be cancelled in between.
     */
    private void deliverAds(final List<AcbAd> ads) {
        if (cancelled || handler == null) {
            releaseAds(ads);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null || cancelled) {
                        releaseAds(ads);
                    } else {
                        listener.onAdsLoaded(AdLoadTask.this, ads);
                    }
                }
            });
        }
    }

    /**
     * Compares with equals against ads already delivered by this task.
     */
    private boolean isDuplicate(AcbAd ad) {
        return NetworkUtils.containsAd(pendingAds, ad);
    }

    /**
     * Destroys each ad and empties the list in place, so the list must support removal.
     */
    private void releaseAds(List<AcbAd> ads) {
        if (ads != null) {
            Iterator<AcbAd> iterator = ads.iterator();
            while (iterator.hasNext()) {
                iterator.next().destroy();
                iterator.remove();
            }
        }
    }


    /**
     * A standby retry is allowed only while a standby source exists, and never for the codes this
     * class itself raises for a timeout (4), a missing loader (2) or a bad count or listener (1).
     * A null error, meaning success, is never retried.
     */
    private boolean isRetryable(ErrorInfo error) {
        return error != null &&
                error.getCode() != 2 &&
                error.getCode() != 4 &&
                error.getCode() != 1 &&
                NativeAdManager.getInstance().getStandbyAd() != null;
    }

    /**
     * Ends the task by stopping the standby timer, detaching the listener and marking it
     * cancelled. It also withdraws the task from the loader and drops every pending runnable on
     * the handler, including the timeout and queued deliveries.
     */
    private void reset() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
        listener = null;
        cancelled = true;
        if (loader != null)
            loader.cancelRequest(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    private boolean isLoaderDeDuplicate() {
        return getLoader() != null ? getLoader().getPlacementConfig().isLoaderDeDuplicate() : false;
    }

    /**
     * The handler must exist before the timeout and error posts. The error checks run before any
     * fetch. remaining is set before requestLoad, which may lead to loadMore reading it.
     */
    protected void startLoad(final int count, final LoadListener cb) {

        // do not call a request on a used object
        if (loading) {
            return;
        }

        Map<String, String> param = new HashMap<String, String>();
        param.put("placement_name", placementName);
        AdEventUtils.logEventRepeatedly("ad_load", param, count);

        loadStartTime = System.currentTimeMillis();
        this.requestCount = count;
        loading = true;

        this.listener = cb;
        if (this.handler == null) {
            this.handler = new Handler();
        }

        // Because reset removes handler callbacks, this timeout does not fire after the request
        // has already ended.
        if (timeoutMillis > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyFailure(AcbAdErrors.fromCode(4));
                }
            }, timeoutMillis);
        }

        // Errors are posted rather than reported directly, so the listener is never called from
        // inside startLoad.
        if (getLoader() == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        notifyFailure(AcbAdErrors.fromCode(2));
                    }
                }
            });

            return;
        }


        if (count <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        notifyFailure(AcbAdErrors.fromCode(1));
                    }
                }
            });
            return;
        }

        // Reached only with a loader and a positive count. In debug builds a missing listener
        // throws.
        if (listener == null) {
            if (AdLog.isDebugBuild()) {
                AdLog.debugWithTag("AcdAd-Test", "listener is null");
                throw new AssertionError("listener is null");
            } else {
                notifyFailure(AcbAdErrors.fromCode(1));
                return;
            }
        }


        // This first batch comes from the loader's stock. It skips de-duplication, so it is not
        // added to pendingAds.
        final List<AcbAd> ads = getLoader().fetchAds(count, true, placementName);

        if (ads != null && ads.size() != 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdsLoaded(AdLoadTask.this, ads);
                        String elapsedTime = loadStartTime == -1 ? "invalid_time" : AdEventUtils.formatDurationShort(System.currentTimeMillis() - loadStartTime);
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("placement_name", placementName);
                        param.put("elapsed_time", elapsedTime);
                        AdEventUtils.logEventRepeatedly("ad_load_success", param, ads.size());
                        loadStartTime = -1;
                        // If stock covered the whole request, it completes here. Example: count 2
                        // with two ads in stock gives remaining 0, so requestLoad is skipped as
                        // well.
                        if (ads.size() == count) {
                            notifyFailure(null);
                        }
                    }
                }
            });

        }

        remaining = count;

        if (ads != null) {
            remaining -= ads.size();
        }

        if (remaining > 0) {
            getLoader().requestLoad(context, this);
        }

        // After the configured wait, on the loader's handler, whatever is still owed is taken from
        // standby. It is delivered like a loadMore batch, except that its duplicates return to
        // standby.
        if (getLoader().getPlacementConfig().getStandbyConfig().isEnabled() && NativeAdManager.getInstance().getStandbyAd() != null) {
            loadTimer = new Scheduler();
            loadTimer.postWithHandler(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && remaining > 0) {
                        List<AcbAd> ads = NativeAdManager.getInstance().getStandbyAd().fetchAds(remaining, false, placementName);
                        dispatchLoadedAds(ads, true);
                    }
                }
            }, getLoader().getHandler(), getLoader().getPlacementConfig().getStandbyConfig().getLoadWaitTimeInMillisecond());
        }

    }

    /**
     * Ends the request with the given error, or with null for success. For a retryable error with
     * standby enabled, the loader's handler first tries to fill the shortfall from standby. The
     * error is reported only if something is still owed; a full top-up completes the request
     * through dispatchLoadedAds instead.
     */
    void notifyFailure(final ErrorInfo error) {
        if (getLoader() != null && getLoader().getPlacementConfig().getStandbyConfig().isEnabled() && isRetryable(error)) {
            getLoader().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && remaining > 0) {
                        List<AcbAd> ads = NativeAdManager.getInstance().getStandbyAd().fetchAds(remaining, false, placementName);
                        if (dispatchLoadedAds(ads, true) > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!cancelled)
                                        onLoadFailed(error);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Posted, so onLoadFailed runs on the task's handler after any deliveries already
            // queued there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled)
                        onLoadFailed(error);
                }
            });
        }
    }

    /**
     * Synchronized on the task, so two loadMore calls cannot run their fetch and countdown at the
     * same time. Returns what is still owed, or 0 once cancelled.
     */
    protected synchronized int loadMore() {
        return !cancelled ? dispatchLoadedAds(getLoader().fetchAds(remaining, true, placementName), false) : 0;
    }

    /**
     * Runs at most once per request, since reset sets cancelled. Held-back duplicates go back to
     * their sources before the listener hears the result.
     */
    protected void onLoadFailed(ErrorInfo error) {

        if (cancelled) {
            return;
        }
        if (listener != null) {
            if (pendingAds != null) {
                pendingAds.clear();
            }

            if (duplicateAds != null && duplicateAds.size() > 0) {
                getLoader().addAdsAsync(new ArrayList<AcbAd>(duplicateAds));
                duplicateAds.clear();
            }

            if (discardedAds != null && discardedAds.size() > 0) {
                if (NativeAdManager.getInstance().getStandbyAd() != null) {
                    NativeAdManager.getInstance().getStandbyAd().addAdsAsync(new ArrayList<AcbAd>(discardedAds));
                    discardedAds.clear();
                }
            }

            listener.onLoadError(this, error);

            // Only real errors are logged as failures. The count logged is what was still owed, or
            // the whole request when the loader or its config is missing.
            if (error != null) {
                String elapsedTime = loadStartTime == -1 ? "invalid_time" : AdEventUtils.formatDurationShort(System.currentTimeMillis() - loadStartTime);
                Map<String, String> param = new HashMap<String, String>();
                int requestNumber;
                if (getLoader() != null && getLoader().getPlacementConfig() != null) {
                    requestNumber = remaining;
                    param.put("placement_name", getLoader().getPlacementConfig().getPlacementName());
                } else {
                    requestNumber = requestCount;
                    param.put("placement_name", placementName);
                }
                param.put("reason", AcbAdErrors.describe(error));
                param.put("elapsed_time", elapsedTime);
                AdEventUtils.logEventRepeatedly("ad_load_failed", param, requestNumber);
                loadStartTime = -1;
            }
        }

        reset();
    }


    /**
     * Returns held-back ads and logs the cancel only on the first call, but reset runs on every
     * call.
     */
    public void cancel() {
        if (!cancelled) {
            if (duplicateAds != null && duplicateAds.size() > 0) {
                getLoader().addAdsAsync(new ArrayList<AcbAd>(duplicateAds));
                duplicateAds.clear();
            }
            if (discardedAds != null && discardedAds.size() > 0 && NativeAdManager.getInstance().getStandbyAd() != null) {
                NativeAdManager.getInstance().getStandbyAd().addAdsAsync(new ArrayList<AcbAd>(discardedAds));
                discardedAds.clear();
            }

            Map<String, String> param = new HashMap<String, String>();
            int requestNumber;
            if (getLoader() != null && getLoader().getPlacementConfig() != null) {
                requestNumber = remaining;
                param.put("placement_name", getLoader().getPlacementConfig().getPlacementName());
            } else {
                requestNumber = requestCount;
                param.put("placement_name", placementName);
            }
            AdEventUtils.logEventRepeatedly("ad_load_cancel", param, requestNumber);

        }

        reset();
    }

}

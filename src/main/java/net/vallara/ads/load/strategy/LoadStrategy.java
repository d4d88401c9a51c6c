/*
 * Round-based load strategy that gives each mixing pool group its own queue and repeats rounds on
 * a configured interval. A code-22 failure from a vendor whose config name contains "mopub" queues
 * a fresh task for that vendor on a single-slot queue. It also subscribes to an SDK-initialisation
 * event, and that queue starts when the event arrives. If rounds run out while the queue still
 * holds tasks, finishing waits through pendingReload until the queue drains.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.broadcast.EventListener;
import net.vallara.ads.common.broadcast.SessionEvents;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.concurrent.Payload;
import net.vallara.ads.config.PlacementConfig;

public class LoadStrategy extends AdStrategy {

    /**
     * Created on the thread handling the first code-22 failure. initCallback posts to it, so the
     * retry queue starts on that thread.
     */
    private Handler handler;
    /**
     * Single-slot queue for retried tasks. It is created lazily and dropped by cancelPendingTasks.
     */
    private PreemptionTaskQueue mopubLoader;
    /**
     * Work is posted to handler rather than run on the event's thread. The event is ignored if
     * handler was never created, and the queue is not started once the strategy has stopped.
     */
    private EventListener initCallback = new EventListener() {
        @Override
        public void onEvent(final String eventName, Payload args) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdLog.debugWithTag("AcbAdLoadStrategy", eventName);
                        AdLog.debugWithTag("AcbAdLoadStrategy", "mopub initialize success load again");
                        if (mopubLoader != null && !stopped) {
                            mopubLoader.start(new PreemptionTaskQueue.FinishCallback() {
                                @Override
                                public void onFinished() {
                                    // Finishes here only if onRoundEnd deferred finishing because
                                    // this queue still had tasks.
                                    if (pendingReload) {
                                        onLoadFinished(lastError);
                                        pendingReload = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    };
    private PlacementConfig.LoadStrategyConfig strategyConfig;
    /**
     * Set when the last round ended while retried tasks were still queued. It is cleared at each
     * round start and after the deferred finish.
     */
    private boolean pendingReload = false;

    public LoadStrategy(PlacementConfig.PoolConfig poolConfig, PlacementConfig.LoadStrategyConfig strategyConfig) {
        super(poolConfig, "AcbAdLoadStrategy");
        this.strategyConfig = strategyConfig;
    }

    /**
     * Does nothing unless the code is 22, the vendor name contains "mopub" in any case, and the
     * strategy is not stopped. The retried task reports into doLoad again, so a repeated code-22
     * failure queues the vendor once more.
     */
    private void handleMopubFailure(ErrorInfo error, Context context, AdLoadTask loadTask) {
        if (22 == error.getCode()) {
            if (loadTask.getVendor().getConfig().getName().toLowerCase(Locale.ENGLISH).contains("mopub")) {
                if (!stopped) {
                    AdLog.debugWithTag("AcbAdLoadStrategy", "mopub initialize failed");
                    // The queue, handler and subscription are set up together once; later failures
                    // only add tasks.
                    if (null == mopubLoader) {
                        mopubLoader = new PreemptionTaskQueue(1);
                        handler = new Handler();
                        SessionEvents.subscribe("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH", initCallback);
                    }
                    AdLoadTask task = new AdLoadTask(context, loadTask.getVendor());
                    task.setCallback(new AdLoadTask.LoadResultCallback() {
                        @Override
                        public void onResult(AdLoadTask task, List<AcbAd> ads, ErrorInfo error) {
                            if (ads == null || ads.size() == 0) {
                                AdLog.debugWithTag("AcbAdLoadStrategy", "load Ad(" + task.getVendor().getDescription() + ") fail : " + error);
                            }
                            doLoad(task, ads, error, this);
                            if (error != null) {
                                if (22 == error.getCode()) {
                                    FirebaseEventLogger.logFirebaseEvent("AcbAdLoadStrategy", "mopubDispatcher", task.getVendor().getIds()[0]);
                                }
                                // Errors from retried tasks replace lastError, which the deferred
                                // finish reports.
                                lastError = error;
                            }
                        }
                    });
                    mopubLoader.addTask(task);
                }
            }
        }
    }

    public void setStrategyName(String name) {
        this.strategyType = name;
    }

    public void updateStrategy(PlacementConfig.PoolConfig poolConfig, PlacementConfig.LoadStrategyConfig strategyConfig) {
        this.config = poolConfig;
        this.strategyConfig = strategyConfig;
    }

    @Override
    public void doLoad(AdLoadTask task, List<AcbAd> ads, ErrorInfo error, AdLoadTask.LoadResultCallback cb) {
        if (ads != null && ads.size() != 0) {
            AdLog.infoWithTag("AcbAdLoadStrategy", "AdLoadTask  onLoadFinish");
            AdLog.debugWithTag("AcbAdLoadStrategy", "load Ad(" + task.getVendor().getDescription() + ") : " + ads);
            notifyResults(ads);
        }
        if (error != null) {
            handleMopubFailure(error, context, task);
        }
    }

    @Override
    protected boolean startLoadTasks() {
        pendingReload = false;
        groups = config.getMixingPoolItems();
        boolean hasTask = false;
        dispatchers = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            PreemptionTaskQueue preemptionTaskQueue = new PreemptionTaskQueue(groups.get(i).getParallelCount());
            dispatchers.add(preemptionTaskQueue);
        }
        for (int i = 0; i < groups.size(); i++) {
            hasTask = addVendorTasks(context, dispatchers.get(i), groups.get(i)) || hasTask;
        }
        return hasTask;
    }

    @Override
    protected void onRoundEnd() {
        // Example: with a configured count of 2, another round is scheduled while roundCount is at
        // most 2, since 2 > roundCount - 1.
        if (strategyConfig != null && strategyConfig.getCount() > roundCount - 1 && !stopped) {
            scheduleRound(strategyConfig.getInterval());
        } else if (mopubLoader != null && mopubLoader.countTasks() != 0) {
            // Rounds are exhausted but retried tasks remain, so finishing is left to the queue's
            // finish callback.
            pendingReload = true;
        } else {
            onLoadFinished(lastError);
        }
    }

    @Override
    protected boolean isIdle() {
        // A run that is only waiting for retried tasks is reported as idle.
        return getState() == State.IDLE || (getState() == State.RUNNING && pendingReload);
    }

    @Override
    public void cancelPendingTasks() {
        AdLog.debugWithTag("AcbAdLoadStrategy", "cleanPendingTask");
        // The subscription is dropped together with the queue, so a later failure sets both up
        // again.
        if (mopubLoader != null) {
            mopubLoader.cancelAll();
            SessionEvents.unsubscribe(initCallback);
            mopubLoader = null;
        }
        super.cancelPendingTasks();
    }
}

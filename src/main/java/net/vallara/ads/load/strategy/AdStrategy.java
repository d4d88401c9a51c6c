/*
 * Drives the loading of one ad pool in rounds. start records a CPM threshold and runs a round at
 * once or after getDelay. Each round asks the subclass, through startLoadTasks, to fill
 * dispatchers, then runs those PreemptionTaskQueues one after another; when the last finishes,
 * finishRound either ends the run through onLoadFinished, if stopped, or hands control to the
 * subclass's onRoundEnd. Load results pass through createLoadCallback to the subclass's doLoad. A
 * bidding vendor first runs a BidTask, and a returned adapter gets a load task inserted into the
 * waiting queue by price. The state, stopped, lastError and delayTimer fields are shared by all
 * these callbacks.
 */
package net.vallara.ads.load.strategy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.AcbAdPlacement;
import net.vallara.ads.base.BidAdapter;
import net.vallara.ads.base.VendorAdapter;
import net.vallara.ads.base.VendorMapper;
import net.vallara.ads.base.analytics.AdEventUtils;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Scheduler;
import net.vallara.ads.common.scheduling.Task;
import net.vallara.ads.common.scheduling.TaskDispatcher;
import net.vallara.ads.config.PlacementConfig;

/**
 * 广告组 Pool 的加载策略
 */
public abstract class AdStrategy {

    /**
     * start sets RUNNING, and onLoadFinished, a round with no tasks, or cancelPendingTasks with
     * every queue empty set IDLE; start does nothing once the state is DESTROYED.
     */
    public enum State {
        RUNNING,
        IDLE,
        DESTROYED
    }

    protected Context context;
    protected PlacementConfig.PoolConfig config;
    /**
     * -1 means no run is being timed; onLoadFinished logs its event only when this is set and then
     * resets it, so each start yields at most one strategy_success or strategy_failed event.
     */
    protected long startTime = -1;
    protected String strategyType;
    /**
     * Set by notifyResults; decides whether onLoadFinished logs success or failure.
     */
    protected boolean loadSucceeded = false;
    protected List<PlacementConfig.MixingPoolItem> groups;
    protected State state;
    private StrategyListener listener;
    private String tag = "AcbAdStrategy";
    protected Scheduler delayTimer;
    /**
     * The most recent non-null error from a load or bid callback; finishRound passes it to
     * onLoadFinished when a stopped round ends.
     */
    protected ErrorInfo lastError;
    protected int roundCount;
    /**
     * True before the first start and after stopLoad or onLoadFinished; while true, bid results
     * are dropped and finishRound ends the run instead of calling onRoundEnd.
     */
    protected boolean stopped;
    protected PlacementConfig placement;

    /**
     * 通知 placement,strategy 加载结束(包括成功或失败)
     */
    public interface StrategyListener {
        /**
         * 加载到广告时回调
         */
        void onLoaded(AdStrategy strategy, List<AcbAd> ads);

        /**
         * 加载结束时的回调
         *
         * @param error 若全部轮次加载失败,此 error 为最后一轮加载任务的 error
         */
        void onFailed(AdStrategy strategy, ErrorInfo error);
    }

    public void setPlacement(PlacementConfig placement) {
        this.placement = placement;
    }

    /**
     * Index i pairs the i-th dispatcher with the i-th group, so dispatchers and groups must be
     * built in the same order.
     */
    protected long getGroupTimeout(int i) {
        return groups.get(i).getLoadTimeoutInMillisecond();
    }

    /**
     * When a run is already active only the threshold changes, and it is read by later
     * addVendorTasks calls.
     */
    public void start(float premiumThreshold) {
        if (getState() == State.DESTROYED) {
            return;
        }
        if (isIdle()) {
            state = State.RUNNING;
            {
                Map<String, String> props = new HashMap<>();
                props.put("placement_name", placement.getPlacementName());
                props.put("strategy_type",strategyType);
                AdEventUtils.logEventRepeatedly("strategy_start", props, 1);
            }

            // A pending delayed round from an earlier run is cancelled before the fields are
            // reset, so it cannot start a round for the new run.
            if (delayTimer != null) {
                delayTimer.cancel();
                delayTimer = null;
            }

            startTime = System.currentTimeMillis();
            loadSucceeded = false;
            cpmThreshold = premiumThreshold;
            lastError = null;
            roundCount = 0;
            stopped = false;
            // startImmediately passes -1, which starts the round inside this call; any other
            // threshold goes through scheduleRound, and with the base getDelay of 0 that also runs
            // the round at once.
            if (cpmThreshold < 0) {
                startRound();
            } else {
                scheduleRound(getDelay());
            }
        } else {
            cpmThreshold = premiumThreshold;
        }
    }

    /**
     * A delay of zero or less runs the round inside this call; a positive delay posts it on a
     * Scheduler.
     */
    protected void scheduleRound(long delay) {
        if (delayTimer != null) {
            if (AdLog.isDebugBuild())
                throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
            delayTimer.cancel();
        }

        if (delay > 0) {
            delayTimer = new Scheduler();
            delayTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timer is cleared before startRound so a scheduleRound reached from that
                    // round does not see a stale timer.
                    delayTimer = null;
                    startRound();
                }
            }, delay);
        } else {
            startRound();
        }
    }

    /**
     * Only marks the run as successful and forwards the ads; the run keeps going until
     * onLoadFinished.
     */
    protected void notifyResults(List<AcbAd> results) {
        loadSucceeded = true;
        if (listener != null) {
            listener.onLoaded(this, results);
        }
    }

    public void setListener(StrategyListener listener) {
        this.listener = listener;
    }

    /**
     * Each load task gets its own callback; lastError is updated after doLoad, so inside doLoad it
     * still holds the previous error.
     */
    private AdLoadTask.LoadResultCallback createLoadCallback() {
        return new AdLoadTask.LoadResultCallback() {
            @Override
            public void onResult(AdLoadTask task, List<AcbAd> results, ErrorInfo errorInfo) {
                if (results == null || results.size() == 0) {
                    AdLog.debugWithTag(tag,"load Ad(" + task.getVendor().getVendorName() + ") fail : " + errorInfo);
                }
                if ("preemption".equals(strategyType)) {
                    FirebaseEventLogger.logFirebaseEvent(
                            "AcbAdPreemption",
                            "preemptionloadfinish",
                            config.getPlacementName() + "$" + task.getVendor().getVendorName());
                }
                doLoad(task, results, errorInfo, this);

                if (errorInfo != null) {
                    lastError = errorInfo;
                }
            }
        };
    }

    protected abstract void doLoad(AdLoadTask task, List<AcbAd> results, ErrorInfo errorInfo, AdLoadTask.LoadResultCallback callback);

    /**
     * 任务队列中的 task 按 cpm 从高到低排列。
     * 按照 adapter 的价格把新的加载任务插入到 taskDispatcher 任务队列中合适的地方,以保证任务按序执行。
     */
    protected void insertTaskByPriority(TaskDispatcher dispatcher, VendorAdapter adapter, AdLoadTask.LoadResultCallback callback) {
        // The waiting tasks are taken out, the queue is cleared, and all are re-added in the new
        // order, since addTask order decides run order.
        List<Task> taskList = dispatcher.getWaitingTasks();
        AdLog.verbose("AcbAdStrategy" , "There are " + taskList.size() + " tasks waiting behind.");
        dispatcher.clearWaiting();
        AdLoadTask task = new AdLoadTask(adapter);
        task.setCallback(callback);

        // The scan stops at the first task priced at or below the bid. For waiting prices 5, 3, 1
        // and a bid of 3 it stops at index 1, giving 5, new, 3, 1, so the new task runs ahead of
        // equal prices; a task that is neither an AdLoadTask nor a BidTask never stops the scan.
        int insertPosition = 0;
        for (Task existingTask : taskList) {
            if (existingTask instanceof AdLoadTask
                    ? ((AdLoadTask) existingTask).getPrice() <= ((BidAdapter) adapter).getPrice()
                    : existingTask instanceof BidTask
                            && ((BidTask) existingTask).getPrice() <= ((BidAdapter) adapter).getPrice()) {
                break;
            }
            insertPosition++;
        }
        taskList.add(insertPosition, task);

        for (Task t : taskList) {
            dispatcher.addTask(t);
        }
    }

    /**
     * Ends the run: marks it stopped and IDLE, logs the result event, then calls listener.onFailed
     * whatever the outcome, since ads were already delivered through notifyResults.
     */
    protected void onLoadFinished(ErrorInfo errorInfo) {
        AdLog.debugWithTag(tag,"onAdLoadFinished : " + (errorInfo == null ? null : errorInfo.getMessage()));
        stopped = true;
        state = State.IDLE;

        if (startTime != -1) {
            if(loadSucceeded) {
                Map<String, String> props = new HashMap<>();
                props.put("placement_name", placement.getPlacementName());
                props.put("elapsed_time",AdEventUtils.formatDurationShort(System.currentTimeMillis()-startTime));
                props.put("strategy_type",strategyType);
                AdEventUtils.logEventRepeatedly("strategy_success",props,1);
            } else {
                Map<String, String> props = new HashMap<>();
                props.put("placement_name", placement.getPlacementName());
                props.put("elapsed_time",AdEventUtils.formatDurationShort(System.currentTimeMillis()-startTime));
                // A reason is logged only when the error has a non-empty message.
                if(errorInfo!=null && !TextUtils.isEmpty(errorInfo.getMessage())) {
                    props.put("reason", AcbAdErrors.describe(errorInfo));
                }
                props.put("strategy_type",strategyType);
                AdEventUtils.logEventRepeatedly("strategy_failed",props,1);
            }
            startTime = -1;
        }

        if (listener != null) {
            listener.onFailed(this, errorInfo);
        }
    }

    /**
     * setPlacement has to be called before start, because start and onLoadFinished read the
     * placement name.
     */
    protected AdStrategy(PlacementConfig.PoolConfig poolConfig, String buildTag) {
        tag = buildTag;
        context = AppContext.getContext();
        config = poolConfig;
        state = State.IDLE;
        stopped = true;
    }

    protected abstract boolean startLoadTasks();

    protected float cpmThreshold;

    /**
     * For each vendor, up to getAdCount tasks are added while its CPM is above cpmThreshold. With
     * a threshold of 2.0, a vendor at CPM 3 with count 2 adds two tasks and one at CPM 1.5 adds
     * none. Returns whether any task was added.
     */
    protected synchronized boolean addVendorTasks(Context context, PreemptionTaskQueue taskDispatcher, PlacementConfig.MixingPoolItem group) {
        boolean added = false;
        List<AcbAdPlacement> vendorList = group.getItems();
        for (AcbAdPlacement vendor : vendorList) {
            for (int i = 0; i < vendor.getAdCount(); i++) {
                AdLog.logAd("[" + tag + ":addtask] add vendor whose CPM is greater than  " + cpmThreshold + ": " + vendor.getDescription());

                if (vendor.getCpm() > cpmThreshold) {
                    if (VendorMapper.isBiddingVendor(vendor.getVendorName())) {
                        BidTask bidTask = new BidTask(context, vendor);
                        bidTask.setCallback(new BidTask.ResultCallback() {
                            @Override
                            public void onResult(BidTask task, ErrorInfo errorInfo, VendorAdapter adapter) {
                                // Bid results that arrive after a stop are ignored, so no new load
                                // task is queued.
                                if (!stopped) {
                                    if (adapter != null) {
                                        // The adapter's load task goes into the same queue the bid
                                        // ran in, placed by its bid price.
                                        insertTaskByPriority(task.getDispatcher(), adapter, createLoadCallback());
                                    } else {
                                        AdLog.debugWithTag(tag,"load Ad(" + task.getVendor().getVendorName() + ") fail : " + errorInfo);
                                    }
                                    if (errorInfo != null) {
                                        lastError = errorInfo;
                                    }
                                }
                            }
                        });
                        taskDispatcher.addTask(bidTask);
                    } else {
                        AdLoadTask loadTask = new AdLoadTask(context, vendor);
                        loadTask.setCallback(createLoadCallback());
                        taskDispatcher.addTask(loadTask);
                    }
                    added = true;
                } else {
                    // This leaves only the current vendor's loop; later vendors in the group are
                    // still checked.
                    break;
                }
            }
        }
        return added;
    }

    /**
     * Filled by the subclass in startLoadTasks; dispatchFrom walks it by index from 0.
     */
    protected List<PreemptionTaskQueue> dispatchers;

    protected abstract void onRoundEnd();

    /**
     * 启动 dispatcherList 中的任务
     * 任一 dispatcher 结束(任务全部完成或超时)后, 则启动 dispatcherList 中的下一个对象, 直至全部完成
     */
    protected void dispatchFrom(final int i) {
        // Each queue's finish callback starts the next one, so queues run strictly one after
        // another, and only the last one ends the round.
        PreemptionTaskQueue taskDispatcher = dispatchers.get(i);
        taskDispatcher.startWithTimeout(getGroupTimeout(i), new PreemptionTaskQueue.FinishCallback() {
            @Override
            public void onFinished() {
                AdLog.infoWithTag(tag,"onDispacherFinished   " + i + "   dispatcherList size   " + dispatchers.size());
                if ((i + 1) >= dispatchers.size()) {
                    finishRound();
                } else {
                    dispatchFrom(i + 1);
                }
            }
        });
    }

    protected boolean isIdle() {
        return getState() == State.IDLE;
    }

    /**
     * 清除队列里还没有开始的 task
     */
    public void cancelPendingTasks() {
        AdLog.debugWithTag(tag,"cleanPendingTask");
        if (dispatchers == null) {
            state = State.IDLE;
            return;
        }

        // The state goes back to IDLE only if every queue holds no tasks after cancelAll;
        // otherwise it stays as it was.
        boolean queueAllEmpty = true;
        for (int i = 0; i < dispatchers.size(); i++) {
            PreemptionTaskQueue taskDispatcher = dispatchers.get(i);
            taskDispatcher.cancelAll();
            if ((taskDispatcher.countTasks() != 0)) {
                queueAllEmpty = false;
            }
        }

        if (queueAllEmpty) {
            state = State.IDLE;
        }
    }

    /**
     * Delay before a round started with a non-negative threshold; the base value of 0 means no
     * delay.
     */
    protected long getDelay() {
        return 0;
    }

    /**
     * Does not end the run itself; the current round ends through finishRound, which sees stopped
     * and calls onLoadFinished.
     */
    public void stopLoad() {
        AdLog.debugWithTag(tag,"stopLoad");
        cancelPendingTasks();
        stopped = true;
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    public State getState() {
        return state;
    }

    public void startImmediately() {
        start(-1);
    }

    protected void startRound() {
        // Reaching a round after stopLoad ends the run with error code 0 instead of loading.
        if (stopped) {
            if (AdLog.isDebugBuild()) {
                throw new AssertionError("should not be stopped");
            }
            onLoadFinished(AcbAdErrors.create(0, "StopLoad has been called"));
            return;
        }

        roundCount++;
        AdLog.debugWithTag(tag,"Start one round : " + roundCount);

        if (!startLoadTasks()) {
            AdLog.debugWithTag(tag,"No load task started");
            state = State.IDLE;
            // onLoadFinished is posted to the current thread's Looper, so the listener hears of
            // the empty round after startRound returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished(AcbAdErrors.create(3));
                }
            });
            return;
        }

        dispatchFrom(0);
    }

    protected void finishRound() {
        AdLog.debugWithTag(tag,"adLoadFinish : " + lastError);
        if (AdLog.isDebugBuild()) {
            AdLog.debugWithTag(tag,"adLoadFinish : " + lastError);
        }

        // A stopped run ends here; otherwise the subclass decides whether another round follows.
        if (stopped) {
            onLoadFinished(lastError);
        } else {
            onRoundEnd();
        }
    }
}

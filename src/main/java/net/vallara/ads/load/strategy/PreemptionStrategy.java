/*
 * Strategy that tries vendors one at a time, with every group's tasks sharing one single-slot
 * queue. The first non-empty result is passed on and cancels the rest of that queue. The round
 * counts as preempted when the best loaded price reaches the highest price among the groups' first
 * items. Rounds repeat after the configured gap until one is preempted or the retry limit is
 * reached.
 */
package net.vallara.ads.load.strategy;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.config.PlacementConfig;

public class PreemptionStrategy extends AdStrategy {

    private PlacementConfig.RetryConfig retryConfig;
    private boolean preempted = false;

    public PreemptionStrategy(PlacementConfig.PoolConfig poolConfig, PlacementConfig.RetryConfig retryConfig) {
        super(poolConfig, "AcbAdPreemptionStrategy");
        this.context = AppContext.getContext();
        this.retryConfig = retryConfig;
        strategyType = "preemption";
    }

    /**
     * Highest price in the list, floored at 0; a null or empty list gives 0.
     */
    private float getMaxPrice(List<AcbAd> list) {
        float price = 0;
        if (list != null) {
            for (AcbAd ad : list) {
                price = Math.max(ad.getPrice(), price);
            }
        }
        return price;
    }

    /**
     * Looks only at each group's first item and skips empty groups. Example: first items at 1.5
     * and 2.0 give 2.0, so an ad at 1.8 does not preempt. With no groups the result is 0, so any
     * loaded ad preempts.
     */
    private float getMaxConfiguredPrice() {
        float price = 0;
        if (groups != null) {
            for (PlacementConfig.MixingPoolItem item : groups) {
                if (item.getItems().size() > 0) {
                    price = Math.max(item.getItems().get(0).getPrice(), price);
                }
            }
        }
        return price;
    }

    @Override
    protected long getGroupTimeout(int groupIndex) {
        return -1;
    }

    public void updateStrategy(PlacementConfig.PoolConfig poolConfig, PlacementConfig.RetryConfig retryConfig) {
        this.config = poolConfig;
        this.retryConfig = retryConfig;
    }

    @Override
    public void doLoad(AdLoadTask task, List<AcbAd> ads, ErrorInfo error, AdLoadTask.LoadResultCallback cb) {
        if (ads != null && ads.size() != 0) {
            AdLog.infoWithTag("AcbAdPreemptionStrategy", "AdLoadTask  onLoadFinish");
            AdLog.debugWithTag("AcbAdPreemptionStrategy", "load Ad(" + task.getVendor().getDescription() + ") : " + ads);
            notifyResults(ads);
            // Any success stops the remaining vendors in this round, even when its price does not
            // preempt; the price only decides whether another round follows.
            dispatchers.get(0).cancelAll();
            preempted = getMaxPrice(ads) >= getMaxConfiguredPrice();
        }
    }

    @Override
    protected boolean startLoadTasks() {
        FirebaseEventLogger.logFirebaseEvent("AcbAdPreemption", "preemptionStartRound", config.getPlacementName());
        groups = config.getMixingPoolItems();
        boolean hasTask = false;
        dispatchers = new ArrayList<>();
        dispatchers.add(new PreemptionTaskQueue(1));
        // Reset each round so an earlier round's result does not end this one.
        preempted = false;
        for (int index = 0; index < groups.size(); index++) {
            hasTask = addVendorTasks(context, dispatchers.get(0), groups.get(index)) || hasTask;
        }
        return hasTask;
    }

    @Override
    protected void onRoundEnd() {
        AdLog.debugWithTag("AcbAdPreemptionStrategy", "handleRoundFinished");
        if (preempted || roundCount >= retryConfig.getMaxRetryNumber()) {
            onLoadFinished(lastError);
        } else {
            // Seconds from the config become milliseconds for scheduleRound; getDelay converts the
            // start delay the same way.
            scheduleRound(retryConfig.getRoundGapInSecond() * 1000);
        }
    }

    @Override
    protected long getDelay() {
        return retryConfig.getStartDelayInSecond() * 1000;
    }
}

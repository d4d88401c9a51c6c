/*
 * Load strategy that runs a single round. Each mixing pool group gets its own task queue sized by
 * the group's parallel count, and all vendor tasks are queued. Every non-empty result is passed on
 * as it arrives. When the round ends, it finishes with the last error recorded.
 */
package net.vallara.ads.load.strategy;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.config.PlacementConfig;

public class HigherCpmStrategy extends AdStrategy {

    private PlacementConfig.LoadStrategyConfig strategyConfig;

    public HigherCpmStrategy(PlacementConfig.PoolConfig poolConfig, PlacementConfig.LoadStrategyConfig strategyConfig) {
        super(poolConfig, "AcbAdLoadHigherCPMStrategy");
        this.strategyConfig = strategyConfig;
        strategyType = "higherCPM";
    }

    public void updateStrategy(PlacementConfig.PoolConfig poolConfig, PlacementConfig.LoadStrategyConfig strategyConfig) {
        this.config = poolConfig;
        this.strategyConfig = strategyConfig;
    }

    /**
     * Errors are not handled here; they surface only through lastError at round end.
     */
    @Override
    public void doLoad(AdLoadTask task, List<AcbAd> ads, ErrorInfo error, AdLoadTask.LoadResultCallback cb) {
        if (ads != null && ads.size() != 0) {
            AdLog.infoWithTag("AcbAdLoadHigherCPMStrategy", "AdLoadTask  onLoadFinish");
            AdLog.debugWithTag("AcbAdLoadHigherCPMStrategy", "load Ad(" + task.getVendor().getDescription() + ") : " + ads);
            notifyResults(ads);
        }
    }

    @Override
    protected boolean startLoadTasks() {
        groups = config.getMixingPoolItems();
        boolean hasTask = false;
        dispatchers = new ArrayList<>();
        for (int index = 0; index < groups.size(); index++) {
            PreemptionTaskQueue preemptionTaskQueue = new PreemptionTaskQueue(groups.get(index).getParallelCount());
            dispatchers.add(preemptionTaskQueue);
        }
        for (int index = 0; index < groups.size(); index++) {
            // hasTask sits on the right of ||, so addVendorTasks still runs for every group after
            // one has returned true.
            hasTask = addVendorTasks(context, dispatchers.get(index), groups.get(index)) || hasTask;
        }
        return hasTask;
    }

    @Override
    protected void onRoundEnd() {
        onLoadFinished(lastError);
    }
}

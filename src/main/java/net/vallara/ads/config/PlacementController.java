/*
 * Keeps one ad placement's in-memory inventory of loaded ads, ordered from highest to lowest price
 * with weight breaking ties, and decides when three load strategies run to fill or improve it.
 * Config triggers (app foreground with screen on, session start and end, network changes) and
 * caller calls (requestLoad, preloadAds, fetchAds, updateConfig) post work onto one shared
 * background handler thread. Each of these ends in updateAllStrategies, which starts or stops the
 * loader, higher-CPM and preemption strategies. Strategies report back through onLoaded and
 * onFailed: loaded ads are filtered, inserted in order with optional de-duplication, used to serve
 * waiting load tasks, and announced to inventory listeners on the main thread. Methods touching
 * the inventory are synchronized because fetchAds and the size and price getters are public and
 * may be called from other threads.
 */
package net.vallara.ads.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdErrors;
import net.vallara.ads.base.LifecycleMonitor;
import net.vallara.ads.base.LifecycleMonitor.ForegroundListener;
import net.vallara.ads.base.LifecycleMonitor.NetworkListener;
import net.vallara.ads.base.analytics.AdEventUtils;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.broadcast.EventListener;
import net.vallara.ads.common.broadcast.SessionEvents;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.concurrent.Payload;
import net.vallara.ads.common.session.SessionTracker;
import net.vallara.ads.config.PlacementConfig.PreloadConfig;
import net.vallara.ads.load.strategy.AdStrategy;
import net.vallara.ads.load.strategy.HigherCpmStrategy;
import net.vallara.ads.load.strategy.LoadStrategy;
import net.vallara.ads.load.strategy.PreemptionStrategy;

/**
 * Acts as the listener for its own strategies' results and for foreground and network events from
 * LifecycleMonitor; the constructor registers only the lifecycle listeners its preload strategy
 * needs.
 */
public class PlacementController implements
        AdStrategy.StrategyListener,
        NetworkListener,
        ForegroundListener {

    private Context appContext;
    private PlacementConfig placementConfig;
    private AdPoolManager callback;
    /**
     * Stored by onFailed for a failure from any strategy, not only the loader.
     */
    private ErrorInfo lastLoadError;    //最近一次加载错误

    // 发起请求, 预加载请求, 和优化请求
    private List<AdLoadTask> pendingRequests = new ArrayList<>();   //加载请求
    /**
     * Set by requestLoad with a null task according to network usability, and cleared by
     * clearPendingFlag; updateLoaderStrategy runs automatic filling only while it is true.
     */
    private boolean requestPending; //是否需要自动加载
    /**
     * Starts false, so the first onNetworkChanged that finds a network counts as a change and
     * re-runs the trigger check.
     */
    private boolean networkAvailable;   //网络环境是否可用

    // 统一管理
    private List<AdStrategy> strategies;
    private LoadStrategy loaderStrategy;   //广告加载策略
    private HigherCpmStrategy higherCpmStrategy;    //广告CPM优化策略
    private PreemptionStrategy preemptionStrategy;  //广告抢占策略
    /**
     * Kept in descending order by compareAds: higher price first, higher weight first on equal
     * price, and a new ad goes ahead of existing ads that compare equal to it.
     */
    private LinkedList<AcbAd> inventory = new LinkedList<>();
    /**
     * Only used under INITIATIVE preload; addToInventory lowers it by the net growth of the
     * inventory and clamps it at zero.
     */
    private int preloadRemaining = 0;   //实例化后等待加载的广告数目
    /**
     * A value of -1 means no floor; a positive value hands the preload to the higher-CPM strategy
     * instead of the loader.
     */
    private float preloadPriceFloor = -1.0f; //实例化后等待加载的广告价格
    /**
     * Guarded by its own monitor rather than the controller's, so adding or removing a listener
     * does not wait on inventory work.
     */
    private final Set<InventoryListener> listeners = new HashSet<InventoryListener>();
    /**
     * Subscribed to session start and end events under SESSION preload; it only reposts the
     * trigger check, so the placement work runs on the work thread and not on the thread that
     * delivers the event.
     */
    private EventListener triggerListener = new EventListener() {
        @Override
        public void onEvent(String s, Payload payload) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    checkTriggerAndLoad();
                }
            });
        }
    };
    /**
     * Read only by the special failure logging in onFailed, and reset to zero there once failed
     * tasks are dropped.
     */
    private int pendingLoaderCount = 0; // size of pendingRequests when ads were loaded

    //工作线程Handler
    private static Handler workHandler = null;

    //Constructor
    public PlacementController(Context context, PlacementConfig config, AdPoolManager callback) {

        AdLog.debug("AcbAdPlacementController  construct  " + this);
        AdLog.debug("AcbAdPlacementController  construct  isPreload  " + (config != null && config.getPreloadConfig() != null));
        this.placementConfig = config;
        // The application context is kept rather than the one passed in.
        this.appContext = context.getApplicationContext();  //应用上下文
        this.callback = callback;
        // Must come before anything is posted, because every update method reaches the strategies
        // through their getters and isTurnToRun relies on the order of this list.
        initStrategies();
        AdEventUtils.discardDeadAds(placementConfig);
        // start schedule
        if (isPlacementEnabled()) {
            // Only APP and SESSION preloads are driven by lifecycle events; an INITIATIVE
            // placement loads only when preloadAds or requestLoad is called.
            if (placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.APP
                    || placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.SESSION) {

                // Both triggered strategies re-check on network changes; only APP also re-checks
                // when the app comes to the foreground.
                if (placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.APP) {
                    LifecycleMonitor.getInstance().addForegroundListener(this);
                }
                LifecycleMonitor.getInstance().addNetworkListener(this);
                //取最新的广告
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The first check is posted, so it runs on the work thread after the
                        // constructor has returned.
                        checkTriggerAndLoad();
                    }
                });
            }
        }
    }

    //广告比较
    private int compareAds(AcbAd ad1, AcbAd ad2) {
        // Works as an ascending comparator that is positive when ad1 ranks higher. Price decides
        // first; on equal price a lower weight gives -1, an equal weight gives 0, and a higher
        // weight keeps the initial 1. Example: equal prices with weights 5 and 3 return 1.
        int compare = 1;

        if (ad1.getPrice() > ad2.getPrice()) {
            compare = 1;
        } else if (ad1.getPrice() < ad2.getPrice()) {
            compare = -1;
        } else {
            // same price: compare weight
            if (ad1.getWeight() < ad2.getWeight()) {
                compare = -1;
            } else if (ad1.getWeight() <= ad2.getWeight()) {
                compare = 0;
            }
        }

        return compare;
    }

    /**
     * remove ad from inventory
     * @param target the ad to remove; null removes the first ad of the inventory
     */
    private synchronized void removeAd(AcbAd target) {
        // Listeners are detached before removal so this controller's shown and expired callbacks
        // no longer fire for the ad. The ad is destroyed only if it has expired; an ad removed
        // because it was shown or fetched stays alive for whoever holds it. A null target with an
        // empty inventory removes nothing but still logs and schedules an update.
        AcbAd ad = null;
        if (target != null) {
            ad = target;
            ad.setListener(null);
            ad.setExpireListener(null);
            inventory.remove(ad);
        } else if (inventory.size() > 0) {
            ad = inventory.get(0);
            ad.setListener(null);
            ad.setExpireListener(null);
            inventory.remove(0);
        }

        AdEventUtils.updateAdsCount(placementConfig, inventory.size());

        if (ad != null && ad.isExpired()) {
            Map<String, String> logInfo = new HashMap<String, String>();
            logInfo.put("placement_name", ad.getPlacement().getName());
            logInfo.put("vendor", ad.getPlacement().getAdapter().getVendorName());
            AdEventUtils.putIds(logInfo, ad.getPlacement().getIds());
            logInfo.put("reason", "expired");
            AdEventUtils.logEventRepeatedly("ad_discard", logInfo, 1);
            ad.destroy();
        }

        if (AdLog.isDebugBuild()) {
            AdLog.debugWithTag("AdPlacementController Inventory", "Ad Inventory : " + inventory.size() + "   :removed");
        }

        if (AdLog.isDebugBuild()) {
            if (placementConfig != null && placementConfig.getPreloadConfig() != null) {
                AdLog.debugWithTag("AcdAd-Test", "remove Ad from inventory. currentInventory=" + inventory.size() + ", inventory=" + placementConfig.getPreloadConfig().getInventory());
            }
        }

        // The strategy update is posted instead of run inline, so callers holding this lock, such
        // as fetchAds, do not run strategy work under it; each removal queues one update.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateAllStrategies();
            }
        });
    }

    /**
     * Inserts each ad at its ranked position, attaches shown and expired callbacks that post
     * removeAd back to the work thread, applies cache settings, and optionally drops one duplicate
     * per insertion. Both callers pass the inventory field itself. Example: with prices [5,3,1], a
     * new ad priced 3 with the same weight compares 0 at index 1, giving [5, new 3, 3, 1].
     */
    private synchronized void addToInventory(boolean removeDuplicate, List<AcbAd> inventory, List<AcbAd> ads) {

        // Recorded so the preload count below drops by the net growth, after any duplicates have
        // been removed.
        int startSize = inventory.size();
        int index;

        for (int addCount = 0; addCount < ads.size(); addCount++) {
            index = -1;
            final AcbAd ad = ads.get(addCount);
            ad.setListener(new AcbAd.Listener() {
                @Override
                public void onShown(AcbAd ad) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeAd(ad);
                        }
                    });
                }

                @Override
                public void onClosed(AcbAd closedAd) {

                }
            });
            ad.setExpireListener(new AcbAd.ExpireListener() {
                @Override
                public void onExpired(AcbAd ad) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeAd(ad);
                        }
                    });
                }
            });
            // apply cache config
            if (placementConfig.isStrictMinShowTime()) {
                ad.applyMinShowTime();
            }
            if (placementConfig.getCacheConfig().isPreloadTimeoutEnabled()) {
                ad.applyPreloadTimeout();
            }

            //按价格顺序插入
            for (int i = 0; i < inventory.size(); i++) {
                // Stops at the first existing ad the new one ranks at or above; if there is none,
                // index stays -1 and the ad is appended.
                if (compareAds(ad, inventory.get(i)) >= 0) {
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                index = inventory.size();
                inventory.add(ad);
            } else {
                inventory.add(index, ad);
            }

            if (AdLog.isDebugBuild()) {
                AdLog.debugWithTag("AcdAd-Test", "add ad(" + ad.getAdId() + ") into inventory");
            }

            // Only the first equal ad found is checked. The higher price wins; on equal price the
            // existing ad is kept unless the new one has a strictly greater weight. Example: a new
            // ad priced 2 with weight 1 against an equal ad priced 2 with weight 1 removes the new
            // ad at its insertion index.
            if (removeDuplicate) {
                // remove duplicate
                int duplicateIndex = -1;
                AcbAd other;
                for (int i = 0; i < inventory.size(); i++) {
                    other = inventory.get(i);
                    if (other != ad && ad.equals(other)) {
                        if (ad.getPrice() > other.getPrice()) {
                            duplicateIndex = i;
                        } else if (ad.getPrice() < other.getPrice()) {
                            duplicateIndex = index;
                        } else {
                            if (ad.getWeight() <= other.getWeight()) {
                                duplicateIndex = index;
                            } else {
                                duplicateIndex = i;
                            }
                        }
                        break;
                    }
                }

                // The losing ad is detached and destroyed, not just dropped from the list.
                if (duplicateIndex != -1 && inventory.size() > 0) {
                    AcbAd removedAd = inventory.get(duplicateIndex);
                    removedAd.setListener(null);
                    removedAd.setExpireListener(null);
                    removedAd.destroy();
                    inventory.remove(duplicateIndex);
                    if (AdLog.isDebugBuild()) {
                        AdLog.debugWithTag("AcdAd-Test", "remove ad(" + removedAd.getAdId() + ") from inventory");
                    }
                }
            }

        }

        // Example: preloadRemaining 3 and start size 2, then four ads added with one duplicate
        // removed, gives size 5 and growth 3. Remaining becomes 0 and the floor resets to -1, so
        // the next update stops the higher-CPM strategy.
        if (placementConfig.getPreloadConfig() != null && placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.INITIATIVE) {
            preloadRemaining -= (inventory.size() - startSize);
            if (preloadRemaining < 0) {
                preloadRemaining = 0;
            }
            if (preloadRemaining == 0) {
                preloadPriceFloor = -1;
            }
        }

        if (AdLog.isDebugBuild()) {
            if (placementConfig != null && placementConfig.getPreloadConfig() != null) {
                AdLog.debugWithTag("AcdAd-Test", "add Ad to inventory. currentInventory=" + this.inventory.size() + ", inventory=" + placementConfig.getPreloadConfig().getInventory());
            }
        }

        AdEventUtils.updateAdsCount(placementConfig, this.inventory.size());

        // For the placement named NewCableReport, records the current time on the manager once the
        // inventory has reached the configured target size.
        if (placementConfig.getPlacementName().equals("NewCableReport")) {
            if (placementConfig.getPreloadConfig() != null
                    && this.inventory.size() >= placementConfig.getPreloadConfig().getInventory()) {
                AcbAdsManager.getInstance().lastCableReportTime = System.currentTimeMillis();
            }
        }

        logInventory();

    }


    /**
     * Any lookup failure, not only a missing package, counts as not installed, so
     * filterInstalledAds keeps the ad.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = AppContext.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }


    /**
     * Strategies run in list order: one may start only when no strategy earlier in the list is
     * RUNNING. A strategy not in the list (indexOf gives -1) or a lookup error checks nothing and
     * returns true. Example: while the loader is RUNNING, the preemption strategy at index 2 is
     * held back.
     */
    private boolean isTurnToRun(AdStrategy strategy) {
        int index = 0;
        try {
            index = strategies.indexOf(strategy);
        } catch (Throwable t) {
            index = 0;
        }
        for (int i = 0; i < index; i++) {
            if (strategies.get(i).getState() == AdStrategy.State.RUNNING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the price of the first item in each non-empty mixing pool entry and returns the
     * largest, or 0 when every entry is empty or no price is positive; preloadAds compares its
     * floor against this value.
     */
    private float getMaxConfigPrice(PlacementConfig config) {
        float maxPrice = 0;
        float tempPrice = 0;
        for (int strategyIndex = 0; strategyIndex < config.getPoolConfig().getMixingPoolItems().size(); strategyIndex++) {
            if (!config.getPoolConfig().getMixingPoolItems().get(strategyIndex).getItems().isEmpty()) {
                tempPrice = config.getPoolConfig().getMixingPoolItems().get(strategyIndex).getItems().get(0).getPrice();
                if (tempPrice > maxPrice) {
                    maxPrice = tempPrice;
                }
            }
        }
        return maxPrice;
    }

    /**
     * Removes in place each ad whose package name is set and already installed on the device; ads
     * with no package name are kept.
     */
    private void filterInstalledAds(List<AcbAd> ads) {
        Iterator<AcbAd> adIt = ads.iterator();
        while (adIt.hasNext()) {
            AcbAd ad = adIt.next();
            if (!TextUtils.isEmpty(ad.getPackageName()) && isPackageInstalled(ad.getPackageName())) {
                adIt.remove();
                if (AdLog.isDebugBuild()) {
                    AdLog.debugWithTag("AcdAd-Test", "Remove ad(packageName=" + ad.getPackageName() + ") due to filterPackage");
                }
            }
        }
    }

    // network

    private ConnectivityManager connectivityManager;

    //NetWorkInfo是否可用
    private boolean isNetworkUsable() {
        // Returns false for a placement without preload, when no active network is connected, or
        // when the config allows preloading only on Wi-Fi and the device is not on Wi-Fi. The
        // connectivity service is fetched lazily and cached once obtained; any failure reading it
        // counts as no network.
        if (isPlacementEnabled()) {
            NetworkInfo networkInfo = null;
            try {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) AppContext.getContext().getApplicationContext().
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                networkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (Throwable e) {
                networkInfo = null;
            }

            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }

            if (placementConfig.isPreloadOnlyInWifi() && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                return false;
            }
            return true;
        }
        return false;
    }

    // scheduled

    private void checkTriggerAndLoad() {
        // Unsubscribing on every call keeps the session events subscribed only while the strategy
        // is SESSION, for example after updateConfig switches it to APP. Both branches end in a
        // strategy update: requestLoad sets requestPending from network usability, and
        // clearPendingFlag clears it. INITIATIVE and any other strategy do nothing here.
        SessionEvents.unsubscribe(triggerListener);
        if (placementConfig.getPreloadConfig() != null) {
            switch (placementConfig.getPreloadConfig().getStrategy()) {
                case SESSION:
                    SessionEvents.subscribe("net.acb.diverse.session.SESSION_START", triggerListener);
                    SessionEvents.subscribe("net.acb.diverse.session.SESSION_END", triggerListener);
                    if (SessionTracker.isSessionActive()) {
                        requestLoad(null, null);
                    } else {
                        clearPendingFlag();
                    }
                    break;
                case APP:
                    boolean isScreenOn = false;
                    // If the power service cannot be read, the screen counts as off and the
                    // pending flag is cleared.
                    try {
                        final PowerManager powerManager = (PowerManager) (AppContext.getContext().getSystemService(Context.POWER_SERVICE));
                        isScreenOn = powerManager.isScreenOn();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isScreenOn) {
                        requestLoad(null, null);
                    } else {
                        clearPendingFlag();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Because the inventory is sorted, this is the highest price still usable. It is
     * Float.MAX_VALUE when the inventory is empty or every ad has expired, and preemption receives
     * that value as its price.
     */
    private synchronized Float getFirstUnexpiredPrice() {
        float price = Float.MAX_VALUE;
        for (AcbAd ad : inventory) {
            if (!ad.isExpired()) {
                price = ad.getPrice();
                break;
            }
        }
        return price;
    }

    private synchronized boolean isInventoryEmpty() {
        return inventory.isEmpty();
    }

    // strategies 策略初始化

    private void initStrategies() {
        // The order loader, higher-CPM, preemption is the run priority that isTurnToRun checks.
        strategies = new ArrayList<>();
        strategies.add(getLoaderStrategy());
        strategies.add(getHigherCpmStrategy());
        strategies.add(getPreemptionStrategy());
    }

    /**
     * Created lazily under the lock with this controller as listener, so results arrive in
     * onLoaded and onFailed. updateConfig keeps the same instance and pushes new settings into it;
     * the other two getters follow the same pattern.
     */
    private synchronized LoadStrategy getLoaderStrategy() {
        if (loaderStrategy == null) {
            loaderStrategy = new LoadStrategy(placementConfig.getPoolConfig(), placementConfig.getLoadStrategyConfig());
            loaderStrategy.setPlacement(placementConfig);
            loaderStrategy.setListener(this);
        }
        return loaderStrategy;
    }

    private synchronized HigherCpmStrategy getHigherCpmStrategy() {
        if (higherCpmStrategy == null) {
            higherCpmStrategy = new HigherCpmStrategy(placementConfig.getPoolConfig(), placementConfig.getLoadStrategyConfig());
            higherCpmStrategy.setPlacement(placementConfig);
            higherCpmStrategy.setListener(this);
        }
        return higherCpmStrategy;
    }

    private synchronized PreemptionStrategy getPreemptionStrategy() {
        if (preemptionStrategy == null) {
            preemptionStrategy = new PreemptionStrategy(placementConfig.getPoolConfig(), placementConfig.getPreemptionConfig());
            preemptionStrategy.setPlacement(placementConfig);
            preemptionStrategy.setListener(this);
        }
        return preemptionStrategy;
    }

    /**
     * Ends any INITIATIVE preload in progress and stops automatic filling, then re-evaluates every
     * strategy through clearPendingFlag.
     */
    private void resetPreloadState() {
        preloadRemaining = 0;
        preloadPriceFloor = -1;
        clearPendingFlag();
    }

    // update strategies

    private void clearPendingFlag() {
        requestPending = false;
        updateAllStrategies();
    }


    /**
     * Called after each change to the inventory, pending tasks, flags or config; the three
     * strategies are started or stopped only inside these update methods.
     */
    private void updateAllStrategies() {
        updateLoaderStrategy();
        updateHigherCpmStrategy();
        updatePreemptionStrategy();
    }

    /**
     * Works out how many ads automatic loading still needs. Under INITIATIVE this is the remaining
     * preload count unless a positive floor hands the work to the higher-CPM strategy; otherwise
     * it is the configured target minus the current size. Example: target 3, inventory 1 and
     * requestPending true give 2 and start the loader as "auto". Waiting load tasks keep the
     * loader running even when nothing else is needed.
     */
    private void updateLoaderStrategy() {
        int preloadSize = 0;
        if (placementConfig.getPreloadConfig() != null) {
            if (placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.INITIATIVE) {
                if (!(preloadPriceFloor > 0)) {
                    preloadSize = preloadRemaining;
                }
            } else {
                preloadSize = placementConfig.getPreloadConfig().getInventory() - getInventorySize();
            }
        }
        if ((placementConfig.getPreloadConfig() == null || !requestPending || preloadSize <= 0) && pendingRequests.size() == 0) {
            getLoaderStrategy().stopLoad();
            if (AdLog.isDebugBuild()) {
                AdLog.debugWithTag("AdPlacementController", "Stop AdLoad Strategy");
            }
        } else {
            // The name reflects why the loader runs: waiting tasks come first, then INITIATIVE
            // preload, else automatic top-up. Reaching the INITIATIVE check with no tasks means
            // the preload config was non-null, since otherwise the stop branch would have been
            // taken.
            if (pendingRequests.size() > 0) {
                getLoaderStrategy().setStrategyName("loader");
            } else if (placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.INITIATIVE) {
                getLoaderStrategy().setStrategyName("preload");
            } else {
                getLoaderStrategy().setStrategyName("auto");
            }
            getLoaderStrategy().startImmediately();
            //Start AdLoad Strategy
            if (AdLog.isDebugBuild()) {
                AdLog.debugWithTag("AdPlacementController", "Start AdLoad Strategy");
            }
        }
    }

    /**
     * Runs only for an INITIATIVE preload with a remaining count and a positive floor, and only
     * while the loader is not running; it is started with the floor price set by preloadAds.
     */
    private void updateHigherCpmStrategy() {
        AdLog.debugWithTag(getClass().getName(), "higherCPMStrategyModified");
        if (getPlacementConfig().getPreloadConfig() != null
                    && getPlacementConfig().getPreloadConfig().getStrategy() == PreloadConfig.Strategy.INITIATIVE
                    && isTurnToRun(getHigherCpmStrategy())
                    && preloadRemaining != 0
                    && preloadPriceFloor > 0) {
            getHigherCpmStrategy().start(preloadPriceFloor);
        } else {
            getHigherCpmStrategy().stopLoad();
        }
    }

    /**
     * Runs while preemption is enabled, the inventory holds ads and neither earlier strategy is
     * running, starting from the best unexpired price held.
     */
    private void updatePreemptionStrategy() {
        AdLog.debugWithTag(getClass().getName(), "preemptionStrategyModified");
        if (getPlacementConfig().getPreemptionConfig().isEnabled() && isTurnToRun(getPreemptionStrategy()) && !isInventoryEmpty()) {
            getPreemptionStrategy().start(getFirstUnexpiredPrice());
        } else {
            getPreemptionStrategy().stopLoad();
        }
    }

    /**
     * Synchronized so the loop does not see the inventory change while it iterates.
     */
    private synchronized void logInventory() {
        if (AdLog.isEnabled()) {
            StringBuilder logString = new StringBuilder("Placement—> " + placementConfig.getPlacementName() + ", Ad in pool:{ ");
            for (AcbAd ad : inventory) {
                logString.append("[ad " + ad.getPlacement().getDebugInfo() + " ], ");
            }
            logString.append("} END");
            AdLog.logAd(logString.toString());
        }
    }

    // notify listener on main thread

    private void notifyListeners() {
        // Delivered on the main thread. The set is copied under its lock, so listeners can add or
        // remove themselves during the callback without disturbing the loop.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<InventoryListener> set = null;
                synchronized (listeners) {
                    set = new HashSet<InventoryListener>(listeners);
                }

                for (InventoryListener inventoryListener : set) {
                    inventoryListener.onInventoryChanged();
                }
            }
        });
    }


    // protocols

    public interface InventoryListener {
        /**
         * Called on the main thread after a strategy has loaded ads; ads added through addAdsAsync
         * and removals do not trigger it.
         */
        void onInventoryChanged();
    }

    // external

    public synchronized List<AcbAd> fetchAds(int maximum, boolean fetchOneByOne, String requestTag) {
        // Walks the inventory from the highest-ranked ad, collecting up to maximum unexpired ads
        // and noting expired ones met on the way; when loader de-duplication is on, an ad matching
        // one already picked is skipped. The walk stops as soon as maximum is reached, so expired
        // ads further down stay. Removal happens after the loop so the list is not changed while
        // it is iterated. Fetched ads are detached but not destroyed, while expired ones are
        // destroyed by removeAd. A maximum below 1 returns an empty list with no logging or
        // update.
        List<AcbAd> result = new ArrayList<>();
        List<AcbAd> expiredAds = new ArrayList<>();
        if (maximum < 1) {
            return result;
        }

        for (AcbAd ad : inventory) {
            if (!ad.isExpired()) {
                // de-duplicate
                if (getPlacementConfig().isLoaderDeDuplicate() && NetworkUtils.containsAd(result, ad)) {
                    if (AdLog.isDebugBuild()) {
                        AdLog.debug("Duplicate ad {" + ad.getAdId() + "}");
                    }
                    continue;
                }

                ad.setRequestTag(requestTag);
                result.add(ad);
            } else {
                expiredAds.add(ad);
            }

            if (result.size() == maximum) {
                break;
            }
        }

        for (AcbAd ad : result) {
            removeAd(ad);
        }

        for (AcbAd ad : expiredAds) {
            removeAd(ad);
        }

        //统计
        if (!fetchOneByOne) {
            // Example: maximum 3 with one ad returned logs 3 fetches, 1 success and 2 failures;
            // the failure reason tells whether the loader was still busy.
            Map<String, String> logMap = new HashMap<>();
            logMap.put("placement_name", getPlacementConfig().getPlacementName());
            AdEventUtils.logEventRepeatedly("ad_fetch", logMap, maximum);
            AdEventUtils.logEventRepeatedly("ad_fetch_success", logMap, result.size());

            Map<String, String> failMap = new HashMap<>();
            failMap.put("placement_name", getPlacementConfig().getPlacementName());
            if (getLoaderStrategy().getState() != AdStrategy.State.IDLE) {
                failMap.put("reason", "ad_fetch_failed_when_loading");
            } else {
                failMap.put("reason", "ad_fetch_failed_loading_finished");
            }
            AdEventUtils.logEventRepeatedly("ad_fetch_failed", failMap, maximum - result.size());
        }

        // The refill decision is posted, so the caller gets its ads without waiting for strategy
        // work.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateAllStrategies();
            }
        });
        return result;
    }

    /**
     * The cached availability is updated only after the check and only on a change, so repeated
     * notifications with the same state do nothing. Example: going from offline to online posts
     * one trigger check, which under APP or SESSION can set requestPending.
     */
    @Override
    public void onNetworkChanged() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean current = NetworkUtils.isNetworkAvailable();
                if (current != networkAvailable) {
                    checkTriggerAndLoad();  //网络状态发生改变，重新加载
                    networkAvailable = current;
                }
            }
        });
    }

    /**
     * Works only for INITIATIVE placements. If fewer than maximum ads are held, the gap becomes
     * the remaining count with no floor, so the loader fills it. Otherwise, once the config
     * reports preload done, the price of the maximum-th ad becomes the floor, and the higher-CPM
     * strategy is asked to improve on it if that floor is below the best configured price.
     * Example: prices [4,2,1], maximum 2 and best config price 5 give floor 2 and remaining 2;
     * with a best price of 2 the preload state resets instead.
     */
    public void preloadAds(final Context context, final int maximum) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getPlacementConfig().getPreloadConfig() != null && placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.INITIATIVE) {
                    //统计
                    Map<String, String> logMap = new HashMap<>();
                    logMap.put("placement_name", getPlacementConfig().getPlacementName());
                    AdEventUtils.logEventRepeatedly("ad_preload", logMap, maximum);

                    // Held so that the size and price read from the inventory still match it while
                    // the preload fields are set.
                    synchronized (PlacementController.this) {
                        if (maximum > inventory.size()) {
                            preloadRemaining = maximum - inventory.size();
                            preloadPriceFloor = -1;
                            requestLoad(context, null);
                        } else if (maximum > 0 && getPlacementConfig().isPreloadDone()) {
                            preloadPriceFloor = inventory.get(maximum - 1).getPrice();
                            if (preloadPriceFloor < getMaxConfigPrice(placementConfig)) {
                                preloadRemaining = maximum;
                                requestLoad(context, null);
                            } else {
                                preloadRemaining = 0;
                                preloadPriceFloor = -1;
                            }
                        }
                    }
                } else {
                    if (AdLog.isDebugBuild()) {
                        AdLog.debug("Controller Preload strategy is not initiative, can't call this function");
                    }
                }
            }
        });
    }

    /**
     * A task is queued until ads arrive or loading fails; a null task instead marks automatic
     * filling as wanted, but only if the network is usable. Either way the strategies are
     * re-evaluated on the work thread.
     */
    public void requestLoad(final Context context, final AdLoadTask task) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    //mark fetch task
                    AdLog.debugWithTag("AcdAd-Test", task.placementName + ": initiative request");
                    //Fetch Task
                    pendingRequests.add(task);
                } else {
                    if (isNetworkUsable()) {
                        requestPending = true;
                    } else {
                        requestPending = false;
                    }
                }

                updateAllStrategies();
            }
        });
    }

    /**
     * Inserts ads that come from outside the strategies, on the work thread, with the same
     * ordering and de-duplication rules.
     */
    public void addAdsAsync(final List<AcbAd> ads) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                addToInventory(placementConfig.isDeDuplicate(), inventory, ads);
                updateAllStrategies();
            }
        });
    }

    //广告数据获取回调
    @Override
    public void onLoaded(AdStrategy strategy, List<AcbAd> ads) {
        AdLog.debugWithTag(getClass().getName(), (strategy == getLoaderStrategy() ? "LoadStrategy" : "PreemptionStrategy") + " loaded " + (ads == null ? 0 : ads.size()) + " ads");
        // Sorted lowest-ranked first; installed-package filtering is applied before insertion, and
        // de-duplication during it.
        Collections.sort(ads, new AdPriorityComparator());
        if (placementConfig.isPackageFilter()) {
            filterInstalledAds(ads);
        }
        addToInventory(placementConfig.isDeDuplicate(), inventory, ads);
        boolean needRemove;
        Iterator<AdLoadTask> itPendings = pendingRequests.iterator();
        // Keeps the queue size from before this pass for the failure logging in onFailed.
        pendingLoaderCount = pendingRequests.size();
        // Each waiting task is offered the new inventory in queue order through loadMore, and a
        // task whose loadMore returns 0 is dropped. The loop stops once the inventory is empty,
        // leaving later tasks queued for the next load.
        while (itPendings.hasNext() && getInventorySize() != 0) {
            needRemove = false;
            AdLoadTask task = itPendings.next();

            if (task.loadMore() == 0) {
                needRemove = true;
            }
            if (needRemove) {
                itPendings.remove();
            }
        }
        // Listeners are told after insertion and task handling, then the strategies are
        // re-evaluated against the new size.
        notifyListeners();
        updateAllStrategies();
    }

    //Fail Callback
    @Override
    public void onFailed(AdStrategy strategy, ErrorInfo error) {
        // For a loader failure, each waiting task is told of it, falling back to
        // AcbAdErrors.create(20) when error is null, and the queue is emptied.
        lastLoadError = error;
        if (strategy == getLoaderStrategy()) {
            boolean needRemove;
            Iterator<AdLoadTask> itPendings = pendingRequests.iterator();
            if (error != null) {
                // Extra event logging for the placement named NewBannerTest2 when the error code
                // is 22; it reports the task count from before the last load, or else the current
                // queue size.
                if (pendingLoaderCount > 1 && error.getCode() == 22 && getPlacementConfig().getPlacementName().equals("NewBannerTest2")) {
                    FirebaseEventLogger.logFirebaseEvent("AcbAdEvent_Adapter_Special", "onAdLoadFinished", "loadedLoaderSize size = " + pendingLoaderCount);
                } else if (pendingRequests.size() > 0 && error.getCode() == 22 && getPlacementConfig().getPlacementName().equals("NewBannerTest2")) {
                    FirebaseEventLogger.logFirebaseEvent("AcbAdEvent_Adapter_Special", "onAdLoadFinished", "loader size = " + pendingRequests.size());
                }
            }
            while (itPendings.hasNext()) {
                needRemove = false;
                AdLoadTask task = itPendings.next();
                task.notifyFailure(error != null ? error : AcbAdErrors.create(20));
                needRemove = true;
                if (needRemove) {
                    itPendings.remove();
                    pendingLoaderCount = 0;
                }
            }
        }

        // Under INITIATIVE, a loader or higher-CPM failure ends the preload attempt: remaining
        // count and floor are cleared, and the strategies are re-evaluated.
        if ((strategy == getLoaderStrategy() || strategy == getHigherCpmStrategy())
                && (placementConfig.getPreloadConfig() != null
                && placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.INITIATIVE)) {
            resetPreloadState();
        }
    }

    //绑定新的配置
    public void updateConfig(final PlacementConfig config) {
        // A null config is ignored. On the work thread the new config replaces the old one, a
        // preload that is not INITIATIVE resets the preload state, the triggers are re-checked for
        // the new strategy, and then each strategy receives the new pool and strategy settings.
        if (config != null) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    placementConfig = config;
                    AdLog.debug("AcbAdPlacementController  updateConfig  isPreload  " + (config != null && config.getPreloadConfig() != null));
                    if (config.getPreloadConfig() != null && config.getPreloadConfig().getStrategy() != PreloadConfig.Strategy.INITIATIVE) {
                        resetPreloadState();
                    }
                    checkTriggerAndLoad();
                    getLoaderStrategy().updateStrategy(config.getPoolConfig(), config.getLoadStrategyConfig());
                    getLoaderStrategy().setPlacement(config);
                    getHigherCpmStrategy().updateStrategy(config.getPoolConfig(), config.getLoadStrategyConfig());
                    getHigherCpmStrategy().setPlacement(config);
                    getPreemptionStrategy().updateStrategy(config.getPoolConfig(), config.getPreemptionConfig());
                    getPreemptionStrategy().setPlacement(config);
                }
            });
        }
    }

    //取消加载请求
    void cancelRequest(final AdLoadTask task) {
        // A task not in the queue leaves it unchanged but still triggers a strategy update; a null
        // task does nothing.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    AdLog.debugWithTag("AcdAd-Test", task.placementName + ": cancelled");
                    pendingRequests.remove(task);
                    updateAllStrategies();
                }
            }
        });
    }

    //添加监听
    public void addListener(InventoryListener listener) {
        // Guarded by the set's own lock, matching the copy taken in notifyListeners.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Only APP preload reacts to the foreground; the strategy check keeps a controller registered
     * under APP from acting after updateConfig has switched it to another strategy.
     */
    @Override
    public void onForeground() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (placementConfig.getPreloadConfig() != null && placementConfig.getPreloadConfig().getStrategy() == PreloadConfig.Strategy.APP) {
                    checkTriggerAndLoad();
                }
            }
        });
    }

    public void removeListener(InventoryListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public PlacementConfig getPlacementConfig() {
        return placementConfig;
    }

    /**
     * Whether the config has preload decides whether lifecycle triggers are registered and whether
     * the network is treated as usable.
     */
    boolean isPlacementEnabled() {
        return getPlacementConfig().hasPreload();
    }

    /**
     * Price of the head ad, which may have expired, or 0 when the inventory is empty.
     */
    public synchronized float getFirstAdPrice() {
        return inventory.isEmpty() ? 0f : inventory.getFirst().getPrice();
    }

    //获取工作线程Handler
    protected static synchronized Handler getHandler() {
        // One HandlerThread at background priority is created lazily and shared by every
        // controller, so posted work from all placements runs one task at a time in the order it
        // was posted.
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("com.acb.loadcontroller.AcbAdPlacementController", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }

    public synchronized int getInventorySize() {
        return inventory.size();
    }

    /**
     * Raw comparator that delegates to compareAds, so Collections.sort puts the lowest-ranked ad
     * first.
     */
    private class AdPriorityComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            AcbAd ad1 = (AcbAd) o1;
            AcbAd ad2 = (AcbAd) o2;
            return compareAds(ad1, ad2);
        }
    }
}

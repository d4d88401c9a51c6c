/*
 * Forwards selected ad events to TridentLogger on the work handler thread. The singleton's
 * constructor posts a setup task that creates the logger and decides once whether ad requests may
 * be logged, by comparing a sampling value with the configured rate. The same task initializes the
 * logger and registers the advertising id. logEvent posts each event to that handler, where
 * logToTrident builds the ad id, vendor and version metadata. It then calls the logger for shows,
 * clicks and, when sampling allows, adapter requests. Failures in setup or logging are caught and
 * logged instead of thrown.
 */
package net.vallara.ads.base.analytics;

import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.base.VendorMapper;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.ThreadHandlers;
import net.vallara.trident.TridentLogger;

public class TridentLogEventManager {
    /**
     * Written once by the setup task and read by logToTrident on the same handler thread; it stays
     * false if setup fails before setting it.
     */
    private boolean samplingAllowed;
    TridentLogger tridentLogger;

    private TridentLogEventManager() {
        ThreadHandlers.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    tridentLogger = new TridentLogger(AppContext.getContext());

                    float random = AcbAdsProvider.getSamplingValue();
                    float configSampling = AdsConfig.getFloat(0.1f, new String[]{"app", "trident", "requestSamplingRate"});

                    AdLog.infoWithTag("tridentsampling", "sampling   " + random + "  configSampling  " + configSampling);
                    // Rates outside 0 to 1 are replaced by the 0.1 default. With rate 0.1, a
                    // sampling value of 0.05 allows request logging and 0.3 does not.
                    if (configSampling < 0 || configSampling > 1) {
                        configSampling = 0.1f;
                    }

                    samplingAllowed = random < configSampling;
                    TridentLogger.init(AppContext.getApplication());
                    fetchAdvertisingId();
                } catch (Throwable e) {
                    AdLog.errorWithTag("AcbTridentLogEventManager", "no trident");
                }

            }
        });
    }

    /**
     * Joins id0 with any nonempty id1 and id2 using "_", so ids "a" and "b" with no third give
     * "a_b".
     */
    private static String buildAdId(Map<String, String> eventData) {
        String id0 = eventData.get("id0");
        String id1 = eventData.get("id1");
        String id2 = eventData.get("id2");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(id0);
        if (!TextUtils.isEmpty(id1)) {
            stringBuilder.append("_");
            stringBuilder.append(id1);
        }
        if (!TextUtils.isEmpty(id2)) {
            stringBuilder.append("_");
            stringBuilder.append(id2);
        }
        return stringBuilder.toString();
    }

    public static TridentLogEventManager getInstance() {
        return TridentLogEventManager.SingletonHolder.INSTANCE;
    }

    /**
     * Runs on the work handler because AdvertisingIdClient.getAdvertisingIdInfo blocks and must
     * not be called on the main thread; any failure is only logged at debug level.
     */
    private void fetchAdvertisingId() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext());
            if (null != adInfo) {
                String advertisingId = adInfo.getId();
                if (!TextUtils.isEmpty(advertisingId))
                    TridentLogger.setAdvertisingId(advertisingId);
            }
        } catch (Throwable throwable) {
            AdLog.debug(throwable.toString());
        }
    }

    private void logToTrident(String eventName, Map<String, String> eventData, JsonObject meta) {
        String placementType = eventData.get("adtype");
        String vendor = eventData.get("vendor");
        Pair<String, String> vendorPair = VendorMapper.parseVendor(vendor); //adjust vendor to platform_adapter
        String platformVendor = vendorPair.first + "_" + vendorPair.second;
        String placement = eventData.get("placement_name");
        String adid = buildAdId(eventData);
        // The properties below are added to the caller's meta object when one is given, or to a
        // fresh one otherwise.
        if (meta == null) {
            meta = new JsonObject();
        }

        meta.addProperty("acbadsversion", AdsConfig.getModuleName());
        // adapterversion is the platform_adapter pair followed by the AdsConfig string found under
        // the lowercased vendor name.
        meta.addProperty("adapterversion", platformVendor + "_" + AdsConfig.getString(vendor.toLowerCase(Locale.ENGLISH)));

        try {

            // Only shows, clicks and the three adapter request outcomes are sent; any other event
            // name is ignored.
            switch (eventName) {
                case "ad_show_success":
                    if (AdLog.isDebugBuild()) {
                        AdLog.debugWithTag("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType====>" + placementType + "; vendor====>" + platformVendor + "; placement====>" + placement + "; adid====>" + adid + "; meta====>" + meta);
                    }
                    tridentLogger.logAdShow(placementType, platformVendor, placement, adid, meta);
                    break;
                case "ad_click":
                    if (AdLog.isDebugBuild()) {
                        AdLog.debugWithTag("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType====>" + placementType + "; vendor====>" + platformVendor + "; placement====>" + placement + "; adid====>" + adid + "; meta====>" + meta);
                    }
                    tridentLogger.logAdClick(placementType, platformVendor, placement, adid, meta);
                    break;
                case "adapter_request":
                case "adapter_success":
                case "adapter_failed":
                    // Adapter request events go out only when sampling was allowed at setup, while
                    // shows and clicks are always sent.
                    if (samplingAllowed) {
                        if (AdLog.isDebugBuild()) {
                            AdLog.debugWithTag("AcbTridentLogEventManager", "eventName ====>" + eventName + "; placementType====>" + placementType + "; vendor====>" + platformVendor + "; placement====>" + placement + "; adid====>" + adid + "; meta====>" + meta);
                        }

                        tridentLogger.logAdRequest(placementType, platformVendor, placement, adid, meta);
                    }
                    break;
            }

        } catch (Throwable e) {
            // If setup failed, tridentLogger is still null, so the logger calls fail inside the
            // try and end here as "no trident".
            AdLog.errorWithTag("AcbTridentLogEventManager", "no trident");
        }

    }

    public void logEvent(final String eventName, final Map<String, String> eventData, final JsonObject meta) {
        // Posting to the work handler keeps logging off the caller's thread and queues each event
        // behind the constructor's setup task, which was posted first.
        ThreadHandlers.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                logToTrident(eventName, eventData, meta);
            }
        });

    }

    public void setTridentEnabled(boolean enabled) {
        // Catching Throwable also covers errors, so a failing TridentLogger does not reach the
        // caller.
        try {
            TridentLogger.setEnabled(enabled);
        } catch (Throwable e) {
            AdLog.errorWithTag("AcbTridentLogEventManager", "no trident");

        }
    }

    /**
     * The holder's initialization, and with it the constructor and its setup post, happens once,
     * on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final TridentLogEventManager INSTANCE = new TridentLogEventManager();
    }

}

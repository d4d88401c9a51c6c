/*
 * Lazily created singleton for the ads library. init runs its body once per process: it is
 * synchronized and returns early after the first call, and sets up the ad context, the ads config
 * from the libAds section, Firebase Analytics, sampling, the logger and the interstitial, native
 * and reward managers in that order. Consent is kept as two ints set through setConsentLevel. All
 * consent queries share one rule: granted unless GDPR applies and consent is not 1.
 */
package net.vallara;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.commons.config.ConfigManager;

import net.vallara.ads.base.analytics.FlurrySampling;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.AppContext;
import net.vallara.ads.common.concurrent.MapValues;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.nativead.NativeAdManager;
import net.vallara.ads.reward.RewardAdManager;
import net.vallara.goldeneye.config.ConfigSource;
import net.vallara.trident.TridentLogger;

/**
 * 广告库入口:初始化(可重复调用)和用户授权状态
 */
public class AcbAdsManager {

    /**
     * 广告配置在应用配置中的位置
     */
    public static final String CONFIG_SECTION = "libAds";

    /**
     * GDPR 状态:适用
     */
    private static final int GDPR_APPLIES = 4;

    /**
     * 用户授权:同意
     */
    private static final int CONSENT_GRANTED = 1;

    /**
     * Assigned during init; null before it.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    private static AcbAdsManager instance;

    public long lastCableReportTime;

    private boolean initialized;
    /**
     * The default 6 means GDPR status unknown, so consent reads as granted until setConsentLevel
     * is called.
     */
    private int gdprState = 6;
    private int consentState = CONSENT_GRANTED;
    private String maxAdContentRating = "unknow";
    private String firebaseAnalyticsLevel = "info";

    private AcbAdsManager() {
    }

    public static synchronized AcbAdsManager getInstance() {
        if (instance == null) {
            instance = new AcbAdsManager();
        }
        return instance;
    }

    public synchronized void init(Application application) {
        if (initialized) {
            return;
        }
        // Set before any step runs, so later calls return at once.
        initialized = true;
        AdLog.infoWithTag("AcbAdsInit", "AcbAdsManager  init ");
        AppContext.init(application);
        // Reads the libAds section of the config AppFramework loaded, so the app config must
        // already be loaded here.
        AdsConfig.setConfig(new ConfigSource(MapValues.getMap(ConfigManager.getConfigMap(), CONFIG_SECTION)));
        firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        FlurrySampling.initDeviceSampling();
        TridentLogger.init(application);
        InterstitialAdManager.getInstance().init(application);
        NativeAdManager.getInstance().init(application);
        RewardAdManager.getInstance().init(application);
        AdLog.infoWithTag("AcbAdsInit", "AcbAdsManager  init  end");
    }

    /**
     * @param gdprState    4 = GDPR 适用, 5 = 不适用, 6 = 未知
     * @param consentState 1 = 同意, 其它 = 未同意
     */
    public void setConsentLevel(int gdprState, int consentState) {
        this.gdprState = gdprState;
        this.consentState = consentState;
    }

    public int getConsentState() {
        return consentState;
    }

    public boolean isConsentGranted() {
        // Examples: (4,1) gives true, (4,0) false, (5,0) true and (6,0) true.
        return gdprState != GDPR_APPLIES || consentState == CONSENT_GRANTED;
    }

    /**
     * Same rule as isConsentGranted.
     */
    public boolean isGdprConsentGranted() {
        return isConsentGranted();
    }

    /**
     * Personalized ads follow the same rule as isConsentGranted.
     */
    public boolean isPersonalizedAdsAllowed() {
        return isConsentGranted();
    }

    /**
     * "unknow" 表示未设置
     */
    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public String getFirebaseAnalyticsLevel() {
        return firebaseAnalyticsLevel;
    }
}

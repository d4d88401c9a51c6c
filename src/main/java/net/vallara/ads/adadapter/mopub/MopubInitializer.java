/*
 * Starts the MoPub SDK on the main thread and keeps its GDPR consent in step with the app's
 * consent state. initialize returns at once when the SDK is already up or the OS is below API 16.
 * Otherwise it posts to mainHandler, builds an SdkConfiguration from the ad unit id and calls
 * MoPub.initializeSdk. The caller's callback is posted to a Handler on the calling thread as soon
 * as that call returns, not when onInitializationFinished fires, so isInitialized may still be
 * false inside it. The finish listener sets the flags, syncs consent, posts a session event and
 * records a GDPR state.
 */
package net.vallara.ads.adadapter.mopub;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentData;
import com.mopub.common.privacy.PersonalInfoManager;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.GdprStateManager;
import net.vallara.ads.common.broadcast.SessionEvents;
import net.vallara.ads.common.concurrent.AdLog;

public class MopubInitializer {
    /**
     * Set only by the finish listener. initialize and isInitialized read it.
     */
    private static boolean sdkInitialized = false;
    /**
     * True between the initializeSdk call and the finish listener, so a second queued request only
     * logs instead of starting again.
     */
    private static boolean initializing = false;
    /**
     * Bound to the main Looper. Both the init work and the consent sync run through it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void initialize(final String adUnitId, final Application application, final Runnable runnable) {
        if (sdkInitialized) {
            if (runnable != null) {
                runnable.run();
            }
        } else if (!isSdkVersionSupported(application)) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            // Bound to the calling thread's Looper, so the caller needs one.
            final Handler callbackHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sdkInitialized) {
                        if (runnable != null) {
                            callbackHandler.post(runnable);
                        }
                    } else {
                        if (!initializing) {
                            if (!TextUtils.isEmpty(adUnitId)) {
                                AdLog.debugWithTag("MopubCommonUtils", "MobileAds initialize");
                                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
                                initializing = true;
                                long start = System.currentTimeMillis();
                                MoPub.initializeSdk(application.getApplicationContext(), sdkConfiguration, new SdkInitializationListener() {
                                    @Override
                                    public void onInitializationFinished() {
                                        // The consent sync is posted to mainHandler and checks
                                        // MoPub.isSdkInitialized when it runs.
                                        MopubInitializer.syncConsent(AcbAdsManager.getInstance().isConsentGranted());
                                        sdkInitialized = true;
                                        initializing = false;
                                        SessionEvents.post("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH");
                                        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

                                        int gdprState;

                                        // gdprApplies returns a Boolean. True maps to 4, false
                                        // maps to 5, and null (unknown) or a missing manager maps
                                        // to 6.
                                        if (personalInfoManager != null && personalInfoManager.gdprApplies() != null) {
                                            if (personalInfoManager.gdprApplies()) {
                                                gdprState = 4;
                                            } else {
                                                gdprState = 5;
                                            }
                                        } else {
                                            gdprState = 6;
                                        }
                                        GdprStateManager.getInstance().setGdprState(gdprState);
                                    }
                                });
                                long end = System.currentTimeMillis();
                                AdLog.debugWithTag("MopubCommonUtils", "initialize use time:" + (end - start));
                            } else {
                                // An empty id leaves both flags false, so the next call tries
                                // again. The callback is still posted below.
                                AdLog.debugWithTag("MopubCommonUtils", "adUnitId is empty");
                            }
                        } else {
                            AdLog.debugWithTag("MopubCommonUtils", "sdkIsInit Now");
                        }

                        // Reached on every path inside the post, including while initialization is
                        // in progress and after an empty id.
                        if (runnable != null) {
                            callbackHandler.post(runnable);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts to the main thread. When the SDK is up and GDPR applies, it grants consent if
     * AcbAdsManager reports consent state 1 and revokes it for any other state, then logs the
     * consent details. A call made before initialization only logs.
     */
    public static void syncConsent(final boolean consent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (MoPub.isSdkInitialized()) {
                    PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                    if (manager != null) {
                        // The null check comes first because gdprApplies returns a Boolean that
                        // may be null, and unboxing null would throw.
                        if (manager.gdprApplies() != null && manager.gdprApplies()) {
                            if (AcbAdsManager.getInstance().getConsentState() == 1) {
                                manager.grantConsent();
                            } else {
                                manager.revokeConsent();
                            }
                        }

                        // This logging runs whether or not GDPR applies.
                        ConsentData consentData = manager.getConsentData();
                        AdLog.debugWithTag("MopubCommonUtils", "Mopub is collect " + MoPub.canCollectPersonalInformation());
                        AdLog.debugWithTag("MopubCommonUtils", consentData.getCurrentPrivacyPolicyLink());
                        AdLog.debugWithTag("MopubCommonUtils", consentData.getCurrentVendorListLink());
                    } else {
                        AdLog.debugWithTag("MopubCommonUtils", "PersonalInfoManager is empty");
                    }
                } else {
                    AdLog.debugWithTag("MopubCommonUtils", "Mopub is not initialized!!!");
                }
            }
        });

    }

    public static boolean isInitialized() {
        return sdkInitialized;
    }

    /**
     * Requires API 16 (Jelly Bean) or newer. Otherwise it logs an error and returns false.
     */
    private static boolean isSdkVersionSupported(Context context) {
        boolean success = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AdLog.error("Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            success = false;
        }
        return success;
    }


}

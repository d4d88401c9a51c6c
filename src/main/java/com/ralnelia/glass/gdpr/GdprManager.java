/*
 * Sets up the ads manager and the crash and Answers SDK around GDPR consent. init lowers the ads
 * consent level for GDPR users who have not accepted. It grants consent when no choice is recorded
 * and confirmation is pending, then starts the SDK if consent is granted and watches later
 * changes. isInitialized tells AnalyticsLogger whether the SDK is running.
 */
package com.ralnelia.glass.gdpr;

import android.app.Application;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.GdprConsent;

import net.vallara.AcbAdsManager;

public class GdprManager {
    private static GdprManager INSTANCE = new GdprManager();
    /**
     * Set once by initSdk and never cleared.
     */
    private boolean initialized;

    public static GdprManager getInstance() {
        return INSTANCE;
    }

    private void observeConsent() {
        if (GdprHelper.isConsentGranted()) {
            initSdk();
        }

        GdprConsent.addListener(new GdprConsent.ConsentListener() {
            @Override
            public void onConsentChanged(GdprConsent.ConsentState previous, GdprConsent.ConsentState current) {
                if (GdprHelper.isConsentGranted()) {
                    initSdk();
                }

                // Only a change away from ACCEPTED ends the process, and only outside debugging; a
                // change that leaves consent granted starts the SDK instead.
                if (!AppFramework.isDebugging() && previous == GdprConsent.ConsentState.ACCEPTED
                        && current != previous) {
                    System.exit(0);
                }
            }
        });
    }

    private void initSdk() {
        // The flag makes repeated grants start the SDK only once.
        if (!initialized) {
            io.fabric.sdk.android.Fabric.with(AppFramework.getContext(), new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.answers.Answers());
            initialized = true;
        }
    }

    public void init(Application application) {
        if (GdprConsent.isGdprUser() && GdprConsent.getConsentState() != GdprConsent.ConsentState.ACCEPTED) {
            AcbAdsManager.getInstance().setConsentLevel(4, 2);
        }

        AcbAdsManager.getInstance().init(application);

        // With no recorded choice and confirmation pending, consent is granted before
        // observeConsent makes its first check.
        if (!GdprHelper.hasConsentChoice() && GdprConsent.getConsentState() == GdprConsent.ConsentState.TO_BE_CONFIRMED) {
            GdprHelper.setConsentGranted(true);
        }

        observeConsent();
    }

    public boolean isInitialized() {
        return initialized;
    }
}

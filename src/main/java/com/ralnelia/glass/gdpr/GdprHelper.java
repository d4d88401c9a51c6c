package com.ralnelia.glass.gdpr;

import android.app.Activity;

import com.tormerio.app.framework.GdprConsent;
import com.tormerio.commons.settings.PreferenceManager;

/**
 * The app's view of the GDPR consent kept by GdprConsent: granted or not, and whether a choice was made.
 */
public class GdprHelper {

    private static final String PREF_KEY_CONSENT_CHOICE = "pref_gdpr_consent_choice_made";

    /**
     * The consent is settled when the app starts (GdprManager.init), so an activity has nothing left to ask.
     */
    public static void register(Activity activity) {
    }

    public static boolean isDataUsageVisible() {
        return GdprConsent.isGdprUser();
    }

    public static boolean isConsentGranted() {
        return GdprConsent.getConsentState() == GdprConsent.ConsentState.ACCEPTED;
    }

    public static boolean hasConsentChoice() {
        return PreferenceManager.getInstance().readBoolean(PREF_KEY_CONSENT_CHOICE, false);
    }

    public static void setConsentGranted(boolean granted) {
        PreferenceManager.getInstance().commitBoolean(PREF_KEY_CONSENT_CHOICE, true);
        GdprConsent.setConsentState(granted ? GdprConsent.ConsentState.ACCEPTED : GdprConsent.ConsentState.DECLINED);
    }
}

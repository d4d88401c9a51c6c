/*
 * Keeps GDPR consent as the enum constant's name in preferences, with TO_BE_CONFIRMED as the
 * default. setConsentState writes the new state and then notifies the registered listeners, but
 * only when the state actually changed. isGdprUser tests the device's country code against a fixed
 * list of countries.
 */
package com.tormerio.app.framework;

import com.tormerio.commons.locale.CountryCodeManager;
import com.tormerio.commons.settings.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's GDPR consent, kept in the framework's preferences; listeners hear each change.
 */
public class GdprConsent {

    private static final String PREF_KEY_CONSENT_STATE = "hs.app.gdpr.consent_state";
    /**
     * Matched with List.contains, i.e. exact equals on the code from CountryCodeManager, so case
     * matters.
     */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "GB", "IS", "LI", "NO");

    private static final List<ConsentListener> listeners = new ArrayList<>();

    public enum ConsentState {
        ACCEPTED,
        DECLINED,
        TO_BE_CONFIRMED
    }

    public interface ConsentListener {
        void onConsentChanged(ConsentState previous, ConsentState current);
    }

    public static ConsentState getConsentState() {
        // A stored string that names no constant makes valueOf throw IllegalArgumentException.
        return ConsentState.valueOf(PreferenceManager.getInstance().readString(PREF_KEY_CONSENT_STATE,
                ConsentState.TO_BE_CONFIRMED.name()));
    }

    public static void setConsentState(ConsentState state) {
        ConsentState previous = getConsentState();
        // The state is written even when unchanged; listeners are notified only when it changed.
        PreferenceManager.getInstance().commitString(PREF_KEY_CONSENT_STATE, state.name());
        if (previous != state) {
            // Iterates over a copy so that a listener can register another listener during the
            // callback without a ConcurrentModificationException.
            for (ConsentListener listener : new ArrayList<>(listeners)) {
                listener.onConsentChanged(previous, state);
            }
        }
    }

    public static boolean isGdprUser() {
        return GDPR_COUNTRIES.contains(CountryCodeManager.getInstance().getCountryCode());
    }

    public static void addListener(ConsentListener listener) {
        listeners.add(listener);
    }
}

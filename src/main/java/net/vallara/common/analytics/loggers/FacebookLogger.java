/*
 * Wraps the Facebook app-events SDK so that analytics calls do nothing when the SDK classes are
 * missing or the device's API level is too low. The constructor checks availability once. start
 * initializes the SDK, activates the app and creates the event logger, and stop drops that logger.
 * Each logging method requires both availability and a non-null logger, so calls made before start
 * or after stop are silently ignored.
 */
package net.vallara.common.analytics.loggers;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

import net.vallara.common.utils.AppLogger;

public class FacebookLogger {
    private boolean started = false;
    private boolean sdkAvailable = false;
    private AppEventsLogger eventLogger;
    private Context context;

    public FacebookLogger() {
        // The API-level test comes first, so on older devices isSdkAvailable is never called.
        sdkAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && isSdkAvailable();
    }

    private void logDebugEvent(Object... args) {
        AppLogger.debug("=======================================");
        // The separator line is written in every case, but the arguments are only formatted when
        // logging is enabled.
        if (!AppLogger.isEnabled()) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (Object p : args) {
            // Each argument gets a trailing separator, so ("x", 2.0) yields "x, 2.0, ".
            sb.append(p + ", ");
        }
        AppLogger.debug("log Facebook Event: [" + sb.toString() + "]");
    }

    private boolean isSdkAvailable() {
        boolean result = false;
        try {
            // Referencing the class literal forces the class to load; if the SDK is not on the
            // classpath, the NoClassDefFoundError is caught and result stays false.
            FacebookSdk.class.getName();
            result = true;
        } catch (NoClassDefFoundError e) {
        }
        return result;
    }

    public void stop() {
        if (sdkAvailable && started) {
            eventLogger = null;
            started = false;
        }
    }

    public void start(Context context) {
        // A second start while already started does nothing and keeps the first context; stop does
        // not clear context.
        if (sdkAvailable && !started) {
            this.context = context;
            started = true;
            FacebookSdk.sdkInitialize(this.context);
            AppEventsLogger.activateApp(this.context);
            eventLogger = AppEventsLogger.newLogger(this.context);
        }
    }

    public void logRegistration(Bundle bundle) {
        if (sdkAvailable && eventLogger != null) {
            eventLogger.logEvent("fb_mobile_complete_registration", bundle);
            logDebugEvent("fb_mobile_complete_registration", bundle);
        }
    }

    public void logSpentCredits(Bundle bundle, double credits) {
        if (sdkAvailable && eventLogger != null) {
            eventLogger.logEvent("fb_mobile_spent_credits", credits, bundle);
            logDebugEvent("fb_mobile_spent_credits", credits, bundle);
        }
    }

    public void logEvent(String eventName) {
        if (sdkAvailable && eventLogger != null) {
            eventLogger.logEvent(eventName);
            logDebugEvent(eventName);
        }
    }

    public void logEvent(String eventName, double valueToSum) {
        if (sdkAvailable && eventLogger != null) {
            eventLogger.logEvent(eventName, valueToSum);
            logDebugEvent(eventName, valueToSum);
        }
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        if (sdkAvailable && eventLogger != null) {
            eventLogger.logEvent(eventName, valueToSum, parameters);
            logDebugEvent(eventName, valueToSum, parameters);
        }
    }

    public void logEvent(String eventName, Bundle parameters) {
        if (sdkAvailable && eventLogger != null) {
            eventLogger.logEvent(eventName, parameters);
        }
    }

    public void logPurchase(String jsonString, BigDecimal purchaseAmount) {
        if (sdkAvailable && eventLogger != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_content_id", jsonString);
            // The amount is always reported in US dollars, and the JSON string is sent as the
            // content id.
            eventLogger.logPurchase(purchaseAmount, Currency.getInstance("USD"), parameters);
            logDebugEvent(purchaseAmount, Currency.getInstance("USD"), parameters);
        }
    }
}

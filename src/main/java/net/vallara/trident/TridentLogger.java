/*
 * Forwards analytics calls from the app to a content provider through
 * ProviderCaller.callWithRetry. Each public setter packs its argument into a Bundle under a fixed
 * extra key and sends a named method to the provider's call URI. init hooks activity start and
 * stop events to the lifecycle URI. Every call reads the static context, which init or the
 * constructor must set first. The instance methods log ad request, click and show events through
 * one shared private builder.
 */
package net.vallara.trident;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.ads.common.concurrent.ProviderCaller;
import net.vallara.common.utils.AppLogger;
import net.vallara.trident.inner.InitChecker;
import net.vallara.trident.inner.TridentProvider;

public class TridentLogger {

    /**
     * Shared by all static and instance methods. It is written by both the constructor and init,
     * and read each time a provider URI is built or a call is made.
     */
    private static Context context;

    public TridentLogger(Context context) {
        this.context = context;
    }

    /**
     * A null application is ignored. The context is stored before the InitChecker guard, so a
     * repeated call still refreshes it but does not register a second set of lifecycle callbacks.
     */
    public static void init(Application application) {
        if (application == null) {
            return;
        }
        context = application;

        if (!InitChecker.tryInit(application)) {
            AppLogger.debug(" already initialize");
            return;
        }

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only start and stop are forwarded to the provider; the other lifecycle callbacks
                // do nothing.
                ProviderCaller.callWithRetry(context, TridentProvider.getLifecycleUri(context), "CALL_ON_ACTIVITY_START", null, null);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                ProviderCaller.callWithRetry(context, TridentProvider.getLifecycleUri(context), "CALL_ON_ACTIVITY_STOP", null, null);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * The id goes into the Bundle as given, null included, and the call is made either way.
     */
    public static void setCustomerUserId(String customerUserId) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_CUSTOMER_USERID_VALUE", customerUserId);

        ProviderCaller.callWithRetry(context,
                TridentProvider.getCallUri(context),
                "CALL_SET_CUSTOMER_USERID",
                null,
                extras);
    }

    /**
     * Drops the event when any of adType, adVendor, placementName or placementId is null or empty.
     * Otherwise those four are sent together as one JSON string under EXTRA_KEY_EXTRA_JSON, and
     * the name is sent under EXTRA_KEY_EVENT_NAME.
     */
    private void logAppEvent
            (final String eventName, Double eventValue, String adType, String adVendor, String placementName, String placementId, JsonObject metaObj) {
        JsonObject appEventJson = new JsonObject();
        if (TextUtils.isEmpty(adType) || TextUtils.isEmpty(adVendor) || TextUtils.isEmpty(placementName) || TextUtils.isEmpty(placementId)) {
            return;
        }

        appEventJson.addProperty("ad_type", adType);
        appEventJson.addProperty("ad_vendor", adVendor);
        appEventJson.addProperty("ad_placement_name", placementName);
        appEventJson.addProperty("ad_unit_id", placementId);


        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_KEY_EVENT_NAME", eventName);
        // A null value means no value, so the key is left out instead of being sent as zero.
        if (eventValue != null) {
            bundle.putDouble("EXTRA_KEY_EVENT_VALUE", eventValue);
        }
        // Meta JSON is sent only when it has at least one property; an empty object is treated
        // like null.
        if (metaObj != null && metaObj.size() != 0) {
            bundle.putString("EXTRA_KEY_META_JSON", metaObj.toString());
        }
        if (appEventJson.size() != 0) {
            bundle.putString("EXTRA_KEY_EXTRA_JSON", appEventJson.toString());
        }

        ProviderCaller.callWithRetry(context, TridentProvider.getCallUri(context), "CALL_LOG_APP_EVENT", null, bundle);
    }

    /**
     * Sends the flag as a boolean extra; the provider receives it through the same retrying call
     * path as the other setters.
     */
    public static void setGdprState(boolean state) {
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_KEY_GDPR_STATE_VALUE", state);

        ProviderCaller.callWithRetry(context, TridentProvider.getCallUri(context), "CALL_SET_GDPR", null, extras);
    }

    public static void setAdvertisingId(String advertisingId) {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_ADVERTISING_ID_VALUE", advertisingId);

        ProviderCaller.callWithRetry(context, TridentProvider.getCallUri(context), "CALL_SET_ADVERTISING_ID", null, extras);
    }

    public static void setEnabled(boolean enabled) {
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_KEY_ENABLED_VALUE", enabled);

        ProviderCaller.callWithRetry(context, TridentProvider.getCallUri(context), "CALL_SET_ENABLED", null, extras);
    }

    /**
     * Request, click and show differ only in the event name; none of them sends an event value.
     */
    public void logAdRequest(String adType, String adVendor, String placementName, String placementId, JsonObject metaObj) {
        logAppEvent("ad_request", null, adType, adVendor, placementName, placementId, metaObj);
    }

    public void logAdClick(String adType, String adVendor, String placementName, String placementId, JsonObject metaObj) {
        logAppEvent("ad_click", null, adType, adVendor, placementName,placementId, metaObj);
    }

    public void logAdShow(String adType, String adVendor, String placementName, String placementId, JsonObject metaObj) {
        logAppEvent("ad_show", null, adType, adVendor, placementName,placementId, metaObj);
    }
}

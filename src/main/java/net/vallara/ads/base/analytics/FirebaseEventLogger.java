/*
 * Translates internal ad event names into Firebase Analytics events, each with a fixed event name
 * and a single string parameter. logAdEvent picks the event and key for a name and builds the
 * value in one of two ways: buildLogValue makes a compact "$&"-joined summary with a hashed ad id,
 * and joinParams joins chosen keys. logFirebaseEvent checks the name, key and value with
 * isValidFirebaseEvent. It then uses the configured analytics level to decide whether to send,
 * only log locally, or drop. Nothing is sent or logged while AcbAdsManager.firebaseAnalytics is
 * null.
 */
package net.vallara.ads.base.analytics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.AcbAdsManager;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.CryptoUtils;

public class FirebaseEventLogger {

    /**
     * Event names checked by isCustomEvent; an exact, case-sensitive match makes
     * isValidFirebaseEvent refuse the event.
     */
    private static final String[] reservedEventNames = new String[]{
            "ad_activeview",
            "ad_click",
            "ad_exposure",
            "ad_impression",
            "ad_query",
            "adunit_exposure",
            "app_clear_data",
            "app_uninstall",
            "app_update",
            "error",
            "first_open",
            "first_visit",
            "in_app_purchase",
            "notification_dismiss",
            "notification_foreground",
            "notification_open",
            "notification_receive",
            "os_update",
            "screen_view",
            "session_start",
            "user_engagement",
    };

    // Joins the present event fields into one value, separated by "$&"
    private static String buildLogValue(Map<String, String> eventData) {
        // Field order is fixed: placement, vendor code, hashed ad id, reason, reason description,
        // elapsed time, ui tag; empty fields are skipped along with their separator. For placement
        // "Home", reason "timeout" and ui_tag "home" with no vendor, the value is "Home", then
        // "$&" and the last ten characters of the id hash, then "$&timeout$&0".
        StringBuilder stringBuilder = new StringBuilder();

        String placementName = eventData.get("placement_name");
        String vendorType = eventData.get("vendor");
        String adId = CryptoUtils.md5(buildEventId(eventData));
        String reason = eventData.get("reason");
        String reasonDesc = eventData.get("reason_description");
        String tpe = eventData.get("elapsed_time");

        String ui_tag = eventData.get("ui_tag");


        if (!TextUtils.isEmpty(placementName)) {
            // Placement names are cut to their first 30 characters, which helps keep the whole
            // value under the 100-character limit that isValidFirebaseEvent enforces.
            stringBuilder.append(placementName.length() >= 30 ? placementName.substring(0, 30) : placementName);
        }

        // A vendor name is replaced by the code configured for its lowercased form in the
        // AdsConfig default values; when that map is null the vendor part is left out.
        Map<String, String> mFlurryEntries = (Map<String, String>) AdsConfig.getDefaultValues();
        if (!TextUtils.isEmpty(vendorType) && mFlurryEntries != null) {
            if (mFlurryEntries.containsKey(vendorType.toLowerCase(Locale.ENGLISH))) {
                stringBuilder.append("$&" + mFlurryEntries.get(vendorType.toLowerCase(Locale.ENGLISH)));
            } else {


                // An unknown vendor is first reported as its own test event, which passes the same
                // level check and so is only sent at level "debug"; the value then uses the code
                // configured under "other".
                logFirebaseEvent("AcbAdEvent_FirebaseTest", "vendorType", vendorType.toLowerCase(Locale.ENGLISH));
                stringBuilder.append("$&" + mFlurryEntries.get("other"));

            }
        }

        if (!TextUtils.isEmpty(adId)) {
            // Only the last ten characters of the hash of the joined ids are kept, which shortens
            // the value.
            stringBuilder.append("$&" + adId.substring(adId.length() - 10, adId.length()));
        }

        if (!TextUtils.isEmpty(reason)) {
            stringBuilder.append("$&" + reason);
        }

        if (!TextUtils.isEmpty(reasonDesc)) {
            stringBuilder.append("$&" + reasonDesc);
        }

        if (!TextUtils.isEmpty(tpe)) {
            stringBuilder.append("$&" + tpe);
        }

        if (!TextUtils.isEmpty(ui_tag)) {
            // A ui tag equal to the placement name, ignoring case, is written as "0" instead of
            // repeating the name.
            if (placementName.equalsIgnoreCase(ui_tag)) {
                stringBuilder.append("$&0");
            } else {
                stringBuilder.append("$&" + ui_tag);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Joins the values of the listed keys in order with "$&", skipping keys missing from the map
     * along with their separator. For example, the keys placement_name, vendor and ui_tag, with
     * only placement "Home" and ui_tag "top" present, give "Home$&top".
     */
    private static String joinParams(final Map<String, String> eventData, final List<String> keys) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : keys) {
            if (stringBuilder.length() != 0) {
                stringBuilder
                        .append(eventData.containsKey(key) ? "$&" : "");
            }

            stringBuilder
                    .append(eventData.containsKey(key) ? eventData.get(key) : "");
        }

        return stringBuilder.toString();
    }

    @SuppressLint("MissingPermission")
    public static void logFirebaseEvent(String eventName, String keyName, String value) {

        // The bundle carries exactly one parameter: keyName mapped to value.
        Bundle bundle = new Bundle();
        bundle.putString(keyName, value);
        if (AcbAdsManager.firebaseAnalytics != null) {


            // 调用SDK事件上报接口
            if (isValidFirebaseEvent(eventName, keyName, value)) {
                // The level comes from the config path app/firebaseAnalyticsLevel, falling back to
                // the manager's level when that is empty; it decides how far a valid event goes.
                String level = AdsConfig.getString("info", new String[]{"app", "firebaseAnalyticsLevel"});
                if (TextUtils.isEmpty(level)) {
                    level = AcbAdsManager.getInstance().getFirebaseAnalyticsLevel();
                }
                switch (level) {
                    // Level "none" only writes the event to the debug log and sends nothing.
                    case "none":
                        AdLog.debugWithTag("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        break;
                    // Level "debug" logs and sends every valid event.
                    case "debug":
                        AdLog.debugWithTag("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        AcbAdsManager.firebaseAnalytics.logEvent(eventName, bundle);
                        break;
                    // Any other level sends only events whose name starts with "AcbAds_Info_".
                    // Among the names used in logAdEvent, those are just the two impression events
                    // for ad_show_success; all others are silently dropped.
                    default:
                        if (eventName.startsWith("AcbAds_Info_")) {
                            AdLog.debugWithTag("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                            AcbAdsManager.firebaseAnalytics.logEvent(eventName, bundle);
                        }
                }
            } else {
                // Events failing validation are dropped here; in a debug build
                // isValidFirebaseEvent throws instead, so this branch is only reached in release
                // builds.
                AdLog.debugWithTag("flurryModify_firebase", "this data is exceed firebase limit");
            }
        }

    }

    public static void logAdEvent(String eventName, Map<String, String> eventData) {
        // Each internal name maps to one Firebase event and parameter key; names not listed fall
        // to the default and send nothing.
        switch (eventName) {
            case "ad_load":
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "load", buildLogValue(eventData));
                break;
            case "ad_load_cancel":
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "cancel", buildLogValue(eventData));
                break;
            case "ad_load_success":
                logFirebaseEvent("AcbAdEvent_AppLoadAdFinished", "load_success", buildLogValue(eventData));
                break;
            case "ad_load_failed":
                logFirebaseEvent("AcbAdEvent_AppLoadAdFinished", "failed", buildLogValue(eventData));
                break;
            case "ad_preload":
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "preload", buildLogValue(eventData));
                break;
            case "ad_fetch":
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "fetch", buildLogValue(eventData));
                break;
            case "ad_fetch_success":
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "fetch_success", buildLogValue(eventData));
                break;
            case "ad_fetch_failed":
                logFirebaseEvent("AcbAdEvent_AppLoadAd", "fetch_failed", buildLogValue(eventData));
                break;
            case "ad_show":
                logFirebaseEvent("AcbAdEvent_AppShowAd", "show", buildLogValue(eventData));
                break;
            case "ad_show_success":
                logFirebaseEvent("AcbAdEvent_AppShowAd", "show_success", buildLogValue(eventData));


                // A successful show also sends two impression events built by joinParams, a
                // detailed one with the vendor and a summary without it. Their "AcbAds_Info_"
                // prefix lets them through under the default level.
                logFirebaseEvent("AcbAds_Info_Impression",
                        "detail",
                        joinParams(eventData, Arrays.asList(
                                "placement_name", "vendor", "ui_tag"))
                );
                logFirebaseEvent("AcbAds_Info_Impression",
                        "summary",
                        joinParams(eventData, Arrays.asList("placement_name", "ui_tag"))
                );

                break;
            case "ad_show_failed":
                logFirebaseEvent("AcbAdEvent_AppShowAd", "show_failed", buildLogValue(eventData));
                break;
            case "ad_click":
                logFirebaseEvent("AcbAdEvent_AppShowAd", "click", buildLogValue(eventData));
                break;
            case "ad_close":
                logFirebaseEvent("AcbAdEvent_AppShowAd", "close", buildLogValue(eventData));
                break;
            case "ad_reward":
                logFirebaseEvent("AcbAdEvent_AppShowAd", "reward", buildLogValue(eventData));
                break;
            case "strategy_start":
                // Strategy start uses only placement and strategy type, joined directly instead of
                // through buildLogValue.
                logFirebaseEvent("AcbAdEvent_StrategyRequest", "strategy_start",
                        joinParams(eventData, Arrays.asList("placement_name", "strategy_type")));
                break;
            case "strategy_success":
                logFirebaseEvent("AcbAdEvent_StrategyRequest", "strategy_success", buildLogValue(eventData));
                break;
            case "strategy_failed":
                logFirebaseEvent("AcbAdEvent_StrategyRequest", "strategy_failed", buildLogValue(eventData));
                break;
            case "ad_discard":
                logFirebaseEvent("AcbAdEvent_StrategyRequest", "discard_ad", buildLogValue(eventData));
                break;
            case "adapter_request":
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "request", buildLogValue(eventData));
                break;
            case "adapter_failed":
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "failed", buildLogValue(eventData));
                break;
            case "adapter_cancel":
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "cancel", buildLogValue(eventData));
                break;
            case "adapter_success":
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "request_success", buildLogValue(eventData));
                break;
            case "bid":
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "bid", buildLogValue(eventData));
                break;
            case "bid_success":
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "bid_success", buildLogValue(eventData));
                break;
            case "bid_failed":
                logFirebaseEvent("AcbAdEvent_AdapterRequest", "bid_failed", buildLogValue(eventData));
                break;
            default:
                break;
        }

    }

    /**
     * Returns false only for an exact match in reservedEventNames; any other name, including one
     * differing only in case, counts as custom.
     */
    private static boolean isCustomEvent(String eventName) {
        boolean flag = true;
        for (int i = 0; i < reservedEventNames.length; i++) {
            if (eventName.equals(reservedEventNames[i])) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Joins the nonempty ids with "_". Ids "a", empty and "c" give "a_c", and an empty id0 with
     * id1 "b" gives "_b".
     */
    private static String buildEventId(Map<String, String> eventData) {
        StringBuffer mEventId = new StringBuffer();
        mEventId.append(TextUtils.isEmpty(eventData.get("id0")) ? "" : eventData.get("id0"))
                .append(TextUtils.isEmpty(eventData.get("id1")) ? "" : "_")
                .append(TextUtils.isEmpty(eventData.get("id1")) ? "" : eventData.get("id1"))
                .append(TextUtils.isEmpty(eventData.get("id2")) ? "" : "_")
                .append(TextUtils.isEmpty(eventData.get("id2")) ? "" : eventData.get("id2"));
        return mEventId.toString();
    }

    /**
     * Rules apply in a fixed order: event and key names of at most 40 characters, and a value of
     * at most 100. Then none of the listed name prefixes and no reserved name. Last, a key
     * starting with an ASCII letter, and both names made only of ASCII letters, digits and
     * underscores.
     */
    private static boolean isValidFirebaseEvent(String eventName, String eventKeyName, String value) {
        Pattern nameRegex = Pattern.compile("^[0-9a-zA-Z_]+$");
        Matcher eventNamematcher = nameRegex.matcher(eventName);
        Matcher keyNamematcher = nameRegex.matcher(eventKeyName);
        // Only the key's first character is tested here, so a key like "1load" fails this rule
        // even though it matches the name pattern.
        Matcher isEnglishWord = Pattern.compile("^[a-zA-Z]+$").matcher(eventKeyName.substring(0, 1));

        // Debug builds throw AssertionError at the first broken rule, so in a debug build this
        // method never returns false; release builds check the same rules in the same order and
        // return false instead.
        if (AdLog.isDebugBuild()) {
            if (eventName.length() > 40) {
                throw new AssertionError("firebase event name is > 40 character");
            }
            if (eventKeyName.length() > 40) {
                throw new AssertionError("firebase key name is > 40 character");
            }
            if (value.length() > 100) {
                throw new AssertionError("firebase value is > 100 character");
            }
            if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) {
                throw new AssertionError("firebase event name is begin with FixBaseX or GoGeLyz or GAI");
            }
            if (!isCustomEvent(eventName)) {
                throw new AssertionError("firebase event name is user google event " + eventName);
            }
            if (!isEnglishWord.matches()) {
                throw new AssertionError("firebase key name is not english letter");
            }
            if (!eventNamematcher.matches() || !keyNamematcher.matches()) {
                throw new AssertionError("firebase event or key name is 0-9 or a-z or A-Z or _");
            }
            return true;
        } else {
            if (eventName.length() > 40) {
                return false;
            } else if (eventKeyName.length() > 40) {
                return false;
            } else if (value.length() > 100) {
                return false;

            } else if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) {
                return false;
            } else if (!isCustomEvent(eventName)) {
                return false;
            } else if (!isEnglishWord.matches()) {
                return false;
            } else if (!eventNamematcher.matches() || !keyNamematcher.matches()) {
                return false;
            }
            return true;
        }
    }


}

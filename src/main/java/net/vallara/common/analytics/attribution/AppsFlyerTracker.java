/*
 * Turns the attribution SDK's install-conversion callback into stored data and analytics events,
 * and rebuilds an attribution record from that stored data on demand. startTracking configures the
 * library, registers a conversion listener and starts tracking. When the listener sees data that
 * differs from the stored copy, it hands the map to the singleton's onInstallConversion, then
 * refreshes config and sends a broadcast. onInstallConversion does its work once, guarded by a
 * preference flag: it saves the raw map as JSON, logs click-to-install buckets and derives a sale
 * point from the adset name. getAttributionInfo later parses the saved JSON and the adset name;
 * both sides share the "Appsflyer_SharedPreference" store and a sale-point key in the default
 * store.
 */
package net.vallara.common.analytics.attribution;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.config.ConfigManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.common.analytics.attribution.AttributionManager.AttributionInfo;
import net.vallara.common.config.ConfigUpdater;
import net.vallara.common.preference.PreferenceStore;
import net.vallara.common.utils.AppLogger;
import net.vallara.common.utils.DaylightTimeAdjuster;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton reached through getInstance; the instance only carries the application
 * context that the install handlers use for their preference reads and writes, while startTracking
 * and getAttributionInfo are static.
 */
class AppsFlyerTracker {
    private static AppsFlyerTracker instance;
    private Context context;

    /**
     * Buckets for the seconds between ad click and install as reported by the SDK; "uplimit" marks
     * an open-ended bucket whose real cap is the number after it, e.g. s_30-uplimit-60 covers 30
     * to 59 seconds and is reported as s_30-uplimit.
     */
    private static final String[] clickToInstallRanges =
            new String[] { "s_0-10", "s_10-20", "s_20-30", "s_30-uplimit-60",
                    "m_1-5", "m_5-10", "m_10-60", "m_60-uplimit-1440",
                    "d_1-2", "d_2-uplimit-1000" };

    /**
     * Buckets for the seconds between click and the package manager's first-install time; only
     * this list has a downlimit entry, which catches negative values, i.e. a first install
     * recorded before the click.
     */
    private static final String[] clickToDownloadRanges =
            new String[] { "s_downlimit-0", "s_0-5", "s_5-10", "s_10-15",
                    "s_15-30", "s_30-60", "s_60-uplimit-" + Integer.MAX_VALUE };

    // Entries look like "<unit>_<from>-<to>" or "<unit>_<from>-uplimit-<to>", unit being s, m or d
    private String findRange(long value, String[] values) {
        // Walks the entries in order and returns the first match, so they must stay ascending and
        // non-overlapping; bounds are lower-inclusive, upper-exclusive and scaled to seconds by
        // the unit. Trace 3600 through clickToInstallRanges: m_10-60 covers 600 to 3599, so
        // m_60-uplimit-1440 (3600 to 86399) matches and "m_60-uplimit" is returned.
        for (String range : values) {
            String[] sepList = range.split("_");
            String[] numList = sepList[1].split("-");
            // The downlimit entry is returned whole for any negative value and skipped otherwise,
            // so Long.valueOf never sees that word.
            if (numList[0].equals("downlimit")) {
                if (value < 0)
                    return range;
                continue;
            }
            long lowerLimit = Long.valueOf(numList[0]);
            // Two parts mean a plain "from-to" entry; three mean "from-uplimit-to", whose cap is
            // the third part.
            long upperLimit = Long.valueOf(numList[numList.length == 2 ? 1 : 2]);

            if ("s".equals(sepList[0]) && value >= lowerLimit && value < upperLimit)
                return sepList[0] + "_" + numList[0] + "-" + numList[1];
            if ("m".equals(sepList[0]) && value >= lowerLimit * 60 && value < upperLimit * 60)
                return sepList[0] + "_" + numList[0] + "-" + numList[1];
            // Day entries are scaled by 86400 seconds, so d_1-2 covers 86400 to 172799 seconds.
            if ("d".equals(sepList[0]) && value >= lowerLimit * 60 * 60 * 24 && value < upperLimit * 60 * 24 * 60)
                return sepList[0] + "_" + numList[0] + "-" + numList[1];
        }
        // Empty when nothing matches, e.g. a negative click-to-install delta or one of 1000 days
        // or more; the caller still logs the empty label.
        return "";
    }

    /**
     * Reads the version number that directly follows the first "prd" in an adset name, or "0" when
     * there is none.
     */
    private String parsePrdVersion(String adset) {
        int startIndex = adset.indexOf("prd");
        if (startIndex != -1) {
            String pVer = adset.substring(startIndex + 3);
            if (!TextUtils.isEmpty(pVer)) {

                // Collects the digits and dots right after "prd" up to the first other character.
                StringBuilder stringBuilder = new StringBuilder();
                char[] array = pVer.toCharArray();
                for (char c : array) {
                    if ((c >= '0' && c <= '9') || c == '.') {
                        stringBuilder.append(c);
                    } else {
                        break;
                    }
                }
                // The run is kept only if the whole of it is a dotted number: "x_prd2.3.1_y" gives
                // 2.3.1, while "prd2." or "prd.5" fail the full-match check and give "0".
                Pattern p = Pattern.compile("((\\d+\\.)+\\d+)|\\d+");
                Matcher m = p.matcher(stringBuilder.toString());
                if (m.find() && stringBuilder.toString().equals(m.group(0))) {
                    return stringBuilder.toString();
                }
            }
        }
        return "0";
    }

    /**
     * Lazily creates the shared instance under the class lock and keeps only the application
     * context, so a short-lived context from the first caller is not retained; later calls ignore
     * their argument.
     */
    public static synchronized AppsFlyerTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AppsFlyerTracker();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Does nothing when the SDK classes are missing at runtime, and only logs a warning when no
     * key is configured.
     */
    public static void startTracking() {
        if (isAppsFlyerAvailable()) {
            String appFlyerKey = ConfigManager.getString("libCommons", "Analytics", "FlyerKey");
            if (!TextUtils.isEmpty(appFlyerKey)) {
                // Makes the library hold back its launch reporting until a customer user id is
                // supplied, which the listener registered further down does through
                // setCustomerIdAndTrack.
                AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                final String senderId = ConfigManager.getString("libFramework", "Push", "SenderID");
                if (!TextUtils.isEmpty(senderId)) {
                    // Uninstall tracking is turned on only when a push sender id is configured.
                    AppsFlyerLib.getInstance().enableUninstallTracking(senderId);
                }
                PreferenceStore sharedPreference = PreferenceStore.getInstance(AppFramework.getContext(), "Appsflyer_SharedPreference");
                // Keeps the stored SDK device id current, so readStoredAppsFlyerId and
                // AttributionManager.getAppsFlyerId can answer without calling the library.
                if (!TextUtils.equals(sharedPreference.getString("LIBAPPFRAMEWORKAPPFLYERID", ""), AppsFlyerLib.getInstance().getAppsFlyerUID(AppFramework.getContext()))) {
                    sharedPreference.setString("LIBAPPFRAMEWORKAPPFLYERID", AppsFlyerLib.getInstance().getAppsFlyerUID(AppFramework.getContext()));
                }

                AppsFlyerLib.getInstance().registerConversionListener(AppFramework.getContext(), new AppsFlyerConversionListener() {
                    @Override
                    public void onInstallConversionDataLoaded(Map<String, String> map) {
                        AppLogger.debug("AppsFlyerPublisher", "onInstallConversionDataLoaded" + map.toString());

                        String savedData = PreferenceStore.getInstance(AppFramework.getContext(), "Appsflyer_SharedPreference").getString("libAppFramework_AppsFlyerPublisher", null);
                        JSONObject jo = new JSONObject(map);

                        // The map is compared as JSON text against the copy recordDeepLink saved;
                        // only new or changed data goes on. On the first callback nothing is saved
                        // yet, so the null never matches.
                        if (!TextUtils.equals(jo.toString(), savedData)) {
                            // onInstallConversion still skips its work once its recorded flag is
                            // set, but the config refresh and broadcast run for every changed
                            // payload; a failure in either is logged, not thrown back into the
                            // library.
                            AppsFlyerTracker.getInstance(AppFramework.getContext()).onInstallConversion(map);
                            try {
                                ConfigUpdater.refresh();
                                AttributionManager.sendAttributionBroadcast();
                            } catch (Exception e) {
                                EventLogger.logEvent("Appsflyer_onInstallConversionFailure", "refreshconfig", Log.getStackTraceString(e));
                            }
                        }
                    }

                    @Override
                    public void onInstallConversionFailure(String s) {
                        AppLogger.debug("onInstallConversionFailure", s);
                        EventLogger.logEvent("Appsflyer_onInstallConversionFailure", "fail_Reason", TextUtils.isEmpty(s) ? "empty_failreason" : s);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {
                        AppLogger.debug("onAppOpenAttribution", map.toString());
                    }

                    @Override
                    public void onAttributionFailure(String s) {
                        AppLogger.debug("onAttributionFailure", s);
                    }
                });
                // Tracking starts only after the conversion listener is registered, so the
                // callback is in place before conversion data can arrive.
                AppsFlyerLib.getInstance().startTracking((Application) AppFramework.getContext(), appFlyerKey);

                AppFramework.addCustomerUserIdListener(new AppFramework.CustomerUserIdListener() {
                    @Override
                    public void onCustomerUserIdChanged(String clientId) {
                        AppsFlyerLib.getInstance().setCustomerIdAndTrack(clientId, AppFramework.getContext());
                    }
                });
                AppLogger.debug("AppsFlyerPublisher", "Start Tracking");

                // The token request blocks on network I/O, so it runs on its own thread; any
                // failure is only logged and no token is sent to the SDK.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            String token = InstanceID.getInstance(AppFramework.getContext()).getToken(senderId, "GCM", null);
                            AppLogger.info("AppsFlyerPublisher", "GCM Token obtained");
                            AppsFlyerLib.getInstance().updateServerUninstallToken(AppFramework.getContext(), token);
                        } catch (Exception e) {
                            AppLogger.info("AppsFlyerPublisher", "Failed to complete token refresh" + e);
                        }
                    }
                }.start();
            } else {
                AppLogger.warn("AppsFlyerPublisher", "Can not start Tracking: Flyer key Empty.");
            }
        }
    }

    private boolean tracking = false;

    /**
     * The whole body runs at most once per preference store: the recorded flag is set at the end
     * even when a step failed. Each of the three stages has its own try, so a failure in one is
     * logged as a distinct failure event without skipping the rest.
     */
    private void onInstallConversion(Map<String, String> conversionData) {
        if (!PreferenceStore.getInstance(context, "Appsflyer_SharedPreference").getBoolean("libappframework_key_appsflyer_recorded", false)) {
            try {
                recordDeepLink(conversionData);
            } catch (Exception e) {
                EventLogger.logEvent("Appsflyer_onInstallConversionFailure", "recordFlyerMessage", Log.getStackTraceString(e));
            }
            try {
                // Runs before the sale-point check below, which reads the value reportSalePoint
                // may have just stored.
                reportClickToInstallTime(conversionData);
                reportSalePoint(conversionData);
            } catch (Exception e) {
                EventLogger.logEvent("Appsflyer_onInstallConversionFailure", "logAppsFlyerEvent", Log.getStackTraceString(e));
            }
            try {
                Map<String, String> logFlurry = new HashMap<>();
                String adsetName = conversionData.get("af_adset");
                String adsetId = conversionData.get("af_adset_id");
                // Adset id and name fall back from the af_ keys to the plain ones.
                if (TextUtils.isEmpty(adsetId)) {
                    adsetId = conversionData.get("adset_id");
                }
                if (!TextUtils.isEmpty(adsetId)) {
                    logFlurry.put("adset_id", adsetId);
                }

                if (TextUtils.isEmpty(adsetName)) {
                    adsetName = conversionData.get("adset");
                }
                if (!TextUtils.isEmpty(adsetName)) {
                    logFlurry.put("adset", adsetName);
                }

                if (conversionData != null) {
                    try {
                        StringBuilder result = new StringBuilder();
                        // Flattens the whole payload into one "{key:value,...}" string, trimming
                        // the trailing comma; an empty map is logged as "no value".
                        for (Map.Entry<String, String> r : conversionData.entrySet()) {
                            result.append(r.getKey() + ":" + r.getValue() + ",");
                        }
                        if (result.length() > 0) {
                            result.deleteCharAt(result.length() - 1);
                            logFlurry.put("result", "{" + result + "}");
                        } else {
                            logFlurry.put("result", "no value");
                        }
                    } catch (Exception e1) {

                    }
                }

                // Each unknown field is logged with the raw adset name, or "adset_null", so adset
                // names the parsers can't read show up in analytics.
                if ("unknown".equals(parseAdsetAge(adsetName))) {
                    AppLogger.debug("AppsFlyerPublisher", "AdSet_Age_Unknown");
                    logFlurry.put("adset_age", TextUtils.isEmpty(adsetName) ? "adset_null" : adsetName);
                }

                if (AttributionInfo.Gender.UNKNOWN == parseGender(adsetName)) {
                    AppLogger.debug("AppsFlyerPublisher", "AdSet_Gender_Unknown");
                    logFlurry.put("adset_gendor", TextUtils.isEmpty(adsetName) ? "adset_null" : adsetName);
                }

                // A stored sale point of "0" means parsePrdVersion found no version, and counts as
                // unknown just like an empty one.
                if ("0".equals(getSalePoint()) || TextUtils.isEmpty(getSalePoint())) {
                    AppLogger.debug("AppsFlyerPublisher", "AdSet_SalePoint_Unknown");
                    logFlurry.put("adset_sale_point", TextUtils.isEmpty(adsetName) ? "adset_null" : adsetName);
                }

                EventLogger.logEvent("APPSFLYER_CALLBACK_RESULT", logFlurry);
            } catch (Exception e) {
                EventLogger.logEvent("Appsflyer_onInstallConversionFailure", "logflurry", Log.getStackTraceString(e));
            }
            PreferenceStore.getInstance(context, "Appsflyer_SharedPreference").setBoolean("libappframework_key_appsflyer_recorded", true);
        }
    }

    /**
     * Returns an empty string until startTracking has stored the SDK id.
     */
    static String readStoredAppsFlyerId() {
        return PreferenceStore.getInstance(AppFramework.getContext(), "Appsflyer_SharedPreference").getString("LIBAPPFRAMEWORKAPPFLYERID", "");
    }

    // Takes the age from a bracketed "[from-to-gender]" block, else from a one or two digit number between separators
    private static String parseAdsetAge(String adset) {
        if (TextUtils.isEmpty(adset)) {
            return "unknown";
        }

        // Spaces are removed and the name is wrapped in dashes, so a number at either end still
        // has a separator on both sides. Bracket trace: "US [18-24-F] promo" becomes
        // "-US[18-24-F]promo-", the bracket holds three parts, and "18-24" is returned.
        adset = adset.replaceAll(" ", "");
        adset = "-" + adset + "-";
        if (adset.contains("[") && adset.contains("]")) {
            String bracketed = adset.substring(adset.indexOf("[") + 1, adset.indexOf("]"));
            String[] bracketParts = bracketed.split("-");
            if (bracketParts.length == 3) {
                return bracketParts[0] + "-" + bracketParts[1];
            }
        }

        // Fallback trace: "AU-25-M" becomes "-AU-25-M-", the match is "-25-", and dropping the
        // leading separator returns "25-" with the trailing one kept; numbers of three or more
        // digits never match.
        Pattern pattern = Pattern.compile("(-|\\+)[0-9]{1,2}(-|\\+)");
        Matcher matcher = pattern.matcher(adset);
        if (matcher.find()) {
            String result = matcher.group(0);
            if (result.startsWith("-") || result.startsWith("+")) {
                result = result.substring(1);
            }
            return result;
        }

        return "unknown";
    }

    /**
     * Builds a record from the JSON saved by recordDeepLink; with no saved text or text that won't
     * parse it returns the defaults (organic status, empty strings). Age and gender come from the
     * adset name, with af_adset preferred over adset as in the install handler.
     */
    protected static AttributionManager.AttributionInfo getAttributionInfo(Context context) {
        String savedData = PreferenceStore.getInstance(context, "Appsflyer_SharedPreference").getString("libAppFramework_AppsFlyerPublisher", null);
        JSONObject jo = null;
        if (savedData != null) {
            try {
                jo = new JSONObject(savedData);
            } catch (JSONException e) {
                jo = null;
            }
        }
        AttributionInfo info = new AttributionInfo();
        if (jo != null) {
            info.setStatus(parseOrganicStatus(jo.optString("af_status", "")));
            info.setMediaSource(jo.optString("media_source", ""));
            String campaignId = jo.optString("af_c_id", "");
            if (TextUtils.isEmpty(campaignId)) {
                campaignId = jo.optString("campaign_id", "");
            }
            info.setCampaignId(campaignId);
            info.setCampaign(jo.optString("campaign", ""));
            info.setAgency(jo.optString("agency", ""));
            String adset = jo.optString("af_adset", "");
            if (TextUtils.isEmpty(adset)) {
                adset = jo.optString("adset", "");
            }
            info.setAdgroup(jo.optString("adgroup", ""));
            info.setAdgroupId(jo.optString("adgroup_id", ""));
            info.setChannel(jo.optString("af_channel", ""));
            info.setPaid(jo.optBoolean("is_paid", false));
            info.setFacebook(jo.optBoolean("is_fb", false));

            info.setAdsetAge(parseAdsetAge(adset));
            info.setGender(parseGender(adset));
            // The sale point is read from the default preference store, not from the JSON, and "0"
            // is used when none has been stored.
            String salePoint = getSalePoint();
            info.setSalePoint(TextUtils.isEmpty(salePoint) ? "0" : salePoint);
            String adId = jo.optString("af_ad_id", "");
            if (TextUtils.isEmpty(adId)) {
                adId = jo.optString("ad_id", "");
            }
            info.setAdId(adId);
            info.setAdset(adset);
            String adsetId = jo.optString("af_adset_id", "");
            if (TextUtils.isEmpty(adsetId)) {
                adsetId = jo.optString("adset_id", "");
            }
            info.setAdsetId(adsetId);
            info.setRawData(jo);
            // Search means an af_channel of "search" or "uac_search", in any case.
            info.setSearch("search".equalsIgnoreCase(jo.optString("af_channel")) || "uac_search".equalsIgnoreCase(jo.optString("af_channel")));
            info.setValid(false);
        }
        return info;
    }

    /**
     * Stores the sale point only once: any non-empty stored value, including "0", makes later
     * calls return early. A missing or literal "null" af_adset falls back to adset; when both are
     * empty nothing is stored and the value stays unresolved.
     */
    private void reportSalePoint(Map<String, String> conversionData) {
        if (conversionData == null || conversionData.size() == 0 || !TextUtils.isEmpty(getSalePoint())) {
            return;
        }
        String adSet = conversionData.get("af_adset");
        if (TextUtils.isEmpty(adSet) || "null".equalsIgnoreCase(adSet)) {
            adSet = conversionData.get("adset");
        }
        if (!TextUtils.isEmpty(adSet)) {
            Map<String, String> logFlurry = new HashMap<>();
            String salePoint = parsePrdVersion(adSet);
            logFlurry.put("AdSet", adSet);
            logFlurry.put("SalePoint", salePoint);
            EventLogger.logEvent("ResolvedSalePoint", logFlurry);
            PreferenceStore.getDefault(context).setString("libappframework_key_adset_salepoint", salePoint);
        }
    }

    /**
     * Checks in order: the third part of a bracketed block (F or M, any case), then the CJK gender
     * characters, then a male token and then a female token between "-" or "+" separators. The
     * first hit wins, so "x-M-F" is MALE; a bracket whose third part is neither letter falls
     * through to the later checks.
     */
    private static AttributionInfo.Gender parseGender(String adset) {
        if (TextUtils.isEmpty(adset)) {
            return AttributionInfo.Gender.UNKNOWN;
        }

        adset = adset.replaceAll(" ", "");
        adset = "-" + adset + "-";
        if (adset.contains("[") && adset.contains("]")) {
            String bracketed = adset.substring(adset.indexOf("[") + 1, adset.indexOf("]"));
            String[] bracketParts = bracketed.split("-");
            if (bracketParts.length == 3) {
                if ("F".equals(bracketParts[2].toUpperCase()))
                    return AttributionInfo.Gender.FEMALE;
                else if ("M".equals(bracketParts[2].toUpperCase()))
                    return AttributionInfo.Gender.MALE;
            }
        }

        // The class keeps letters, digits, the CJK range and literal parentheses, so dashes, plus
        // signs and brackets are removed before the character search.
        String strippedAdset = adset.replaceAll("[^(a-zA-Z0-9\\u4e00-\\u9fa5)]", "");
        if (strippedAdset != null) {
            if (strippedAdset.contains("男")) {
                return AttributionInfo.Gender.MALE;
            }
            if (strippedAdset.contains("女")) {
                return AttributionInfo.Gender.FEMALE;
            }
        }

        Pattern pattern = Pattern.compile("(-|\\+)(M|m|male|Male|MALE)(-|\\+)");
        Matcher matcher = pattern.matcher(adset);
        if (matcher.find()) {
            return AttributionInfo.Gender.MALE;
        }

        // W counts as female as well as F.
        pattern = Pattern.compile("(-|\\+)(W|w|F|f|Female|female|FEMALE)(-|\\+)");
        matcher = pattern.matcher(adset);
        if (matcher.find()) {
            return AttributionInfo.Gender.FEMALE;
        }

        return AttributionInfo.Gender.UNKNOWN;
    }

    /**
     * Has its own flag, set only after both timestamps parse, so if either fails to parse no
     * bucket events are sent and the flag stays unset.
     */
    private void reportClickToInstallTime(Map<String, String> conversionData) {
        if (conversionData == null || conversionData.size() == 0)
            return;

        // The pattern is read in the device's default time zone; parse with a ParsePosition
        // returns null instead of throwing when the text doesn't fit.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        PreferenceStore sp = PreferenceStore.getInstance(context, "Appsflyer_SharedPreference");
        boolean hasLogInstall = sp.getBoolean("HasReportAppsflyerClickEvent", false);
        if (!hasLogInstall) {
            String clickTimeString = conversionData.get("click_time");
            String installTimeString = conversionData.get("install_time");
            long firstInstallTime;

            AppLogger.debug("AppsFlyerPublisher", "ClickTime: " + clickTimeString);
            AppLogger.debug("AppsFlyerPublisher", "InstallTime: " + installTimeString);

            if (TextUtils.isEmpty(clickTimeString) || TextUtils.isEmpty(installTimeString))
                return;

            try {
                // First-install time from the package manager, in epoch milliseconds, passed
                // through DaylightTimeAdjuster; if the package lookup fails the method returns
                // without logging events.
                firstInstallTime = DaylightTimeAdjuster.adjustForDaylightSaving(AppFramework.getContext().getPackageManager().getPackageInfo(AppFramework.getContext().getPackageName(), 0).firstInstallTime);
                AppLogger.debug("AppsFlyerPublisher", "FirstInstallTime: " + formatter.format(firstInstallTime));
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.debug("AppsFlyerPublisher", "FirstInstallTime: No Value");
                e.printStackTrace();
                return;
            }

            ParsePosition position = new ParsePosition(0);
            Date clickTime = formatter.parse(clickTimeString, position);
            if (clickTime == null) {
                AppLogger.debug("AppsFlyerPublisher", "ClickTimeNoResolved: " + clickTimeString);
            }
            position = new ParsePosition(0);
            Date installTime = formatter.parse(installTimeString, position);
            if (installTime == null) {
                AppLogger.debug("AppsFlyerPublisher", "InstallTimeNoResolved: " + installTimeString);
            }

            if (clickTime != null && installTime != null) {
                // Both deltas are whole seconds, truncated toward zero. Example: click and install
                // 95 seconds apart give 95, which falls in m_1-5 (60 to 299 seconds); a
                // first-install time 3 seconds after the click gives s_0-5.
                long timeDelta = (installTime.getTime() - clickTime.getTime()) / 1000;
                long downloadTime = (firstInstallTime - clickTime.getTime()) / 1000;

                String clickToInstall = findRange(timeDelta, clickToInstallRanges);
                if (TextUtils.isEmpty(clickToInstall)) {
                    AppLogger.debug("AppsFlyerPublisher", "ClickToInstallTime - empty: " + timeDelta);
                } else {
                    AppLogger.debug("AppsFlyerPublisher", "ClickToInstallTime: " + clickToInstall);
                }

                Map<String, Object> logFlurry = new HashMap<>();
                logFlurry.put("clicktoinstall", clickToInstall);
                // Both buckets go out as separate "lib_1" events, each under its own key, even
                // when a label is empty.
                EventLogger.logEvent("lib_1", logFlurry);

                String clickToDownload = findRange(downloadTime, clickToDownloadRanges);
                if (TextUtils.isEmpty(clickToDownload)) {
                    AppLogger.debug("AppsFlyerPublisher", "ClickToDownloadTime - empty: " + downloadTime);
                } else {
                    AppLogger.debug("AppsFlyerPublisher", "ClickToDownloadTime: " + clickToDownload);
                }

                logFlurry = new HashMap<>();
                logFlurry.put("clicktodownloadtime", clickToDownload);
                EventLogger.logEvent("lib_1", logFlurry);

                sp.setBoolean("HasReportAppsflyerClickEvent", true);
            }
        }
    }

    /**
     * Touching the class literal makes the runtime load the SDK class; if the library is not
     * packaged this throws NoClassDefFoundError, which is read as "not available".
     */
    private static boolean isAppsFlyerAvailable() {
        boolean isEnable = false;
        try {
            AppsFlyerLib.class.getName();
            isEnable = true;
        } catch (NoClassDefFoundError e) {
        }
        return isEnable;
    }

    /**
     * Shared with reportSalePoint, which writes the same key in the default store.
     */
    private static String getSalePoint() {
        return PreferenceStore.getDefault(AppFramework.getContext()).getString("libappframework_key_adset_salepoint", "");
    }

    /**
     * Matching ignores case; anything else, including the empty string from a missing key, is
     * UNKNOWN.
     */
    private static AttributionInfo.OrganicStatus parseOrganicStatus(String status) {
        if ("non-organic".equalsIgnoreCase(status)) {
            return AttributionInfo.OrganicStatus.NON_ORGANIC;
        } else if ("organic".equalsIgnoreCase(status)) {
            return AttributionInfo.OrganicStatus.ORGANIC;
        } else {
            return AttributionInfo.OrganicStatus.UNKNOWN;
        }
    }

    /**
     * Saves the whole payload as JSON under the key that getAttributionInfo reads and the
     * conversion listener compares against, then logs a subset of fields. Empty fields are left
     * out, the event is skipped if all are empty, and campaign id prefers af_c_id over
     * campaign_id.
     */
    private void recordDeepLink(Map<String, String> conversionData) {
        if (conversionData != null && conversionData.size() != 0) {
            JSONObject jo;
            PreferenceStore sp = PreferenceStore.getInstance(context, "Appsflyer_SharedPreference");
            jo = new JSONObject(conversionData);
            sp.setString("libAppFramework_AppsFlyerPublisher", jo.toString());
            AppLogger.debug("AppsFlyerPublisher", "Record message: " + jo.toString());

            String status;
            String mediaSource;
            String campaignId;
            String campaign;
            String agency;
            String siteId;
            String channel;
            Map<String, String> logFlurry = new HashMap<>();

            status = conversionData.get("af_status");
            if (!TextUtils.isEmpty(status)) {
                logFlurry.put("af_status", status);
            }

            mediaSource = conversionData.get("media_source");
            if (!TextUtils.isEmpty(mediaSource)) {
                logFlurry.put("media_source", mediaSource);
            }

            campaignId = conversionData.get("af_c_id");
            if (TextUtils.isEmpty(campaignId)) {
                campaignId = conversionData.get("campaign_id");
            }
            if (!TextUtils.isEmpty(campaignId)) {
                logFlurry.put("campaign_id", campaignId);
            }

            campaign = conversionData.get("campaign");
            if (!TextUtils.isEmpty(campaign)) {
                logFlurry.put("campaign", campaign);
            }

            agency = conversionData.get("agency");
            if (!TextUtils.isEmpty(agency)) {
                logFlurry.put("agency", agency);
            }

            siteId = conversionData.get("af_siteid");
            if (!TextUtils.isEmpty(siteId)) {
                logFlurry.put("af_siteid", siteId);
            }

            channel = conversionData.get("af_channel");
            if (!TextUtils.isEmpty(channel)) {
                logFlurry.put("af_channel", channel);
            }

            if (logFlurry.size() > 0) {
                EventLogger.logEvent("AppsFlyerDeepLinkEvent", logFlurry);
            }
        }
    }
}

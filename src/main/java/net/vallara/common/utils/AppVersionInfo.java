/*
 * Holds a version code, an app version and an OS version, and converts them to and from a flat
 * JSON object under the keys appVersionCode, appVersion and osVersion. toString writes the same
 * keys that fromJson reads, so output from one can be fed back into the other.
 */
package net.vallara.common.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionInfo {

    private static String versionCodeKey = "appVersionCode";
    private static String versionKey = "appVersion";
    private static String osVersionKey = "osVersion";
    public int versionCode;
    public String appVersion;
    public String osVersion;

    /**
     * Returns null for null or empty input, for text that is not a JSON object, or when appVersion
     * or osVersion is absent, because getString throws. Only a missing code is tolerated: optInt
     * falls back to -1.
     */
    public static AppVersionInfo fromJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                AppVersionInfo appVersionInfo = new AppVersionInfo();
                appVersionInfo.versionCode = jsonObject.optInt(versionCodeKey, -1);
                appVersionInfo.appVersion = jsonObject.getString(versionKey);
                appVersionInfo.osVersion = jsonObject.getString(osVersionKey);
                return appVersionInfo;
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Stays the empty string if building the JSON throws, so callers never get partial output.
        String text = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(versionCodeKey, versionCode);
            jsonObject.put(versionKey, appVersion);
            jsonObject.put(osVersionKey, osVersion);
            text = jsonObject.toString();
        } catch (JSONException e) {
        }

        return text;
    }
}

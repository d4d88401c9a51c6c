/*
 * Looks up the device's country from a remote service on a background thread and caches the
 * returned code in preferences. fetchIpLocale builds a JSON description of the app and platform,
 * signs its text with HMAC-SHA256 using a key from remote config, and sends both as parameters of
 * a GET request. When the response's meta code is 200, the country code is stored and getIpLocale
 * reads it back. In every outcome the callback is posted once, to the given handler or else to the
 * main thread.
 */
package com.tormerio.commons.iplocale;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.http.HttpConnection;
import net.vallara.common.http.connection.HttpConnection.HttpMethod;
import com.tormerio.commons.settings.Logger;
import com.tormerio.commons.settings.PreferenceManager;
import com.tormerio.commons.settings.RemoteConfigKeys;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class IpLocaleFetcher {
    private static final String TAG = IpLocaleFetcher.class.getSimpleName();

    public interface Callback {
        void onResult(boolean isSuccessful, IpLocaleFetcher fetcher);
    }

    private Context context;

    public IpLocaleFetcher(Context context) {
        this.context = context;
    }

    /**
     * Builds lowercase hex with two characters per byte, so the 32-byte HMAC-SHA256 result becomes
     * 64 characters; returns null if the algorithm is unavailable.
     */
    private String hmacSha256(String data, String key) {

        String hmac = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] rawHmac = null;
            try {
                mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256")) ;
                rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuffer result = new StringBuffer();
            for (int i = 0; i < rawHmac.length; i++) {
                // With a Byte argument, %02x prints negative values as unsigned, so -1 gives "ff"
                // and 10 gives "0a".
                result.append(String.format("%02x", rawHmac[i]));
            }
            hmac = result.toString();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return hmac;
    }

    /**
     * The exact string sent as content is the one that is signed, so the signature matches the
     * transmitted text.
     */
    private HashMap<String, String> buildSignedParams(JSONObject object) {
        HashMap<String, String> params = new HashMap<>();
        String input = object.toString();
        String signature = hmacSha256(input, getSecretKey());
        params.put("content", input);
        params.put("signature", signature);
        return params;
    }

    /**
     * Adds a trailing slash when it is missing, so "x" becomes "x/", while "x/" is returned
     * unchanged.
     */
    private String getServerUrl() {
        String ipLocaleServerUrl = RemoteConfigKeys.getIpLocaleServerUrl();
        if (!ipLocaleServerUrl.endsWith("/")) {
            ipLocaleServerUrl += "/";
        }
        return ipLocaleServerUrl;
    }

    private String getSecretKey() {
        return RemoteConfigKeys.getIpLocaleKey();
    }

    /**
     * Returns the last stored country code, or an empty string if none has been stored.
     */
    public String getIpLocale() {
        return PreferenceManager.getInstance().readString("hs.app.iplocale.PREF_KEY_IPLOCALE", "");
    }

    public void fetchIpLocale(final Callback callback, final Handler resultHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ipLocaleSuccessful = false;
                try {
                    HttpConnection connection = new HttpConnection(getServerUrl(), HttpMethod.GET);
                    JSONObject object = new JSONObject();
                    object.put("app", context.getPackageName());
                    // An unknown package throws here; the catch below absorbs it and the callback
                    // reports failure.
                    object.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                    object.put("platform", "android");
                    object.put("os_version", Build.VERSION.SDK_INT);
                    object.put("timestamp", System.currentTimeMillis());
                    connection.setParams(buildSignedParams(object));
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.executeSync();

                    if (!connection.isSuccessful()) {
                        Logger.debug(TAG, connection.getError().toString());
                    } else {
                        String resultString = connection.getBodyString();
                        JSONObject result = new JSONObject(resultString);
                        // A successful HTTP status is not enough, because meta.code must also be
                        // 200. A missing field or malformed JSON throws into the catch and leaves
                        // the result false.
                        int code = result.getJSONObject("meta").getInt("code");
                        if (code == 200) {
                            String locale = result.getJSONObject("data").getString("country_code");
                            PreferenceManager.getInstance().commitString("hs.app.iplocale.PREF_KEY_IPLOCALE", locale);
                            ipLocaleSuccessful = true;
                        } else {
                            Logger.debug(TAG, "failed. code: " + result.getJSONObject("meta").getInt("code"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Copied to a final local so the posted Runnable can capture it.
                    final boolean finalIpLocaleSuccessful = ipLocaleSuccessful;
                    // A null handler falls back to the main looper, so callers without a Looper
                    // still receive the callback.
                    Handler handler = resultHandler == null ? new Handler(Looper.getMainLooper()) : resultHandler;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(finalIpLocaleSuccessful, IpLocaleFetcher.this);
                        }
                    });
                }
            }
        }).start();
    }
}

/*
 * Writes log messages through android.util.Log, but only when logging is enabled. Enablement comes
 * from an explicit state if one is set. Otherwise it depends on whether the app's signing
 * certificate is an Android debug certificate, which is worked out once and cached. Every public
 * log method goes through println, which repeats this check on each call.
 */
package net.vallara.ads.common.concurrent;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AdLog {
    private enum DebugState {
        NOT_SET,
        ENABLED,
        DISABLED
    }

    /**
     * initialized becomes true only after a successful certificate check. A failed lookup is
     * therefore retried on the next call and reports false in the meantime.
     */
    private static boolean initialized = false;
    private static boolean debuggable = false;

    private static void println(int priority, String tag, String msg) {
        if (isEnabled()) {
            Log.println(priority, tag, msg);
        }
    }

    public static void debug(String msg) {
        println(Log.DEBUG, "DefaultTag", msg);
    }


    public static void verbose(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    /**
     * NOT_SET defers to isDebugBuild; ENABLED and DISABLED override it.
     */
    private static DebugState state = DebugState.NOT_SET;

    public static boolean isEnabled() {
        return (state == DebugState.NOT_SET) ? isDebugBuild() : (state == DebugState.ENABLED);
    }

    public static void info(String msg) {
        println(Log.INFO, "DefaultTag", msg);
    }

    public static void debugWithTag(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static boolean isDebugBuild() {
        if (initialized) {
            return debuggable;
        }

        try {
            PackageManager packageManager = AppContext.getContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(AppContext.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is examined.
            byte[] signature = packageInfo.signatures[0].toByteArray();
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
            String dn = x509Cert.getIssuerDN().toString();

            debuggable = dn.contains("Android Debug");
            initialized = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return debuggable;
    }

    public static void warn(String msg) {
        println(Log.WARN, "DefaultTag", msg);
    }

    public static void infoWithTag(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void error(String msg) {
        println(Log.ERROR, "DefaultTag", msg);
    }

    public static void warnWithTag(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    /**
     * Fixed-tag helpers route through infoWithTag, so the same enablement check applies to them.
     */
    public static void logAd(String msg) {
        infoWithTag("GoldenEyeAd", msg);
    }

    public static void errorWithTag(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void logConfig(String msg) {
        infoWithTag("GoldenEyeConfig", msg);
    }

}

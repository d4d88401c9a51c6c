/*
 * Calls a content provider method through the application's ContentResolver, retrying while the
 * provider returns null.
 */
package net.vallara.ads.common.concurrent;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class ProviderCaller {

    /**
     * Tries up to three times, pausing 3 ms after each null result, then makes a fourth and final
     * call and returns its result, null or not. Any throwable, such as one from an unknown
     * provider or a null context, ends the attempts; the result is null at that point.
     */
    public static Bundle callWithRetry(Context context, Uri uri, String method, String arg, Bundle extras) {
        Bundle result = null;
        try {
            int count = 0;
            while (count < 3) {
                result = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
                if (result != null) {
                    return result;
                }
                count++;
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            result = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
        } catch (Throwable e) {
        }

        return result;
    }

    public static Bundle callWithRetry(Uri uri, String method, String arg, Bundle extras) {
        // Uses the context stored by AppContext; before one is set, the resulting
        // NullPointerException is absorbed and null is returned.
        return callWithRetry(AppContext.getContext(), uri, method, arg, extras);
    }

}

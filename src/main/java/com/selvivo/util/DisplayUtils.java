/*
 * Converts dp sizes to pixels and reports right-to-left layout, reading the application context's
 * resources through AppFramework. The density is computed once and cached for later conversions.
 */
package com.selvivo.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.tormerio.app.framework.AppFramework;

public class DisplayUtils {

    /**
     * Cached density; zero means it has not been computed yet.
     */
    private static float density;
    private static final String TAG = DisplayUtils.class.getSimpleName();

    public static float getDensity() {
        if (density > 0) {
            return density;
        }
        DisplayMetrics metrics = AppFramework.getContext().getResources().getDisplayMetrics();
        // The ratio of screen dpi to the default dpi; for example 480 / 160 gives 3.0.
        density = (float) metrics.densityDpi / ((float) DisplayMetrics.DENSITY_DEFAULT);
        return density;
    }


    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel, e.g. 1.5 dp at density 3.0 gives 4.5, which rounds to 5.
        return Math.round(getDensity() * dp);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isRtl() {
        final Resources resources = AppFramework.getContext().getResources();
        // On versions below JELLY_BEAN_MR1, the version check returns false before
        // getLayoutDirection, which those versions lack, is reached.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }
}

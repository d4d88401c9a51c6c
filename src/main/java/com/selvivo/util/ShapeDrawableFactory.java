/*
 * Builds rectangle GradientDrawables with a fill colour and rounded corners, then optionally wraps
 * them to show a press effect. The public method passes no per-corner radii. The private builder
 * applies the colour and radius, and then either wraps the drawable or returns it unchanged.
 */
package com.selvivo.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import com.selvivo.view.PressColorDrawable;

/**
 * This is a helper class for creating rounded rectangle drawables.
 * Include available pressing effect.
 */
public class ShapeDrawableFactory {

    /**
     * Uses one radius for all four corners; pressColor is used only when needRipple is true.
     */
    public static Drawable createDrawable(int backgroundColor, int pressColor, float cornerRadius, boolean isInList, boolean needRipple) {
        return createDrawableWithRadii(backgroundColor, pressColor, cornerRadius, null, isInList, needRipple);
    }

    private static Drawable createDrawableWithRadii(int backgroundColor, int pressColor, float cornerRadius,
                                                    float[] cornerRadii, boolean isInList, boolean needRipple) {
        GradientDrawable drawable = new GradientDrawable();

        drawable.setColor(backgroundColor);
        // A zero radius leaves GradientDrawable's square default in place.
        if (cornerRadius != 0) {
            drawable.setCornerRadius(cornerRadius);
        }
        // Per-corner radii are applied after the single radius, so they replace it when both are
        // given.
        if (cornerRadii != null) {
            drawable.setCornerRadii(cornerRadii);
        }
        drawable.setShape(GradientDrawable.RECTANGLE);

        if (needRipple) {
            // From Lollipop on, a RippleDrawable uses pressColor as the ripple and the shape as
            // its content. Earlier versions fall back to PressColorDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return new RippleDrawable(ColorStateList.valueOf(pressColor), drawable, null);
            } else {
                // Only list items pass pressColor to PressColorDrawable; other callers get the
                // one-argument constructor.
                if (isInList) {
                    return new PressColorDrawable(drawable, pressColor);
                } else {
                    return new PressColorDrawable(drawable);
                }
            }
        }

        return drawable;
    }

}

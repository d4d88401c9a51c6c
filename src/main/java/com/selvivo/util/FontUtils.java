/*
 * Turns font choices into Typeface objects in two ways. Font maps each constant to a font
 * resource, and getTypeface reads that resource's string as a family name and creates the typeface
 * by name and style. getTypefaceByFileName loads font files from assets and keeps each result in a
 * static map keyed by file name.
 */
package com.selvivo.util;

import android.graphics.Typeface;

import com.selvivo.R;
import com.tormerio.app.framework.AppFramework;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces for TypefacedTextView: the font resources (each names a font family) and font files in assets.
 */
public class FontUtils {
    /**
     * Shared cache guarded by the synchronized getTypefaceByFileName; a failed load is never
     * stored, so it is tried again on the next call.
     */
    private static final Map<String, Typeface> fileTypefaces = new HashMap<>();

    public enum Font {
        ROBOTO_REGULAR(R.font.roboto_regular),
        ROBOTO_MEDIUM(R.font.roboto_medium),
        ROBOTO_BLACK(R.font.roboto_black);

        private final int resId;

        Font(int resId) {
            this.resId = resId;
        }

        /**
         * Linear search over the constants; an unknown resource id gives null, which getTypeface
         * returns as a null typeface.
         */
        public static Font fromResId(int resId) {
            for (Font font : values()) {
                if (font.resId == resId) {
                    return font;
                }
            }
            return null;
        }
    }

    public static Typeface getTypeface(Font font, int style) {
        if (font == null) {
            return null;
        }
        return Typeface.create(AppFramework.getContext().getString(font.resId), style);
    }

    public static synchronized Typeface getTypefaceByFileName(String fileName) {
        Typeface typeface = fileTypefaces.get(fileName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(AppFramework.getContext().getAssets(), fileName);
                fileTypefaces.put(fileName, typeface);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return typeface;
    }
}

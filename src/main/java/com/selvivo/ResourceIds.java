/*
 * Integer constants that name font and styleable resources, grouped in two nested holder classes.
 * Each styleable array lists attribute ids, and each companion int gives the position of one
 * attribute inside that array. Code reading the obtained attributes passes these positions rather
 * than the ids themselves.
 */
package com.selvivo;

/**
 * Resource ids used by this library.
 */

public final class ResourceIds {

    /**
     * One resource id per font entry, plus one message id kept in the same holder; these are plain
     * values that are not grouped into arrays.
     */
    static public final class FontIds {
        public static final int custom_font_black=0x7f080086;
        public static final int custom_font_bold=0x7f080087;
        public static final int custom_font_light=0x7f080088;
        public static final int custom_font_regular=0x7f080089;
        public static final int custom_font_regular_condensed=0x7f08008a;
        public static final int custom_font_semibold=0x7f08008b;
        public static final int custom_font_thin=0x7f08008c;
        public static final int roboto_black=0x7f0800a9;
        public static final int roboto_condensed=0x7f0800aa;
        public static final int roboto_light=0x7f0800ab;
        public static final int roboto_medium=0x7f0800ac;
        public static final int roboto_regular=0x7f0800ad;
        public static final int roboto_thin=0x7f0800ae;
        public static final int setting_device_not_support_message=0x7f0800af;
    }

    /**
     * Arrays and index constants come in pairs: the name of an index constant is the array name,
     * an underscore, then the attribute name, and its value must match that attribute's slot in
     * the array.
     */
    static public final class StyleableIds {
        /**
         * Single-attribute arrays such as this one and FixedRatioLayout have their only attribute
         * at index 0.
         */
        public static final int[] ClickEffectLayout={0x7f0100e9};
        public static final int ClickEffectLayout_click_radius=0;
        public static final int[] FixedRatioLayout={0x7f0100f6};
        public static final int FixedRatioLayout_aspectRatio=0;
        public static final int[] RatioRoundAttr={0x7f01011e, 0x7f01011f};
        public static final int RatioRoundAttr_super_apps_base=0;
        public static final int RatioRoundAttr_super_apps_ratio=1;
        public static final int[] RoundCornerContainer={0x7f01012b, 0x7f01012c};
        public static final int RoundCornerContainer_radiusX=0;
        public static final int RoundCornerContainer_radiusY=1;
        /**
         * Eight attribute ids, addressed by indexes 0 to 7; for example ShapeImageView_shape is 0
         * and ShapeImageView_border_color is 7, so the constants are not declared in index order.
         */
        public static final int[] ShapeImageView={0x7f01013f, 0x7f010140, 0x7f010141, 0x7f010142, 0x7f010143, 0x7f010144, 0x7f010145, 0x7f010146};
        public static final int ShapeImageView_border_color=7;
        public static final int ShapeImageView_border_size=6;
        public static final int ShapeImageView_radius=1;
        public static final int ShapeImageView_radius_leftBottom=3;
        public static final int ShapeImageView_radius_leftTop=2;
        public static final int ShapeImageView_radius_rightBottom=5;
        public static final int ShapeImageView_radius_rightTop=4;
        public static final int ShapeImageView_shape=0;
        /**
         * Five attribute ids; typefaceFileName is slot 0 and drawable_height is slot 4.
         */
        public static final int[] TypefacedTextView={0x7f010166, 0x7f010167, 0x7f010168, 0x7f010169, 0x7f01016a};
        public static final int TypefacedTextView_drawable_height=4;
        public static final int TypefacedTextView_drawable_width=3;
        public static final int TypefacedTextView_font_style=2;
        public static final int TypefacedTextView_typeface=1;
        public static final int TypefacedTextView_typefaceFileName=0;
    }
}

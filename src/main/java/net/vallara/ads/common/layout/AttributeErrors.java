/*
 * Formats layout-attribute problems into readable messages: an attribute a view class doesn't
 * support, an invalid value (optionally with a detail), an invalid type, or a missing font. Each
 * message goes through report, which logs it as an error tagged with this class's name.
 */
package net.vallara.ads.common.layout;

import android.view.View;

import net.vallara.ads.common.concurrent.AdLog;

class AttributeErrors {
    static void logUnsupported(View view, ViewProperty viewProperty) {
        report(String.format("Unsupported attribute for %s : %s", view.getClass().getSimpleName(), viewProperty.getName()));
    }

    private static void report(String msg) {
        AdLog.errorWithTag(AttributeErrors.class.getName(), msg);
    }

    static void logInvalidValue(ViewProperty viewProperty) {
        report(String.format("Invalid attribute value : %s", viewProperty.toString()));
    }

    static void logInvalidValueWith(ViewProperty viewProperty, String s) {
        report(String.format("Invalid attribute value : %s : %s", viewProperty.toString(), s));
    }

    static void logInvalidType(ViewProperty viewProperty) {
        report(String.format("Invalid attribute type : %s", viewProperty.toString()));
    }

    /**
     * A missing font is reported as an invalid value with fixed detail text, so it shares that
     * message format.
     */
    static void logFontNotFound(ViewProperty viewProperty) {
        logInvalidValueWith(viewProperty, "Font not found");
    }
}

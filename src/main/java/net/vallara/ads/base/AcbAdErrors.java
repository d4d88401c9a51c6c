/*
 * Builds ErrorInfo values for ad failures in three ways: a numeric code with a fixed message
 * table, a code with a caller's message, or a vendor failure folded under VENDOR_ERROR with the
 * vendor name prefixed. The many public names are aliases that forward to the four create
 * overloads. describe() flattens an error into one string for statistics.
 */
package net.vallara.ads.base;

import android.text.TextUtils;

import net.vallara.ads.common.concurrent.ErrorInfo;

/**
 * 广告错误码。各处用不同的名字调用同一类错误,这里全部保留。
 */
public final class AcbAdErrors {

    /**
     * 厂商 SDK 报告的错误
     */
    public static final int VENDOR_ERROR = 10;

    private AcbAdErrors() {
    }

    /**
     * Codes absent from the table, such as 7, fall to the default branch and read "error 7".
     */
    private static String getMessage(int code) {
        switch (code) {
            case 0:
                return "unknown error";
            case 1:
                return "invalid request";
            case 2:
                return "placement not configured";
            case 3:
                return "no load task started";
            case 4:
                return "load timeout";
            case 9:
                return "unexpected exception";
            case 11:
                return "create_adapter_failed";
            case 15:
                return "placement id is empty";
            case 16:
                return "ad size is not supported";
            case 17:
                return "mediated vendor not found";
            case 20:
                return "ad is null";
            case 22:
                return "vendor sdk is not initialized";
            default:
                return "error " + code;
        }
    }

    // by code

    public static ErrorInfo create(int code) {
        return new ErrorInfo(code, getMessage(code));
    }

    public static ErrorInfo fromCode(int code) {
        return create(code);
    }

    // code + message

    public static ErrorInfo create(int code, String message) {
        // A null or empty message falls back to the table, so create(4, "") gives "load timeout".
        return new ErrorInfo(code, TextUtils.isEmpty(message) ? getMessage(code) : message);
    }

    public static ErrorInfo fromCodeWithMessage(int code, String message) {
        return create(code, message);
    }

    public static ErrorInfo fromCodeMessage(int code, String message) {
        return create(code, message);
    }

    public static ErrorInfo fromCodeAndMessage(int code, String message) {
        return create(code, message);
    }

    public static ErrorInfo createWithMessage(int code, String message) {
        return create(code, message);
    }

    // vendor + vendor code

    public static ErrorInfo create(String vendor, int vendorCode) {
        // The vendor's own code survives only in the text: vendor "Demo" with code 3 gives code 10
        // and the message "Demo error: 3".
        return new ErrorInfo(VENDOR_ERROR, vendor + " error: " + vendorCode);
    }

    public static ErrorInfo fromVendorCode(String vendor, int vendorCode) {
        return create(vendor, vendorCode);
    }

    // vendor + vendor message

    public static ErrorInfo create(String vendor, String message) {
        return new ErrorInfo(VENDOR_ERROR, vendor + " error: " + message);
    }

    public static ErrorInfo fromVendor(String vendor, String message) {
        return create(vendor, message);
    }

    public static ErrorInfo fromVendorMessage(String vendor, String message) {
        return create(vendor, message);
    }

    public static ErrorInfo fromAdapterMessage(String vendor, String message) {
        return create(vendor, message);
    }

    public static ErrorInfo createVendorError(String vendor, String message) {
        return create(vendor, message);
    }

    /**
     * 用于统计的失败原因
     */
    public static String describe(ErrorInfo errorInfo) {
        // Null yields an empty string rather than throwing, so callers may pass a missing error
        // straight through.
        if (errorInfo == null) {
            return "";
        }
        // Joins code and message with an underscore, as in "4_load timeout".
        return errorInfo.getCode() + "_" + errorInfo.getMessage();
    }
}

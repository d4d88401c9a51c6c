/*
 * Carries an error code, a message and an optional extras map, and renders them as one line for
 * logging.
 */
package net.vallara.ads.common.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ErrorInfo {
    private int code;
    private String message;

    /**
     * Left null by the two-argument constructor, and getExtras creates an empty map on first
     * access. A map passed to the constructor is stored by reference, so changes made through
     * getExtras also appear in the caller's map.
     */
    private Map<String, Object> extras;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorInfo(int code, String message, Map<String, Object> extras) {
        this.code = code;
        this.message = message;
        this.extras = extras;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getExtras() {
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        return extras;
    }

    @Override
    public String toString() {
        // Example: code 3, message "timeout" and one extra retry→2 render as ErrorCode:[3]
        // ErrorMessage:[timeout]  Key:[retry]--->[2].
        StringBuilder stringBuilder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", code, message));
        if (extras != null && !extras.isEmpty()) {
            Set<Map.Entry<String, Object>> entrySet = extras.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                stringBuilder.append("  Key:[").append(entry.getKey()).append("]--->[").append(entry.getValue() == null ? "null" : entry.getValue()).append("]");
            }
        }
        return stringBuilder.toString();
    }
}

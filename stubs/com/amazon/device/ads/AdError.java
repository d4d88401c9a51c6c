// Stand-in for Amazon Publisher Services' (DTB) AdError, which no registry serves.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

// Stand-in for the MoPub SDK's MoPubErrorCode (com.mopub.mobileads), which no registry serves.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL("No ads found.");

    private final String message;

    MoPubErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}

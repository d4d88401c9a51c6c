// Stand-in for the MoPub SDK's RequestParameters (com.mopub.nativeads), which no registry serves: the assets and keywords of a native request.
package com.mopub.nativeads;

import java.util.EnumSet;

/**
 * Holds the keywords and a copy of the desired asset set that a native request is built with.
 */
public class RequestParameters {

    public enum NativeAdAsset {
        TITLE,
        TEXT,
        ICON_IMAGE,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT
    }

    final String keywords;
    final EnumSet<NativeAdAsset> desiredAssets;

    private RequestParameters(Builder builder) {
        this.keywords = builder.keywords;
        this.desiredAssets = builder.desiredAssets;
    }

    public static class Builder {
        private String keywords;
        private EnumSet<NativeAdAsset> desiredAssets;

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = EnumSet.copyOf(desiredAssets);
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}

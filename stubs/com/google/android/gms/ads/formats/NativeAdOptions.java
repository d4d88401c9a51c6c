// Stand-in for Google Mobile Ads' NativeAdOptions (play-services-ads 15), which no registry serves: keeps what it is given.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {

    private final boolean returnUrlsForImageAssets;
    private final int imageOrientation;
    private final boolean requestMultipleImages;
    private final int adChoicesPlacement;
    private final VideoOptions videoOptions;

    private NativeAdOptions(Builder builder) {
        returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
        imageOrientation = builder.imageOrientation;
        requestMultipleImages = builder.requestMultipleImages;
        adChoicesPlacement = builder.adChoicesPlacement;
        videoOptions = builder.videoOptions;
    }

    public static final class Builder {
        private boolean returnUrlsForImageAssets;
        private int imageOrientation;
        private boolean requestMultipleImages;
        private int adChoicesPlacement = 1;
        private VideoOptions videoOptions;

        public Builder setReturnUrlsForImageAssets(boolean returnUrlsForImageAssets) {
            this.returnUrlsForImageAssets = returnUrlsForImageAssets;
            return this;
        }

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}

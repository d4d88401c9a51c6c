// Stand-in for Amazon Publisher Services' (DTB) DTBAdUtil, which no registry serves: the Ad Manager request that carries a bid.
package com.amazon.device.ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public enum DTBAdUtil {
    INSTANCE;

    // The bid's targeting is its keywords; without a price there is nothing to add.
    public PublisherAdRequest.Builder createPublisherAdRequestBuilder(DTBAdResponse response) {
        return new PublisherAdRequest.Builder();
    }
}

// Stand-in for Amazon Publisher Services' (DTB) DTBAdResponse, which no registry serves: the answer for the slots asked for, with no bid price.
package com.amazon.device.ads;

import java.util.List;

public class DTBAdResponse {
    private final List<DTBAdSize> sizes;

    DTBAdResponse(List<DTBAdSize> sizes) {
        this.sizes = sizes;
    }

    // Keywords carry the bid's price points; there is no bidder, so there are none.
    public String getMoPubKeywords() {
        return "";
    }
}

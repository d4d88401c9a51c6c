// Stand-in for Amazon Publisher Services' (DTB) DTBAdCallback, which no registry serves.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}

// Stand-in for Amazon Publisher Services' (DTB) DTBAdLoader, which no registry serves.
package com.amazon.device.ads;

public interface DTBAdLoader {
    void setSizes(DTBAdSize... sizes);

    void loadAd(DTBAdCallback callback);

    void stop();
}

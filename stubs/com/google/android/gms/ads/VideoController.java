// Stand-in for Google Mobile Ads' VideoController (play-services-ads 15), which no registry serves.
package com.google.android.gms.ads;

public final class VideoController {

    // The stand-in's native ads carry no video.
    public boolean hasVideoContent() {
        return false;
    }
}

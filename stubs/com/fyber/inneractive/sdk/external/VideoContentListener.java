// Stand-in for Fyber Marketplace's (Inneractive) VideoContentListener, which no registry serves.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int totalDuration, int currentPosition);

    void onPlayerError();

    void onCompleted();
}

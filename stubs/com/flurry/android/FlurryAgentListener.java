// Stand-in for the Flurry Analytics SDK (com.flurry.android), which no registry serves: the session listener.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}

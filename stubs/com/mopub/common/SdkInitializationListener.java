// Stand-in for the MoPub SDK's SdkInitializationListener (com.mopub.common), which no registry serves.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}

// Stand-in for the Smaato SOMA SDK's VASTAdListener (com.smaato.soma.video), which no registry serves.
package com.smaato.soma.video;

public interface VASTAdListener {
    void onReadyToShow();

    void onWillShow();

    void onWillOpenLandingPage();

    void onWillClose();

    void onFailedToLoadAd();
}

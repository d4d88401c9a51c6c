// Stand-in for the Smaato SOMA SDK's BannerStateListener (com.smaato.soma), which no registry serves.
package com.smaato.soma;

public interface BannerStateListener {
    void onWillOpenLandingPage(BaseView baseView);

    void onWillCloseLandingPage(BaseView baseView);
}

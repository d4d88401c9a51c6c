// Stand-in for the Smaato SOMA SDK's AdListenerInterface (com.smaato.soma), which no registry serves.
package com.smaato.soma;

public interface AdListenerInterface {
    void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface receivedBanner);
}

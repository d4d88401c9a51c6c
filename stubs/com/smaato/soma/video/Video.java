// Stand-in for the Smaato SOMA SDK's Video (com.smaato.soma.video), which no registry serves: the VAST ad is received like a banner (no video in it) and shown in an empty full-screen VASTAdActivity.
package com.smaato.soma.video;

import android.content.Context;

import com.smaato.soma.interstitial.Interstitial;

public class Video extends Interstitial {

    public Video(Context context) {
        super(context, VASTAdActivity.class);
    }

    public void setVastAdListener(VASTAdListener vastAdListener) {
        setInterstitialAdListener(vastAdListener);
    }

    // With auto close the player closes when the video ends; there is no video here to end.
    public void disableAutoClose(boolean autoCloseDisabled) {
    }
}

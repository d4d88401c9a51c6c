// Stand-in for the Smaato SOMA SDK's VASTAdListener (com.smaato.soma.video), which no registry serves.
package com.smaato.soma.video;

import com.smaato.soma.interstitial.InterstitialAdListener;

// The same events as an interstitial's.
public interface VASTAdListener extends InterstitialAdListener {
}

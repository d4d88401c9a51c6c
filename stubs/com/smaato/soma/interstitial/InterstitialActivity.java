// Stand-in for the Smaato SOMA SDK's InterstitialActivity (com.smaato.soma.interstitial), which no registry serves: the full-screen activity an interstitial is shown in, here with no creative.
package com.smaato.soma.interstitial;

import standin.FullScreenAdActivity;

public class InterstitialActivity extends FullScreenAdActivity {
}

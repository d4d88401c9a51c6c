// Stand-in for the MoPub SDK's MoPubActivity (com.mopub.mobileads), which no registry serves: the full-screen activity an interstitial is shown in, here with no creative.
package com.mopub.mobileads;

import standin.FullScreenAdActivity;

public class MoPubActivity extends FullScreenAdActivity {
}

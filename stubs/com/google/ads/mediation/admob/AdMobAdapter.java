// Stand-in for the AdMob mediation adapter class of Google Mobile Ads (play-services-ads 15), which no registry serves: only the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

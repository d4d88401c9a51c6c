// Stand-in for Google Mobile Ads' RewardItem (play-services-ads 15), which no registry serves: the reward's type and amount are set on the ad server, which the stand-in does not have.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}

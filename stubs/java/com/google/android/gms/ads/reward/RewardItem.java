// Stand-in for Google Mobile Ads: the reward (type and amount) of a fully watched rewarded video.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}

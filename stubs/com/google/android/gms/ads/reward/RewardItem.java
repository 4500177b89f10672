// Stand-in for the Google Mobile Ads SDK's reward: GameActivity reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}

// Stand-in for com.safedk.android.internal.special.SpecialsBridge (SafeDK): calls straight through to the
// wrapped ad show call.
package com.safedk.android.internal.special;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class SpecialsBridge {
    private SpecialsBridge() {
    }

    public static void rewardedVideoAdShow(RewardedVideoAd ad) {
        ad.show();
    }

    public static void interstitialAdShow(InterstitialAd ad) {
        ad.show();
    }
}

// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads): no ad network; loads complete locally.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd.LocalRewardedVideoAd();
    }
}

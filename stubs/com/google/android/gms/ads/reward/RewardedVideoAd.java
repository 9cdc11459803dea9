// Stand-in for com.google.android.gms.ads.reward.RewardedVideoAd (Google Mobile Ads): loads complete locally;
// show() plays no video and reports opened, started, completed, rewarded (one unit) and closed, in that order,
// on the main looper. No ad network is contacted.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest request);

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();

    boolean isLoaded();

    void show();

    void destroy();

    /** The stand-in implementation handed out by MobileAds.getRewardedVideoAdInstance. */
    final class LocalRewardedVideoAd implements RewardedVideoAd {
        private final Handler main = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private boolean loading;
        private boolean loaded;

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            if (loading || loaded) return;
            loading = true;
            main.post(() -> {
                loading = false;
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            });
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public RewardedVideoAdListener getRewardedVideoAdListener() {
            return listener;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            final RewardItem reward = new RewardItem() {
                @Override
                public String getType() {
                    return "reward";
                }

                @Override
                public int getAmount() {
                    return 1;
                }
            };
            main.post(() -> { if (listener != null) listener.onRewardedVideoAdOpened(); });
            main.post(() -> { if (listener != null) listener.onRewardedVideoStarted(); });
            main.post(() -> { if (listener != null) listener.onRewardedVideoCompleted(); });
            main.post(() -> { if (listener != null) listener.onRewarded(reward); });
            main.post(() -> { if (listener != null) listener.onRewardedVideoAdClosed(); });
        }

        @Override
        public void destroy() {
            loading = false;
            loaded = false;
            main.removeCallbacksAndMessages(null);
        }
    }
}

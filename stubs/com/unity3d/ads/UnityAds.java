// Stand-in for com.unity3d.ads.UnityAds (Unity Ads 3.x): no ad network; after initialize every placement is
// ready, and show() reports start then finish (COMPLETED) to the listeners on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class UnityAds {
    public enum FinishState {ERROR, SKIPPED, COMPLETED}

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    private static final List<IUnityAdsListener> LISTENERS = new ArrayList<>();
    private static boolean initialized;
    private static String gameId;
    private static boolean testMode;

    private UnityAds() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static synchronized List<IUnityAdsListener> listeners() {
        return new ArrayList<>(LISTENERS);
    }

    public static synchronized void addListener(IUnityAdsListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static synchronized void removeListener(IUnityAdsListener listener) {
        LISTENERS.remove(listener);
    }

    public static void initialize(Activity activity, String id, boolean test) {
        if (id == null || id.isEmpty()) {
            post(() -> {
                for (IUnityAdsListener l : listeners()) l.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "empty game id");
            });
            return;
        }
        synchronized (UnityAds.class) {
            gameId = id;
            testMode = test;
            initialized = true;
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Any non-null placement is ready once initialized in this stub, unlike Unity Ads, which needs
     * that placement's ad loaded first.
     */
    public static synchronized boolean isReady(String placementId) {
        return initialized && placementId != null;
    }

    /**
     * No ad plays in this stub: the activity is ignored, and listeners get a start and then a
     * COMPLETED finish.
     */
    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            post(() -> {
                for (IUnityAdsListener l : listeners()) l.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "not ready: " + placementId);
            });
            return;
        }
        post(() -> {
            for (IUnityAdsListener l : listeners()) l.onUnityAdsStart(placementId);
        });
        post(() -> {
            for (IUnityAdsListener l : listeners()) l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}

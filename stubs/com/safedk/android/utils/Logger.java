// Stand-in for com.safedk.android.utils.Logger (SafeDK, injected by AppLovin's build plugin): logs to logcat.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}

// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Google Analytics for Firebase): nothing is
// uploaded; the events, current screen and user properties are kept in memory and written to the log.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private final List<Object[]> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private String currentScreen;

    private FirebaseAnalytics() {
    }

    /**
     * The context argument is ignored.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Any event name is kept here, whereas the SDK drops events whose names are too long, reserved
     * or badly formed.
     */
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? null : new Bundle(params);
        synchronized (this) {
            events.add(new Object[]{name, copy});
        }
        Log.v(TAG, "Logging event: name=" + name + ", params=" + copy);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        synchronized (this) {
            currentScreen = screenName;
        }
        Log.v(TAG, "Setting current screen to name, class: " + screenName + ", "
                + (screenClassOverride != null ? screenClassOverride : activity != null ? activity.getClass().getSimpleName() : null));
    }

    public void setUserProperty(String name, String value) {
        synchronized (this) {
            userProperties.put(name, value);
        }
        Log.v(TAG, "Setting user property: " + name + ", " + value);
    }
}

// Stand-in for com.google.android.gms.location.ActivityTransitionResult (Play services activity recognition):
// transition events carried in an Intent (nothing on this machine produces them; writeTo puts a result
// into an Intent for whoever plays the recognition service, e.g. a test).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTransitionResult {
    public static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_TRANSITION_ACTIVITY_TYPES";
    public static final String EXTRA_TRANSITIONS = "com.google.android.gms.location.EXTRA_TRANSITION_TYPES";
    public static final String EXTRA_TIMES = "com.google.android.gms.location.EXTRA_TRANSITION_TIMES";

    private final List<ActivityTransitionEvent> events;

    public ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITIONS);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        List<ActivityTransitionEvent> list = new ArrayList<>();
        for (int i = 0; types != null && i < types.length; i++) {
            list.add(new ActivityTransitionEvent(types[i],
                    transitions != null && i < transitions.length ? transitions[i] : ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                    times != null && i < times.length ? times[i] : 0L));
        }
        return new ActivityTransitionResult(list);
    }

    /** Stand-in helper: puts this result into intent as the extras that extractResult reads. */
    public void writeTo(Intent intent) {
        int n = events.size();
        int[] types = new int[n];
        int[] transitions = new int[n];
        long[] times = new long[n];
        for (int i = 0; i < n; i++) {
            types[i] = events.get(i).getActivityType();
            transitions[i] = events.get(i).getTransitionType();
            times[i] = events.get(i).getElapsedRealTimeNanos();
        }
        intent.putExtra(EXTRA_TYPES, types);
        intent.putExtra(EXTRA_TRANSITIONS, transitions);
        intent.putExtra(EXTRA_TIMES, times);
    }
}

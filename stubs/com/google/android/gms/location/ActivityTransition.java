// Stand-in for com.google.android.gms.location.ActivityTransition (Play services activity recognition): transition kinds.
package com.google.android.gms.location;

public class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private ActivityTransition() {
    }
}

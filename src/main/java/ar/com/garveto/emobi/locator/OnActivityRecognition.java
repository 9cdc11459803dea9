/*
 * Receives activity recognition transition broadcasts from Google Play services. For each
 * transition event it logs the activity type and whether it was entered or exited, both as
 * readable names, with the local time in HH:mm:ss. It does nothing beyond logging.
 */
package ar.com.garveto.emobi.locator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OnActivityRecognition extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Date hoy = new Date();

        Log.d("OnActivityRecognition", " ARx onReceive");

        // Broadcasts without a transition result are ignored.
        if (ActivityTransitionResult.hasResult(intent)) {

            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            for (ActivityTransitionEvent event : result.getTransitionEvents()) {

                String activity = activityName(event.getActivityType());
                String transitionType = transitionName(event.getTransitionType());

                // The logged time is when this broadcast was handled, formatted in Locale.US, not
                // a time read from the event.
                Log.d("OnActivityRecognition", " ARx --> " + activity + " (" + transitionType + ")" + "   " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));

            }
        }
    }

    /**
     * Maps ACTIVITY_TRANSITION_ENTER and ACTIVITY_TRANSITION_EXIT to names; any other value gives
     * "UNKNOWN".
     */
    private static String transitionName(int transitionType) {
        switch (transitionType) {
            case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
                return "ENTER";
            case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
                return "EXIT";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Maps DetectedActivity codes to their names. The default "UNKNOWN 2" marks a code not listed
     * here, so it can be told apart from DetectedActivity.UNKNOWN.
     */
    private static String activityName(int type) {
        switch (type) {

            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.UNKNOWN:
                return "UNKNOWN";
            default:
                return "UNKNOWN 2";
        }
    }
}

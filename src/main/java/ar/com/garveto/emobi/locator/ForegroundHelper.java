package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.location.Location;

import ar.com.garveto.emobi.locator.models.PreferencesStore;

/**
 * Small helpers of the foreground location services (LocationUpdatesService2, 3, GeneralPL).
 */
public class ForegroundHelper {

    /**
     * "(lat, lng)" of a fix, or "Unknown location" when there is none.
     */
    public static String describeLocation(Location location) {
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    /**
     * Whether a service whose last client unbinds should go on in the foreground: while the user
     * shares location, i.e. "configCompartirUbicacionGeneral" is not "no" (the rule
     * OnAlarmReceiveGeneral uses to start the location service).
     */
    public static boolean shouldRunInForeground(Context context) {
        return !new PreferencesStore().getComun(context, "configCompartirUbicacionGeneral").equalsIgnoreCase("no");
    }
}

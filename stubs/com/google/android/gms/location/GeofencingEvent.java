// Stand-in for com.google.android.gms.location.GeofencingEvent (Play services location): reads a geofence
// transition from the Intent delivered to the fence's PendingIntent. createIntent builds such an Intent
// (used by GeofencingClient.deliverTransition, and usable by tests or a host playing the location service).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_GEOFENCE_ERROR_CODE";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_REQUEST_IDS";
    public static final String EXTRA_LATITUDES = "com.google.android.gms.location.EXTRA_GEOFENCE_LATITUDES";
    public static final String EXTRA_LONGITUDES = "com.google.android.gms.location.EXTRA_GEOFENCE_LONGITUDES";
    public static final String EXTRA_RADII = "com.google.android.gms.location.EXTRA_GEOFENCE_RADII";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> fences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = fences;
        this.triggeringLocation = location;
    }

    /** Returns null when the Intent carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        int error = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        if (error != -1) {
            return new GeofencingEvent(error, -1, null, null);
        }
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (transition == -1) return null;
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        double[] lats = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
        double[] lngs = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
        float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
        List<Geofence> fences = new ArrayList<>();
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                // Unlike the library, whose event hands back the fences as they were registered,
                // each fence here is rebuilt from parallel arrays using the event's transition,
                // and a missing latitude, longitude or radius becomes 0.
                fences.add(new Geofence.SimpleGeofence(ids[i],
                        lats != null && i < lats.length ? lats[i] : 0,
                        lngs != null && i < lngs.length ? lngs[i] : 0,
                        radii != null && i < radii.length ? radii[i] : 0f,
                        transition, 0));
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(-1, transition, Collections.unmodifiableList(fences), location);
    }

    /**
     * Stand-in helper: the Intent that fromIntent reads for a transition of the given fences at the given
     * location. Send it as the fill-in Intent of the PendingIntent the fences were registered with.
     */
    public static Intent createIntent(int transition, List<Geofence> fences, Location triggeringLocation) {
        Intent intent = new Intent();
        int n = fences.size();
        String[] ids = new String[n];
        double[] lats = new double[n];
        double[] lngs = new double[n];
        float[] radii = new float[n];
        for (int i = 0; i < n; i++) {
            Geofence g = fences.get(i);
            ids[i] = g.getRequestId();
            lats[i] = g.getLatitude();
            lngs[i] = g.getLongitude();
            radii[i] = g.getRadius();
        }
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putExtra(EXTRA_REQUEST_IDS, ids);
        intent.putExtra(EXTRA_LATITUDES, lats);
        intent.putExtra(EXTRA_LONGITUDES, lngs);
        intent.putExtra(EXTRA_RADII, radii);
        intent.putExtra(EXTRA_TRIGGERING_LOCATION, triggeringLocation);
        return intent;
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}

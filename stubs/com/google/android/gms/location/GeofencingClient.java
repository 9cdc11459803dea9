// Stand-in for com.google.android.gms.location.GeofencingClient (Play services location): keeps the registered
// fences with their PendingIntent (process-wide, as the system service does). No monitoring runs by itself:
// a transition is delivered with deliverTransition (or by sending GeofencingEvent.createIntent(..) through
// the fence's PendingIntent).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    static final int MAX_GEOFENCES = 100;

    private static final class Registration {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registration(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    /** requestId -> registration; a fence added again under the same id replaces the old one. */
    private static final Map<String, Registration> FENCES = new LinkedHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Fails with GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION while the app lacks ACCESS_FINE_LOCATION, as the service does. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        boolean fine = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        int code = fine ? add(request, pendingIntent) : GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION;
        if (code != GeofenceStatusCodes.SUCCESS) {
            return Tasks.forException(new com.google.android.gms.common.api.ApiException(
                    new com.google.android.gms.common.api.Status(code)));
        }
        return Tasks.forResult(null);
    }

    static int add(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (FENCES) {
            int newIds = 0;
            for (Geofence g : request.getGeofences()) {
                if (!FENCES.containsKey(g.getRequestId())) newIds++;
            }
            if (FENCES.size() + newIds > MAX_GEOFENCES) return GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES;
            for (Geofence g : request.getGeofences()) {
                FENCES.put(g.getRequestId(), new Registration(g, pendingIntent));
            }
        }
        return GeofenceStatusCodes.SUCCESS;
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            for (Iterator<Registration> it = FENCES.values().iterator(); it.hasNext(); ) {
                if (it.next().pendingIntent.equals(pendingIntent)) it.remove();
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (FENCES) {
            for (String id : requestIds) FENCES.remove(id);
        }
        return Tasks.forResult(null);
    }

    /** Stand-in state: the fences registered now, in the order added. */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (FENCES) {
            List<Geofence> out = new ArrayList<>();
            for (Registration r : FENCES.values()) out.add(r.geofence);
            return Collections.unmodifiableList(out);
        }
    }

    /**
     * Stand-in hook (for tests or a host playing the location service): reports a transition of the
     * registered fence requestId at location, through the PendingIntent it was registered with.
     * Returns false when no such fence is registered or its PendingIntent was cancelled.
     */
    public static boolean deliverTransition(Context context, String requestId, int transition, Location location) {
        Registration r;
        synchronized (FENCES) {
            r = FENCES.get(requestId);
        }
        if (r == null) return false;
        try {
            r.pendingIntent.send(context, 0,
                    GeofencingEvent.createIntent(transition, Collections.singletonList(r.geofence), location));
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}

// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Play services location): fixes
// come from Android's LocationManager (GPS, network and fused providers), so a location set on this machine
// (e.g. Robolectric's ShadowLocationManager) reaches the app.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String TAG = "FusedLocationStandIn";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};
    /** Registrations are process-wide (as in the system service), keyed by callback or PendingIntent. */
    private static final Map<Object, LocationListener> REGISTERED = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> providers(LocationRequest request) {
        LocationManager lm = manager();
        List<String> all = lm.getAllProviders();
        List<String> out = new ArrayList<>();
        for (String p : PROVIDERS) {
            if (!all.contains(p)) continue;
            // PRIORITY_NO_POWER registers no provider at all here, so such a request never gets
            // fixes, whereas the library passes on fixes that other clients' requests produce.
            if (request != null && request.getPriority() == LocationRequest.PRIORITY_NO_POWER) continue;
            if (request != null && request.getPriority() == LocationRequest.PRIORITY_LOW_POWER
                    && LocationManager.GPS_PROVIDER.equals(p)) continue;
            out.add(p);
        }
        return out;
    }

    public Task<Location> getLastLocation() {
        LocationManager lm = manager();
        Location best = null;
        for (String p : providers(null)) {
            Location l;
            try {
                l = lm.getLastKnownLocation(p);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return Tasks.forResult(best);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        register(request, callback, new Listener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        }, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        register(request, pendingIntent, new Listener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fill = new Intent();
                LocationResult.create(Collections.singletonList(location)).writeTo(fill);
                try {
                    pendingIntent.send(context, 0, fill);
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "PendingIntent cancelled; dropping its location updates");
                    unregister(pendingIntent);
                }
            }
        }, null);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        unregister(pendingIntent);
        return Tasks.forResult(null);
    }

    private void register(LocationRequest request, Object key, LocationListener listener, Looper looper) {
        unregister(key);   // a new request for the same callback / PendingIntent replaces the old one
        LocationManager lm = manager();
        // A null looper means the main looper here, whereas the library calls back on the calling
        // thread's looper.
        Looper l = looper != null ? looper : Looper.getMainLooper();
        // The request's interval is not used: only the fastest interval sets the LocationManager
        // minimum time, and each provider's fix arrives alone in its own one-location result
        // instead of at the requested interval.
        long minTime = Math.max(0, request.getFastestInterval());
        for (String p : providers(request)) {
            lm.requestLocationUpdates(p, minTime, request.getSmallestDisplacement(), listener, l);
        }
        synchronized (REGISTERED) {
            REGISTERED.put(key, listener);
        }
    }

    private void unregister(Object key) {
        LocationListener old;
        synchronized (REGISTERED) {
            old = REGISTERED.remove(key);
        }
        if (old != null) manager().removeUpdates(old);
    }

    private abstract static class Listener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}

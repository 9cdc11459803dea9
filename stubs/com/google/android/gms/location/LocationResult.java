// Stand-in for com.google.android.gms.location.LocationResult (Play services location): a batch of fixes,
// handed to a LocationCallback or carried as an Intent extra to a PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    /** Intent extra holding the fixes (an ArrayList of android.location.Location). */
    public static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations == null ? Collections.<Location>emptyList() : locations);
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATION_RESULT);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        ArrayList<Location> list = intent.getParcelableArrayListExtra(EXTRA_LOCATION_RESULT);
        return list == null ? null : new LocationResult(list);
    }

    /** Puts this result into an Intent as the extra that extractResult reads. */
    void writeTo(Intent intent) {
        intent.putParcelableArrayListExtra(EXTRA_LOCATION_RESULT, new ArrayList<>(locations));
    }

    @Override
    public String toString() {
        return "LocationResult[locations: " + locations + "]";
    }
}

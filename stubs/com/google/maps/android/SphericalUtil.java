// Stand-in for com.google.maps.android.SphericalUtil (Google Maps Android utility library):
// the great-circle distance between two points on a sphere of the Earth's mean radius.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

public class SphericalUtil {
    /** Mean Earth radius in metres, as used by the maps utility library. */
    static final double EARTH_RADIUS = 6371009;

    private SphericalUtil() {
    }

    /** Distance in metres between two points along the Earth's surface (haversine formula). */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double sinDLat = Math.sin((lat2 - lat1) / 2);
        double sinDLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
        double h = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLng * sinDLng;
        double angle = 2 * Math.asin(Math.sqrt(Math.min(1.0, h)));
        return angle * EARTH_RADIUS;
    }
}

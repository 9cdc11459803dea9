// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK): builds camera moves
// (zoom levels follow the Web-Mercator tiling of 256-pixel tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((cur, w, h) -> new CameraPosition(latLng, cur.zoom, cur.tilt, cur.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((cur, w, h) -> new CameraPosition(latLng, clampZoom(zoom), cur.tilt, cur.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((cur, w, h) -> new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((cur, w, h) -> new CameraPosition(cur.target, clampZoom(cur.zoom + 1f), cur.tilt, cur.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((cur, w, h) -> new CameraPosition(cur.target, clampZoom(cur.zoom - 1f), cur.tilt, cur.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((cur, w, h) -> new CameraPosition(cur.target, clampZoom(zoom), cur.tilt, cur.bearing));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((cur, w, h) -> fit(bounds, w, h, padding));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((cur, w, h) -> fit(bounds, width, height, padding));
    }

    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 * Math.log((1 + s) / (1 - s)) / (2 * Math.PI);   // world-width units
    }

    private static CameraPosition fit(LatLngBounds bounds, int widthPx, int heightPx, int padding) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360.0;
        double xFrac = lngSpan / 360.0;
        double yFrac = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));
        double usableW = Math.max(1, widthPx - 2 * padding);
        double usableH = Math.max(1, heightPx - 2 * padding);
        double zx = xFrac > 0 ? Math.log(usableW / (256.0 * xFrac)) / Math.log(2) : MAX_ZOOM;
        double zy = yFrac > 0 ? Math.log(usableH / (256.0 * yFrac)) / Math.log(2) : MAX_ZOOM;
        return new CameraPosition(bounds.getCenter(), clampZoom((float) Math.min(zx, zy)), 0f, 0f);
    }
}

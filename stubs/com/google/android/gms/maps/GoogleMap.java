// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK): no tiles are drawn; markers, circles,
// map type and camera are kept as plain state, and the camera listeners fire on moves.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final int DEFAULT_SIZE_PX = 512;
    private static int nextId;

    private final View host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveListener moveListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View host) {
        this.host = host;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + (nextId++), options, markers);
        markers.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle("c" + (nextId++), options, circles);
        circles.add(c);
        return c;
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    /** Stand-in state for tests: the markers currently on the map, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in state for tests: the circles currently on the map, in the order added. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    private int width() {
        // With no laid-out size, this stub falls back to 512 px, whereas the library throws
        // IllegalStateException when a bounds update is applied before the map has had its layout.
        return host != null && host.getWidth() > 0 ? host.getWidth() : DEFAULT_SIZE_PX;
    }

    private int height() {
        return host != null && host.getHeight() > 0 ? host.getHeight() : DEFAULT_SIZE_PX;
    }

    public void moveCamera(CameraUpdate update) {
        // No thread check is made, unlike the library's GoogleMap, which throws
        // IllegalStateException when called off the main thread.
        camera = update.applyTo(camera, width(), height());
        if (moveListener != null) moveListener.onCameraMove();
        postIdle(null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCameraThen(update, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is ignored and the camera jumps at once, firing onCameraMove a single time,
        // where the library animates over durationMs and reports moves as they happen.
        moveCameraThen(update, callback);
    }

    private void moveCameraThen(CameraUpdate update, CancelableCallback callback) {
        camera = update.applyTo(camera, width(), height());
        if (moveListener != null) moveListener.onCameraMove();
        postIdle(callback);
    }

    private void postIdle(final CancelableCallback callback) {
        main.post(() -> {
            // onCancel is never called here, while the library calls it when another camera change
            // interrupts an animation.
            if (callback != null) callback.onFinish();
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only a flag is stored, unlike the library, which throws SecurityException when location
        // permission has not been granted.
        this.myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.idleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.moveListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /** Stand-in hook for tests: a tap on a marker, as the map would report it. Returns the listener's answer. */
    public boolean performMarkerClick(Marker marker) {
        // Only the listener runs; when the listener is absent or returns false, the library also
        // centers the camera on the marker and opens its info window.
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}

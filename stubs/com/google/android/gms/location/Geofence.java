// Stand-in for com.google.android.gms.location.Geofence (Play services location): a circular region to watch.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    int getLoiteringDelay();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius = -1f;
        private long expirationDuration = Long.MIN_VALUE;
        private int transitionTypes = -1;
        private int loiteringDelay = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (transitionTypes <= 0) throw new IllegalArgumentException("Transitions types not set.");
            if (radius <= 0) throw new IllegalArgumentException("Geofence region not set.");
            if (expirationDuration == Long.MIN_VALUE) throw new IllegalArgumentException("Expiration not set.");
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
            }
            // The expiration duration is only checked, not kept, so fences built here never
            // expire, whereas the library drops a fence once its duration has passed.
            return new SimpleGeofence(requestId, latitude, longitude, radius, transitionTypes, Math.max(0, loiteringDelay));
        }
    }

    /** The built fence (stand-in implementation). */
    final class SimpleGeofence implements Geofence {
        private final String requestId;
        private final double latitude;
        private final double longitude;
        private final float radius;
        private final int transitionTypes;
        private final int loiteringDelay;

        SimpleGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes, int loiteringDelay) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitionTypes = transitionTypes;
            this.loiteringDelay = loiteringDelay;
        }

        public String getRequestId() {
            return requestId;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getRadius() {
            return radius;
        }

        public int getTransitionTypes() {
            return transitionTypes;
        }

        public int getLoiteringDelay() {
            return loiteringDelay;
        }

        @Override
        public String toString() {
            return "Geofence[CIRCLE id:" + requestId + " transitions:" + transitionTypes + " "
                    + latitude + ", " + longitude + " " + radius + "m]";
        }
    }
}

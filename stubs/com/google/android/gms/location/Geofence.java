// Stand-in for Google Play services' Geofence (not served for this build): a circle whose enter
// and exit transitions are reported.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        /**
         * Expiration defaults to NEVER_EXPIRE here, so build succeeds without
         * setExpirationDuration; Play services' builder throws when no expiration was set.
         */
        private long expiration = NEVER_EXPIRE;
        private int transitionTypes;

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

        public Builder setExpirationDuration(long millis) {
            expiration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * A transition type of 0 passes here; Play services' build throws when no transition types
         * were set.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (radius <= 0) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            return new Geofence(this);
        }
    }

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expiration;
    private final int transitionTypes;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        expiration = builder.expiration;
        transitionTypes = builder.transitionTypes;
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

    @Override
    public String toString() {
        return "Geofence{" + requestId + " @" + latitude + "," + longitude + " r=" + radius
                + " types=" + transitionTypes + " expires=" + expiration + "}";
    }
}

// Stand-in for Google Play services' GeofencingEvent (not served for this build): reads the
// transition, the fences and the fix that the stand-in GeofencingApi puts into the intent it
// sends (see fillIn, which a test may also use to build such an intent).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    private static final String PREFIX = "com.google.android.gms.location.stand_in.";
    private static final String EXTRA_TRANSITION = PREFIX + "TRANSITION";
    private static final String EXTRA_IDS = PREFIX + "REQUEST_IDS";
    private static final String EXTRA_LATITUDES = PREFIX + "LATITUDES";
    private static final String EXTRA_LONGITUDES = PREFIX + "LONGITUDES";
    private static final String EXTRA_RADII = PREFIX + "RADII";
    private static final String EXTRA_TYPES = PREFIX + "TYPES";
    private static final String EXTRA_LOCATION = PREFIX + "LOCATION";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        location = intent.getParcelableExtra(EXTRA_LOCATION);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_IDS);
        double[] latitudes = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
        double[] longitudes = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
        float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        for (int i = 0; ids != null && i < ids.size(); i++) {
            geofences.add(new Geofence.Builder().setRequestId(ids.get(i))
                    .setCircularRegion(latitudes[i], longitudes[i], radii[i])
                    .setTransitionTypes(types[i]).build());
        }
    }

    /** Null when the intent carries no geofencing event, as with the real one. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    /** Puts a transition of the given fences, seen at location (may be null), into intent. */
    public static Intent fillIn(Intent intent, int transition, List<Geofence> fences, Location location) {
        ArrayList<String> ids = new ArrayList<>();
        double[] latitudes = new double[fences.size()];
        double[] longitudes = new double[fences.size()];
        float[] radii = new float[fences.size()];
        int[] types = new int[fences.size()];
        for (int i = 0; i < fences.size(); i++) {
            Geofence fence = fences.get(i);
            ids.add(fence.getRequestId());
            latitudes[i] = fence.getLatitude();
            longitudes[i] = fence.getLongitude();
            radii[i] = fence.getRadius();
            types[i] = fence.getTransitionTypes();
        }
        return intent.putExtra(EXTRA_TRANSITION, transition).putStringArrayListExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_LATITUDES, latitudes).putExtra(EXTRA_LONGITUDES, longitudes)
                .putExtra(EXTRA_RADII, radii).putExtra(EXTRA_TYPES, types)
                .putExtra(EXTRA_LOCATION, location);
    }

    /** The stand-in never reports a geofencing error. */
    public boolean hasError() {
        return false;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}

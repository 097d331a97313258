// Stand-in for Google Play services' fused location (not served for this build; a host service
// these machines lack). It hands on Android's LocationManager's last known fix (network, then
// GPS): at once when updates are requested, then every request interval while the fix has moved
// at least the request's smallest displacement. Each fix is also checked against the geofences
// kept by the stand-in GeofencingApi.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Updates> active = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** The last known fix of the network provider, else of GPS; null when there is none or no permission. */
    static Location lastKnownFix(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return fix != null ? fix : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        Updates updates = new Updates(client.getContext(), request, listener);
        active.put(listener, updates);
        updates.handler.post(updates);
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Updates updates = active.remove(listener);
        if (updates != null) {
            updates.handler.removeCallbacks(updates);
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    private static final class Updates implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Context context;
        private final LocationRequest request;
        private final LocationListener listener;
        private Location last;

        Updates(Context context, LocationRequest request, LocationListener listener) {
            this.context = context.getApplicationContext();
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void run() {
            Location fix = lastKnownFix(context);
            if (fix != null && (last == null || last.distanceTo(fix) >= request.getSmallestDisplacement())) {
                last = fix;
                listener.onLocationChanged(new Location(fix));
                LocationServices.GeofencingApi.check(context, fix);
            }
            if (request.getInterval() > 0) {
                handler.postDelayed(this, request.getInterval());
            }
        }
    }
}

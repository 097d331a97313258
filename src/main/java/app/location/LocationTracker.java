/*
 * Starts and stops periodic fused location updates through a GoogleApiClient, and hands each fix
 * to SleepTracker.trackLocationPlace with the seconds elapsed since a stored start time. All state
 * is static and shared, so startLocationTracking must run first with an Activity: it stores the
 * context and activity that the callbacks, startLocationUpdates and onLocationChanged read later.
 * Control flows from startLocationTracking to startLocationUpdates, which connects a fresh client,
 * then to onConnected, which registers the single shared listener; stopLocationTracking later
 * removes that same listener. The PREF_ACTIVE_LOCATION preference, default true, is checked at
 * each step.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.vallerio.instant.MyInstant;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import app.oem.LocationService;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.util.Calendar;
import java.util.Date;

/**
 * Location tracking utility.
 */
public class LocationTracker implements LocationListener {

    /**
     * Outcome of startLocationTracking and stopLocationTracking; LOCATIONPERMISSIONNEEDED is
     * returned only on Marshmallow or newer when coarse location permission is missing.
     */
    public enum LocationResult {
        LOCATIONSTARTSUCCESS(1),
        LOCATIONPERMISSIONNEEDED(2),
        LOCATIONSTARTFAILURE(0),
        LOCATIONSTOPSUCCESS(1),
        LOCATIONSTOPFAILURE(0);

        LocationResult(int code) {}
    }

    private static LocationService networkChecker;
    private static LocationManager locationManager;
    /**
     * Set by startLocationTracking and read by the callbacks below; null until that first call.
     */
    private static Activity activity;
    private static Context context;
    private static GoogleApiClient apiClient;
    private static LocationRequest locationRequest;
    private static SharedPrefs prefs = new SharedPrefs();

    private long maxDurationSeconds = 600L;

    /**
     * The one listener registered and removed everywhere, so removeLocationUpdates matches the
     * registration made in onConnected; its onLocationChanged receives every fix.
     */
    private static LocationTracker listener = new LocationTracker();

    private static GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            if (SleepTracker.isMarshmallowOrNewer()) {
                if (!SleepTracker.hasCoarseLocationPermission(activity)) {
                    SleepTracker.requestLocationPermission(activity);
                } else {
                    try {
                        if (prefs.getBoolean2(context, "PREF_ACTIVE_LOCATION", true)) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, listener);
                            SleepTracker.debugLog("", "Location Fragment update started ..............: ");
                        } else {
                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, listener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    if (prefs.getBoolean2(context, "PREF_ACTIVE_LOCATION", true)) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, listener);
                        SleepTracker.debugLog("", "Location Fragment update started ..............: ");
                    } else {
                        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            SleepTracker.debugLog("Place service", "Connecting to GoogleApiClient suspended.");
        }
    };

    private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            SleepTracker.debugLog("Location failed", "Connecting to GoogleApiClient failed.");
        }
    };

    /**
     * Does nothing when PREF_ACTIVE_LOCATION is false. Otherwise it builds the request: updates
     * every 600000 ms (10 minutes), no faster than 5 minutes, and only after moving at least 500
     * m. connect() returns at once, and updates are requested later in onConnected.
     */
    private static void startLocationUpdates(Context context) {
        if (prefs.getBoolean2(context, "PREF_ACTIVE_LOCATION", true)) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(600000L);
            locationRequest.setFastestInterval(300000L);
            locationRequest.setPriority(104);
            locationRequest.setSmallestDisplacement(500.0f);

            // The previous client is torn down first so a repeated start does not leave the shared
            // listener registered on the old connection.
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, listener);
                }
                apiClient.disconnect();
            }
            apiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
            apiClient.connect();
        }
    }

    /**
     * ctx must be an Activity, because it is cast and stored and the cast throws
     * ClassCastException otherwise. Updates start only when getCanGetLocation is true, GPS is
     * enabled and the network is connected, and on Marshmallow or newer only when coarse
     * permission is held.
     */
    public static LocationResult startLocationTracking(Context ctx) {
        context = ctx;
        networkChecker = new LocationService(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        activity = (Activity) context;

        if (networkChecker.getCanGetLocation()
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && SleepTracker.isNetworkConnected(context)) {
            if (SleepTracker.isMarshmallowOrNewer() && !SleepTracker.hasCoarseLocationPermission(context)) {
                SleepTracker.requestLocationPermission(activity);
            } else {
                startLocationUpdates(context);
            }
        }

        // The status is decided apart from the start above, and either check passing is enough.
        // For example, GPS enabled with no network yields LOCATIONSTARTSUCCESS although
        // startLocationUpdates was not called.
        if (SleepTracker.isMarshmallowOrNewer()) {
            if (networkChecker.getCanGetLocation() || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (!SleepTracker.hasCoarseLocationPermission(context)) {
                    return LocationResult.LOCATIONPERMISSIONNEEDED;
                } else {
                    return LocationResult.LOCATIONSTARTSUCCESS;
                }
            }
        } else {
            if (networkChecker.getCanGetLocation() || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return LocationResult.LOCATIONSTARTSUCCESS;
            }
        }
        return LocationResult.LOCATIONSTARTFAILURE;
    }

    /**
     * Removes the shared listener's updates but leaves apiClient connected; the result is failure
     * when tracking never started or the client is not connected.
     */
    public static LocationResult stopLocationTracking() {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, listener);
            return LocationResult.LOCATIONSTOPSUCCESS;
        }
        return LocationResult.LOCATIONSTOPFAILURE;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (prefs.getBoolean2(context, "PREF_ACTIVE_LOCATION", true)) {
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                String recordDate = MyInstant.dateFormat.format(calendar.getTime());
                // Elapsed time is measured from PREF_PLACE_TIME_COUNT; when that is absent the
                // default is now, giving 0 seconds.
                long startTime = prefs.getLong2(context, "PREF_PLACE_TIME_COUNT", calendar.getTimeInMillis());
                long endTime = calendar.getTimeInMillis();
                // Clamped to 0..maxDurationSeconds: a start 900000 ms ago gives 900 seconds,
                // stored as 600, and a start in the future gives 0.
                int seconds = (int) ((endTime - startTime) / 1000);
                if (seconds < 0) {
                    seconds = 0;
                }
                if (seconds > maxDurationSeconds) {
                    seconds = (int) maxDurationSeconds;
                }

                String latitude = String.valueOf(location.getLatitude());
                String longitude = String.valueOf(location.getLongitude());
                SleepTracker.trackLocationPlace(context, latitude, longitude, seconds, recordDate);
            }
        }
    }

}

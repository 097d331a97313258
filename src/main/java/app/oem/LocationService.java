/*
 * Reads the device's last known position without asking for updates. The constructor calls
 * getLocation once, which takes the network provider's cached fix and falls back to GPS when the
 * network gives none. The result is kept in lastLocation, latitude and longitude.
 * getCanGetLocation reports whether either provider was enabled at that call. showSettingsAlert
 * offers a dialog that opens the system location settings.
 */
package app.oem;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;

import com.vallerio.instant.R;

public class LocationService extends Service {

    /**
     * Used for system services, resources, the dialog and starting the settings screen; the class
     * is built with new and this context, not started as a bound service.
     */
    private final Context context;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    Location lastLocation;
    double latitude;
    double longitude;
    /**
     * Set as soon as either provider is enabled, even when neither has a cached fix, so true does
     * not mean lastLocation is set.
     */
    boolean canGetLocation = false;
    protected LocationManager locationManager;

    public LocationService(Context context) {
        this.context = context;
        getLocation();

    }

    public boolean getCanGetLocation() {
        return canGetLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; returning null tells the system that clients cannot bind.
        return null;
    }

    /**
     * Network is tried first, and GPS is consulted only when the network lookup left lastLocation
     * null. Without any cached fix, null is returned and latitude and longitude keep their earlier
     * values, 0.0 on a fresh object. Any exception is printed and lastLocation is returned as it
     * stands.
     */
    public Location getLocation() {

        try {
            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (networkEnabled) {
                // from Network Provider
                canGetLocation = true;
                if (locationManager != null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    }
                }
            }
            if (gpsEnabled) {
                // if GPS Enabled get lat/long using GPS Services
                // get the location by gps
                canGetLocation = true;
                if (lastLocation == null) {
                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastLocation;
    }

    /**
     * Refreshes from lastLocation when present; otherwise it returns the stored value, 0.0 if no
     * fix was ever found.
     */
    public double getLatitude() {
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }

        // return latitude
        return latitude;
    }

    public double getLongitude() {
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }
        return longitude;
    }

    /**
     * Builds the dialog on context, so that context must be able to show windows.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(context.getResources().getString(R.string.GPS_is_settings));

        alertDialog.setMessage(context.getResources().getString(R.string.GPS_is_not_enabled));

        // On pressing settings button
        alertDialog.setPositiveButton(context.getResources().getString(R.string.action_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                });

        alertDialog.setNegativeButton(context.getResources().getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

}

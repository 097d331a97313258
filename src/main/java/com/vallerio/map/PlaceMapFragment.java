/*
 * Shows today's visited places on a Google map and in two lists: saved geofence places from the
 * GeofenceInfo table and recorded active locations from ActiveLocationInfo. onResume checks
 * location permission and Play Services, then requests the map. onMapReady clears the markers,
 * centres the camera on the LocationService position and starts two background tasks. Each task
 * reads today's rows on a worker thread, then builds its adapter and markers on the main thread. A
 * long press stores the row's coordinates in selectedLatLong and asks before deleting. Deleting a
 * geofence first unregisters it through a GoogleApiClient, and only then removes the row and
 * reloads through onResume.
 */
package com.vallerio.map;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.vallerio.instant.GeofenceIntentService;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.ScreenService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.flurry.android.FlurryAgent;
import app.database.TrackerDatabase;
import app.oem.LocationService;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment registers itself with getMapAsync, so onMapReady runs after every successful
 * onResume. The geofence lists and the active lists each hold one entry per database row, and the
 * same index in each list belongs to the same row.
 */
public class PlaceMapFragment extends Fragment implements OnMapReadyCallback {

    private View rootView;

    private Context context;

    /**
     * Replaced on each GeofenceLoadTask run and filled from today's GeofenceInfo rows, ordered by
     * the minutes column from largest to smallest.
     */
    private List<String> geofenceIds;

    private List<String> geofenceLatLongs;

    private List<String> geofenceNames;

    private List<String> geofenceAddresses;

    /**
     * Values from the minutes column, which updateStayTime writes as seconds; the display divides
     * them by 60.
     */
    private List<String> geofenceSeconds;

    private List<String> geofenceInTimes;

    private List<String> geofenceOutTimes;

    /**
     * Point to the lists the geofence adapter was built from. A new load swaps geofenceLatLongs
     * for a fresh list, so the click handlers still index the rows on screen until the new adapter
     * is set.
     */
    private List<String> shownGeofenceLatLongs;

    private List<String> shownGeofenceNames;

    /**
     * Filled by ActiveLoadTask with at most two rows from today's ActiveLocationInfo.
     */
    private List<String> activeIds;

    private List<String> activeLatLongs;

    private List<String> activeNames;

    private List<String> activeAddresses;

    private List<String> activeSeconds;

    /**
     * Aliases of activeLatLongs and activeNames, taken when the active adapter is set, for the
     * same reason as the shown geofence lists.
     */
    private List<String> shownActiveLatLongs;

    private List<String> shownActiveNames;

    private ListView geofenceListView;

    private ListView activeListView;

    private PlaceRowAdapter geofenceAdapter;

    private PlaceRowAdapter activeAdapter;

    private RelativeLayout mainLayout;

    private RelativeLayout viewMorePlaceLayout;

    private RelativeLayout listLayout;

    private LinearLayout noPlaceLayout;

    private FloatingActionButton addGeofenceButton;

    private GeofenceLoadTask geofenceLoadTask;

    private ActiveLoadTask activeLoadTask;

    private View viewMorePlaceView;

    private SupportMapFragment mapFragment;

    private GoogleMap googleMap;

    /**
     * Set by a long press just before a delete dialog. For a geofence it is the stored lat_long
     * text; for an active place it is the lat and lang columns joined by a comma.
     */
    private String selectedLatLong;

    /**
     * Number of rows the active query returned, at most 3 because of its LIMIT; a value above 2
     * shows the view-more entry.
     */
    private int activeLocationCount;

    private AppCompatCheckBox activeCheckBox;

    private LocationService locationTracker;

    /**
     * Built anew for each geofence deletion; disconnected in the removal callback and again in
     * onDestroy.
     */
    private GoogleApiClient googleApiClient;

    private SharedPrefs prefs = new SharedPrefs();

    // Define a connection callback class for Google Api Client
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {
                // Runs only after connect() from confirmDeleteGeofence succeeds, because removal
                // needs a connected client.
                @Override
                public void onConnected(Bundle bundle) {
                    // Connected to Google API. Called when the client is
                    // ready.

                    String[] array = selectedLatLong.split(",");
                    // The number parsed from the latitude part becomes the PendingIntent request
                    // code. removeGeofences matches geofences by PendingIntent, and two
                    // PendingIntents are equal only when the request code and the intent match.
                    // This id therefore has to equal the one used when the geofence was
                    // registered.
                    final int deletedId = SleepTracker.parseAfterDot(array[0]);
                    SleepTracker.debugLog("deletedId", deletedId + "");

                    final Intent intent = new Intent(context, GeofenceIntentService.class);
                    final PendingIntent pendingIntent = PendingIntent.getService(
                            context,
                            deletedId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // Remove a geofence that is being monitored by this client

                    LocationServices.GeofencingApi.removeGeofences(
                            googleApiClient,
                            pendingIntent
                    ).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                        @Override
                        public void onResult(com.google.android.gms.common.api.Status status) {
                            // The client is disconnected whatever the outcome, so each deletion
                            // leaves no open connection behind.
                            googleApiClient.disconnect();
                            // The row is deleted only when unregistering succeeded, so a place
                            // that is still monitored never disappears from the list. On failure
                            // nothing changes and no message is shown.
                            if (status.isSuccess()) {
                                TrackerDatabase db1 = TrackerDatabase.getInstance(context);
                                SQLiteDatabase sqLiteDatabase = db1.getWritableDatabase();

                                String where = "lat_long" + "=?";
                                // The where clause matches only lat_long, so rows for that place
                                // on every date are removed, not only today's.
                                sqLiteDatabase.delete("GeofenceInfo", where, new String[]{selectedLatLong});
                                // Markers are cleared before the reload because onResume redraws
                                // all of them. onMapReady clears them again before drawing.
                                googleMap.clear();
                                // Calling onResume repeats the permission and Play Services checks
                                // and requests the map again, which reruns both load tasks through
                                // onMapReady.
                                onResume();
                            }
                        }
                    }); // Result processed in onResult().
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Log.e("Add geofence", "Connecting to GoogleApiClient suspended.");
                }
            };

    // Define a GoogleApiClient.OnConnectionFailedListener for Google Api Client
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // Called when a ConnectionResult is returned, that verifies if the connection to GooglePlayServices
                    // has been established or if it couldn't be established for some reason.
                    Log.e("Add geofence", "Connecting to GoogleApiClient failed.");
                }
            };

    /**
     * Returns today's minutes value for lat_long as text, or "-1" when there is no row or the read
     * throws. As a side effect it sets MyInstant.geofenceInTime from the in_time column. When
     * several rows match, the last one read wins.
     */
    private String getStoredSeconds(Context context, String lat_long) {
        String seconds = "-1";

        long stamp = System.currentTimeMillis();

        String currentDate = MyInstant.dateFormat.format(stamp);
        try {

            // Opens its own helper for "MyDB" version 1 instead of the shared getInstance, and
            // closes both the database and the helper before returning.
            TrackerDatabase db1 = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase sqLiteDatabase = db1.getWritableDatabase();

            // The coordinate text is passed as the LIKE pattern and the date must equal today's
            // formatted date, the same form updateStayTime writes.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM GeofenceInfo WHERE lat_long LIKE ? AND date=?",
                    new String[]{lat_long, currentDate});

            Integer minutesId = cursor.getColumnIndex("minutes");
            Integer inTimeId = cursor.getColumnIndex("in_time");

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        seconds = cursor.getString(minutesId);
                        // seconds is assigned before this parse, so an empty in_time still returns
                        // that row's seconds but leaves geofenceInTime unchanged.
                        try {
                            MyInstant.geofenceInTime = Long.parseLong(cursor.getString(inTimeId));
                        } catch (NumberFormatException e) {
                            // A row whose in_time does not parse stops the loop there, so later
                            // rows are not read.
                            break;
                        }

                    } while (cursor.moveToNext());
                }
            }

            cursor.close();

            sqLiteDatabase.close();

            db1.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

        // A row with minutes "600" returns "600"; with no row for today the initial "-1" is
        // returned.
        return seconds;
    }

    /**
     * Title carries the stay-time text and the snippet the time range. An empty snippet is left
     * off so the info window shows only the title. googleMap is set in onMapReady, which runs
     * before either task that calls this.
     */
    private void addPlaceMarker(String title, String snippet, LatLng latlng, String seconds) {

        MarkerOptions options = new MarkerOptions();
        options.position(latlng);
        options.title(title);
        if (!snippet.equals("")) {
            options.snippet(snippet);
        }


        googleMap.addMarker(options);

    }

    /**
     * Active places are not registered with Play Services, so the row is deleted directly with no
     * GoogleApiClient step.
     */
    private void confirmDeleteActive() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, com.vallerio.instant.R.style.AppCompatAlertDialogStyle);

        builder.setMessage(context.getString(com.vallerio.instant.R.string.do_you_want_delete_this));
        builder.setNegativeButton(context.getString(com.vallerio.instant.R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(com.vallerio.instant.R.string.btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String[] array = selectedLatLong.split(",");

                TrackerDatabase db1 = TrackerDatabase.getInstance(context);
                SQLiteDatabase sqLiteDatabase = db1.getWritableDatabase();
                String where = "lat" + "=?" + " AND " + "lang" + "=?";
                // array[0] and array[1] are the lat and lang texts exactly as read by
                // ActiveLoadTask, so the match is on the stored strings. Rows for that place on
                // every date are removed.
                sqLiteDatabase.delete("ActiveLocationInfo", where, new String[]{array[0], array[1]});

                // Markers are cleared and the screen reloaded, as after a geofence deletion.
                googleMap.clear();
                onResume();

                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Removal runs in two asynchronous steps: the confirm button builds and connects a client, and
     * connectionCallbacks.onConnected unregisters the geofence and deletes its row.
     */
    private void confirmDeleteGeofence() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, com.vallerio.instant.R.style.AppCompatAlertDialogStyle);

        builder.setMessage(context.getString(com.vallerio.instant.R.string.do_you_want_delete_this));
        builder.setNegativeButton(context.getString(com.vallerio.instant.R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(com.vallerio.instant.R.string.btn_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // Here the rationale is shown only when both permissions are missing; with
                    // coarse alone granted the client still connects.
                    if (SleepTracker.isMarshmallowOrNewer()) {
                        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            showPermissionRationale();
                            return;
                        }
                    }


                    // Each confirmation replaces any earlier client reference with a new client.
                    googleApiClient = new GoogleApiClient.Builder(context)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(connectionCallbacks)
                            .addOnConnectionFailedListener(connectionFailedListener)
                            .build();
                    googleApiClient.connect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Runs on the GeofenceLoadTask worker thread before the geofence query, so the list shows the
     * stay time up to now. GEOFENCE_LAT_LONG of "0" means no current geofence. The elapsed time
     * since GEOFENCE_START_TIME is added to today's row only once at least one whole minute has
     * passed. Example: start 10:00:00, now 10:02:30 gives diff 150000 ms, diffSeconds 150 and mins
     * 2; with "600" stored the row gets 750. After only 30 seconds, mins is 0, nothing is written
     * and the start time is kept, so the seconds carry over to the next call.
     */
    private void updateStayTime() {

        String lat_long = prefs.getString2(context, "GEOFENCE_LAT_LONG", "0");
        if (!lat_long.equals("0")) {

            Calendar cal = Calendar.getInstance();
            final Date currentTime = new Date();
            cal.setTime(currentTime);

            long out_stamp = cal.getTimeInMillis();
            // The default is the current time, so a missing start time gives a diff of 0 and no
            // write.
            long startTime = prefs.getLong2(context, "GEOFENCE_START_TIME", cal.getTimeInMillis());
            long diff = out_stamp - startTime;
            int diffSeconds = (int) (diff / 1000);
            int mins = diffSeconds / 60;

            if (mins > 0) {

                // The start time moves forward before the write, so the same interval is never
                // counted twice.
                prefs.putLong(context, "GEOFENCE_START_TIME", out_stamp);

                long stamp = System.currentTimeMillis();
                String currentDate = MyInstant.dateFormat.format(stamp);

                String storedSeconds = getStoredSeconds(context, lat_long);
                int storeSec = Integer.parseInt(storedSeconds);

                // Stay time is kept in seconds, capped at one day
                int x = diffSeconds;

                // getStoredSeconds returns "-1" for no row, so then only the elapsed seconds are
                // used.
                if (storeSec > 0) {
                    x = x + storeSec;
                }

                // Example: 86000 stored plus 600 elapsed gives 86600, which is cut to 86400.
                int limit = 24 * 3600;

                if (x > limit) {
                    x = limit;
                }

                // getStoredSeconds may have set this from the row. When it is still 0, the start
                // time stands in as the entry time.
                if (MyInstant.geofenceInTime == 0) {
                    MyInstant.geofenceInTime = startTime;
                }

                try {
                    TrackerDatabase db1 = new TrackerDatabase(context, "MyDB", null, 1);
                    SQLiteDatabase sqLiteDatabase = db1.getWritableDatabase();

                    String whereClause = "lat_long" + " LIKE ? AND " + "date" + "=?";
                    ContentValues cv = new ContentValues();
                    cv.put("out_time", "" + out_stamp);
                    cv.put("in_time", MyInstant.geofenceInTime + "");
                    // The column named minutes receives the seconds total x.
                    cv.put("minutes", x);
                    cv.put("date", currentDate);

                    // This only updates; when there is no row for this place and today, no row
                    // matches and nothing is stored.
                    sqLiteDatabase.update("GeofenceInfo", cv, whereClause, new String[]{lat_long, currentDate});

                    sqLiteDatabase.close();

                    db1.close();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }


    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose not to be asked again. The stored flag separates these two cases. Once a request
     * has been made and the system would no longer show one, OK opens the app's settings screen.
     * Otherwise it requests both permissions with code 101, handled in onRequestPermissionsResult.
     */
    public void showPermissionRationale() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, com.vallerio.instant.R.style.AppCompatAlertDialogStyle);

        builder.setMessage(context.getResources().getString(com.vallerio.instant.R.string.location_permission_msg));
        builder.setNegativeButton(context.getString(com.vallerio.instant.R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(com.vallerio.instant.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isPrevAccepted = prefs.getBoolean2(context, "PREF_FIRST_TIME_BODY_LOCATION", true);
                if (!PlaceMapFragment.this.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION) && !isPrevAccepted) {
                    Intent myAppSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    myAppSettings.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(myAppSettings);
                } else {
                    PlaceMapFragment.this.requestPermissions(
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                            101);
                    // Marks that a request has been made, which sends later denials to the
                    // settings screen.
                    prefs.putBoolean(context, "PREF_FIRST_TIME_BODY_LOCATION", false);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu to be called. A content-view event for
     * this screen is logged through Answers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // This is used to log current fragment as per screen flow
        com.crashlytics.android.answers.Answers eventLogger = com.crashlytics.android.answers.Answers.getInstance();
        com.crashlytics.android.answers.ContentViewEvent logShowFragment = new com.crashlytics.android.answers.ContentViewEvent();
        logShowFragment.putContentName("Place History");
        logShowFragment.putContentType("InstantHome");
        eventLogger.logContentView(logShowFragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The shared action bar menu is inflated, and only the place history item is made visible
        // here.
        inflater.inflate(com.vallerio.instant.R.menu.action_bar_menu, menu);

        MenuItem menuPlaceHistory = menu.findItem(com.vallerio.instant.R.id.menu_place_history);
        menuPlaceHistory.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * context is assigned here, and every other method of the fragment reads it. The map is not
     * requested here; onResume does that once permission and Play Services are confirmed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        rootView = inflater.inflate(com.vallerio.instant.R.layout.place_fragment, container, false);

        geofenceListView = rootView.findViewById(com.vallerio.instant.R.id.map_list_view);
        activeListView = rootView.findViewById(com.vallerio.instant.R.id.lv_active_place);
        noPlaceLayout = rootView.findViewById(com.vallerio.instant.R.id.ll_no_place_pin);
        mainLayout = rootView.findViewById(com.vallerio.instant.R.id.rl_main);
        viewMorePlaceLayout = rootView.findViewById(com.vallerio.instant.R.id.rl_view_more_place);
        listLayout = rootView.findViewById(com.vallerio.instant.R.id.relative_layout_list);

        addGeofenceButton = rootView.findViewById(com.vallerio.instant.R.id.fbtn_add_geofence);
        activeCheckBox = rootView.findViewById(com.vallerio.instant.R.id.cb_active_location);
        viewMorePlaceView = rootView.findViewById(com.vallerio.instant.R.id.view_more_place);

        // Get map fragment reference
        mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(com.vallerio.instant.R.id.map));

        // Keeps the location settings alert from appearing while the permission rationale is
        // pending.
        boolean isPermitLocation = true;

        //We are adding runtime permission support for all class that perform location action
        if (SleepTracker.isMarshmallowOrNewer()) {
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isPermitLocation = false;
                showPermissionRationale();
            }
        }

        locationTracker = new LocationService(context);

        // The settings alert is shown only when permission is held but LocationService reports
        // that no location can be obtained.
        if (!locationTracker.getCanGetLocation() && isPermitLocation) {
            locationTracker.showSettingsAlert();
        }

        addGeofenceButton.setVisibility(View.VISIBLE);
        mainLayout.setBackgroundResource(com.vallerio.instant.R.color.card_main_background);


        geofenceListView.setDivider(null);
        geofenceListView.setDividerHeight(0);
        // position indexes shownGeofenceNames and shownGeofenceLatLongs, set together with the
        // adapter. These stay aligned with it because all geofence lists are filled row by row in
        // the same loop.
        geofenceListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                Intent intent = new Intent(getActivity(), PlaceHistoryActivity.class);
                intent.putExtra("place_name", shownGeofenceNames.get(position));
                intent.putExtra("lat_lang", shownGeofenceLatLongs.get(position));
                intent.putExtra("db_name", "GeofenceInfo");
                startActivity(intent);
            }
        });
        // Returning true consumes the long press so the normal click does not also open the
        // history screen.
        geofenceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                selectedLatLong = shownGeofenceLatLongs.get(position);
                confirmDeleteGeofence();
                return true;
            }
        });

        activeListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                Intent intent = new Intent(getActivity(), PlaceHistoryActivity.class);
                intent.putExtra("place_name", shownActiveNames.get(position));
                intent.putExtra("lat_lang", shownActiveLatLongs.get(position));
                intent.putExtra("db_name", "ActiveLocationInfo");
                startActivity(intent);
            }
        });
        activeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                selectedLatLong = shownActiveLatLongs.get(position);
                confirmDeleteActive();
                return true;
            }
        });

        viewMorePlaceLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MoreActivePlaceActivity.class);
                startActivity(intent);
            }
        });

        // Active location tracking counts as enabled when the preference has never been set.
        activeCheckBox.setChecked(prefs.getBoolean2(context, "PREF_ACTIVE_LOCATION", true));
        activeCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppCompatCheckBox cb = (AppCompatCheckBox) view;
                Boolean checked = cb.isChecked();
                prefs.putBoolean(context, "PREF_ACTIVE_LOCATION", checked);

                // The same extra is sent whether the box was checked or unchecked; the new state
                // reaches the service only through the preference written just before.
                Intent intent = new Intent(context, ScreenService.class);
                intent.putExtra("stop_location_service", "stop_location_service");

                // From Android O on, this start must use startForegroundService, and the service
                // then has to call startForeground within a few seconds. The service reads the
                // setting, so unchecking stops the tracking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }

                activeCheckBox.setChecked(checked);
            }
        });

        addGeofenceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AddPlaceActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * cancel(true) may interrupt a running worker, and a cancelled AsyncTask calls onCancelled
     * instead of onPostExecute, so no views are touched after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (geofenceLoadTask != null) {
            if (!geofenceLoadTask.isCancelled()) {
                geofenceLoadTask.cancel(true);
            }
        }

        if (activeLoadTask != null) {
            if (!activeLoadTask.isCancelled()) {
                activeLoadTask.cancel(true);
            }
        }

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

    }

    /**
     * Runs after each getMapAsync from onResume, so clearing first keeps markers from piling up
     * across reloads. setMyLocationEnabled relies on the permission check onResume made before
     * requesting the map.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        googleMap = map;
        googleMap.clear();

        double latitude = locationTracker.getLatitude();
        double longitude = locationTracker.getLongitude();

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        // Enabling MyLocation Layer of Google Map
        googleMap.setMyLocationEnabled(true);
        // Setting the zoom level in the map
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(10));

        activeLoadTask = new ActiveLoadTask();
        // THREAD_POOL_EXECUTOR runs both tasks at the same time instead of one after the other.
        // Their onPostExecute calls can come in either order, and both add markers to the same
        // map.
        activeLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        geofenceLoadTask = new GeofenceLoadTask();
        geofenceLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Only request code 101, used by showPermissionRationale, is handled here; other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 101: {

                /*
                 * if permission is not granted, you show explanation and go to
                 * settings to grant that permission
                 */

                // An empty result means the request was interrupted; nothing was granted.
                if (grantResults.length == 0) {
                    showPermissionRationale();
                    break;
                }

                // Initialize the permission
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);


                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                //check permission

                if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Reloads the map now that permission is held, and turns active location
                    // tracking on.
                    onResume();
                    prefs.putBoolean(context, "PREF_ACTIVE_LOCATION", true);
                    if (!locationTracker.getCanGetLocation()) {
                        locationTracker.showSettingsAlert();
                    }
                } else {

                    showPermissionRationale();
                }
            }

            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

    }


    /**
     * Without both permissions the method returns before the map is requested, leaving the map and
     * lists unloaded until onRequestPermissionsResult calls it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (SleepTracker.isMarshmallowOrNewer()) {
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }


        // Getting Google Play availability status
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(context);

        if (status != ConnectionResult.SUCCESS) { // Google Play Services are
            // not available

            // Dialog allowing users to enable Google Play services.
            if (api.isUserResolvableError(status)) {
                // Creates and returns a dialog for the given error code.
                // This dialog will have a button that allows the user to fix the problem.
                Dialog errorDialog = api.getErrorDialog(getActivity(), status, 10);
                errorDialog.show();
            }
        } else {
            // Leads to onMapReady, which loads both lists.
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Starts the Flurry session and a timed "map_fragment" event with no parameters; onStop ends
     * both.
     */
    @Override
    public void onStart() {
        super.onStart();

        // This notifies Flurry, the session has started.
        FlurryAgent.onStartSession(getActivity(), getResources().getString(com.vallerio.instant.R.string.FLURRY_API_KEY));

        FlurryAgent.onPageView();

        Map<String, String> articleParams = new HashMap<String, String>();
        //param keys and values to have
        FlurryAgent.logEvent("map_fragment", articleParams, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // This notifies Flurry, the session has ended.
        FlurryAgent.onEndSession(getActivity());

        FlurryAgent.endTimedEvent("map_fragment");

    }

    /**
     * Writes the pending stay time, then reads today's geofence rows in the background.
     * onPostExecute turns them into markers and the list adapter.
     */
    private class GeofenceLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {

            updateStayTime();

            long stamp = System.currentTimeMillis();
            String currentDate = MyInstant.dateFormat.format(stamp);

            // The lists are replaced on the worker thread and read on the main thread in
            // onPostExecute.
            geofenceIds = new ArrayList<String>();
            geofenceLatLongs = new ArrayList<String>();
            geofenceNames = new ArrayList<String>();
            geofenceAddresses = new ArrayList<String>();
            geofenceSeconds = new ArrayList<String>();
            geofenceInTimes = new ArrayList<String>();
            geofenceOutTimes = new ArrayList<String>();


            try {
                TrackerDatabase db1 = TrackerDatabase.getInstance(context);
                SQLiteDatabase sqLiteDatabase = db1.getWritableDatabase();

                // Ordering by minutes, which holds seconds, from largest to smallest puts the
                // longest stays first in the list.
                String query = "SELECT * FROM " + "GeofenceInfo" + " WHERE " + "date" + "='" + currentDate + "'";
                query += " ORDER BY " + "minutes" + " DESC";

                Cursor cursor = sqLiteDatabase.rawQuery(query, null);

                Integer idId = cursor.getColumnIndex("_id");
                Integer lat_longId = cursor.getColumnIndex("lat_long");
                Integer nameId = cursor.getColumnIndex("loc_name");
                Integer addressId = cursor.getColumnIndex("address");
                Integer minutesId = cursor.getColumnIndex("minutes");
                Integer inTimeId = cursor.getColumnIndex("in_time");
                Integer outTimeId = cursor.getColumnIndex("out_time");


                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            geofenceIds.add(cursor.getString(idId));
                            geofenceLatLongs.add(cursor.getString(lat_longId));
                            geofenceNames.add(cursor.getString(nameId));
                            geofenceAddresses.add(cursor.getString(addressId));
                            geofenceSeconds.add(cursor.getString(minutesId));
                            geofenceInTimes.add(cursor.getString(inTimeId));
                            geofenceOutTimes.add(cursor.getString(outTimeId));


                        } while (cursor.moveToNext());
                    }
                }

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // UI work is skipped when the fragment is not visible, since its views or activity may
            // no longer be usable.
            if (isVisible()) {

                boolean activeLocation = prefs.getBoolean2(getActivity(), "PREF_ACTIVE_LOCATION", true);

                // The empty-state layout replaces the map only when there are no geofence rows
                // today and active tracking is off. With tracking on, the map stays visible even
                // without geofences.
                if (geofenceIds.size() == 0 && !activeLocation) {
                    listLayout.setVisibility(View.GONE);
                    mapFragment.getView().setVisibility(View.GONE);
                    noPlaceLayout.setVisibility(View.VISIBLE);
                } else {
                    listLayout.setVisibility(View.VISIBLE);
                    mapFragment.getView().setVisibility(View.VISIBLE);
                    noPlaceLayout.setVisibility(View.GONE);
                }

                addGeofenceButton.setVisibility(View.VISIBLE);

                for (int i = 0; i < geofenceLatLongs.size(); i++) {

                    String timeRange = "";

                    String splitInMinutes = "";
                    // Example: seconds "750" gives 750/60 = 12, shown as "12 minutes". With a
                    // non-zero out time the range is "in-out". With an out time of "0" and a
                    // non-zero in time only the in time shows. With both "0" the range is empty.
                    if (!geofenceInTimes.get(i).equals("") && !geofenceOutTimes.get(i).equals("")) {

                        timeRange = SleepTracker.formatClockTime(getActivity(), Long.parseLong(geofenceInTimes.get(i)));
                        String time_out = SleepTracker.formatClockTime(getActivity(), Long.parseLong(geofenceOutTimes.get(i)));
                        int minutes = (Integer.parseInt(geofenceSeconds.get(i)) / 60);
                        splitInMinutes = minutes + " " + getResources().getString(com.vallerio.instant.R.string.minutes).toLowerCase();
                        // A stored out time of "0" means the place has not been left yet
                        if (!geofenceOutTimes.get(i).equals("0")) {
                            timeRange = timeRange + "-" + time_out;
                        } else if (geofenceInTimes.get(i).equals("0")) {
                            timeRange = "";
                        }
                    }

                    // lat_long is stored as "latitude,longitude" text, split on the comma.
                    String[] latLong = geofenceLatLongs.get(i).split(",");
                    double latitude = Double.parseDouble(latLong[0]);
                    double longitude = Double.parseDouble(latLong[1]);
                    // Creating a LatLng object for the place
                    LatLng latLng = new LatLng(latitude, longitude);

                    addPlaceMarker(splitInMinutes, timeRange, latLng, geofenceSeconds.get(i));
                }

                // The same lists are passed to the adapter and stored as the shown lists, so list
                // positions line up with the click handlers.
                geofenceAdapter = new PlaceRowAdapter(context, com.vallerio.instant.R.layout.geofence_list_row,
                        geofenceSeconds, geofenceNames, geofenceAddresses, false);
                shownGeofenceLatLongs = geofenceLatLongs;
                shownGeofenceNames = geofenceNames;
                geofenceListView.setAdapter(geofenceAdapter);

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }
    }

    /**
     * Reads up to three of today's active locations, longest stay first. Only the first two are
     * kept for display; the third is fetched only so the count can reveal the view-more entry.
     */
    private class ActiveLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {

            long stamp = System.currentTimeMillis();
            String currentDate = MyInstant.dateFormat.format(stamp);

            activeIds = new ArrayList<String>();
            activeLatLongs = new ArrayList<String>();
            activeNames = new ArrayList<String>();
            activeAddresses = new ArrayList<String>();
            activeSeconds = new ArrayList<String>();


            try {
                TrackerDatabase db1 = TrackerDatabase.getInstance(context);
                SQLiteDatabase sqLiteDatabase = db1.getWritableDatabase();

                String query = "SELECT * FROM " + "ActiveLocationInfo" + " WHERE " + "date" + "='" + currentDate + "'";
                // With LIMIT 3 the row count can be at most 3, which is just enough to tell
                // whether more than two places exist.
                query += " ORDER BY " + "minutes" + " DESC LIMIT 3";

                Cursor cursor = sqLiteDatabase.rawQuery(query, null);

                Integer idId = cursor.getColumnIndex("_id");
                Integer latId = cursor.getColumnIndex("lat");
                Integer langId = cursor.getColumnIndex("lang");
                Integer addressId = cursor.getColumnIndex("address");
                Integer minutesId = cursor.getColumnIndex("minutes");


                // Reset before the query, so a failed query leaves the count at 0 and the
                // view-more entry hidden.
                activeLocationCount = 0;
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Only two places are listed; a third row shows the "view more" entry
                            if (activeIds.size() < 2) {
                                String lat_long = cursor.getString(latId) + "," + cursor.getString(langId);
                                activeIds.add(cursor.getString(idId));
                                activeLatLongs.add(lat_long);

                                // The address is used as the row's name, and "unknown" stands in
                                // when it is null or empty. The address list gets empty strings so
                                // every list keeps the same length.
                                if (cursor.getString(addressId) != null && !cursor.getString(addressId).equals("")) {
                                    activeNames.add(cursor.getString(addressId));
                                } else {
                                    activeNames.add(context.getResources().getString(com.vallerio.instant.R.string.unknown));
                                }
                                activeAddresses.add("");
                                activeSeconds.add(cursor.getString(minutesId));
                            }

                        } while (cursor.moveToNext());
                    }
                }
                // Example: five rows today gives a count of 3 and shows view more; two rows gives
                // 2 and hides it.
                activeLocationCount = cursor.getCount();
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Skipped when the fragment is not visible, like the geofence task.
            if (isVisible()) {

                activeAdapter = new PlaceRowAdapter(context, com.vallerio.instant.R.layout.dashborad_geofence_list_row,
                        activeSeconds, activeNames, activeAddresses, true);
                shownActiveLatLongs = activeLatLongs;
                shownActiveNames = activeNames;
                activeListView.setAdapter(activeAdapter);

                if (!(activeLocationCount > 2)) {
                    viewMorePlaceLayout.setVisibility(View.GONE);
                    viewMorePlaceView.setVisibility(View.GONE);
                } else {
                    viewMorePlaceLayout.setVisibility(View.VISIBLE);
                    viewMorePlaceView.setVisibility(View.VISIBLE);
                }

                for (int i = 0; i < activeLatLongs.size(); i++) {

                    // minutes holds seconds here as well, so 125 seconds shows as 2 minutes.
                    int sec = Integer.parseInt(activeSeconds.get(i));
                    int minutes = (sec / 60);
                    String splitInMinutes = minutes + " " + getResources().getString(com.vallerio.instant.R.string.minutes).toLowerCase();

                    String[] latLong = activeLatLongs.get(i).split(",");
                    double latitude = Double.parseDouble(latLong[0]);
                    double longitude = Double.parseDouble(latLong[1]);
                    // Creating a LatLng object for the place
                    LatLng latLng = new LatLng(latitude, longitude);

                    // Active markers carry only the stay time, with no time range snippet.
                    addPlaceMarker(splitInMinutes, "", latLng, activeSeconds.get(i));

                }
            }
        }
    }
}

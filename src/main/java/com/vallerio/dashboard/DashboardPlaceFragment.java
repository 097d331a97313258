/*
 * Shows today's tracked places on a map and in a list, once location permission is granted.
 * onResume checks permission and requests the map; onMapReady centers the camera and starts a
 * LoadPlacesTask. That task first adds the elapsed geofence time to its database row, then reads
 * today's geofence and active-location rows, keeps the two with the most seconds, and draws them
 * as markers and list rows on the main thread. A local broadcast carrying message refresh_dash
 * reruns the load. Each finished load replaces the field placeNames, which decides whether tapping
 * the usage panel opens the place history or the add-place screen.
 */
package com.vallerio.dashboard;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.vallerio.map.AddPlaceActivity;
import com.vallerio.map.PlaceRowAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.database.TrackerDatabase;
import app.oem.LocationService;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashboardPlaceFragment extends Fragment implements OnMapReadyCallback {
    private GoogleMap map;
    /**
     * Names from the last finished load; empty until one completes, which openPlaces reads as no
     * places yet.
     */
    private List<String> placeNames;
    private ListView listView;
    private Context context;
    private TextView placeCountText, historyText, geofenceTitle;
    private View rootView;
    /**
     * The most recently started load; both onMapReady and the refresh receiver overwrite it.
     */
    private LoadPlacesTask loadTask;
    private RelativeLayout placesLayout;
    private LinearLayout permissionView;

    /**
     * Source of the camera's starting position; recreated on each onResume that finds Play
     * services available.
     */
    private LocationService locationHelper;

    private SharedPrefs prefs = new SharedPrefs();
    /**
     * Returns the stored seconds of today's GeofenceInfo row matching latLong, or "-1" when there
     * is none; the minutes column holds seconds, as updateGeofenceTime writes them. As a side
     * effect it loads that row's in_time into MyInstant.geofenceInTime, which updateGeofenceTime
     * then writes back. With several matching rows the last one read wins; an in_time that does
     * not parse stops the loop, keeping that row's seconds. A database error is printed and also
     * yields "-1".
     */
    private String readSeconds(Context context, String latLong) {
        long current = System.currentTimeMillis();
        String date = MyInstant.dateFormat.format(current);
        // "-1" means no row; updateGeofenceTime ignores previous values that are not positive.
        String res = "-1";
        try {
            TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB",
                    null, 1);
            SQLiteDatabase db_read = trackerDatabase.getWritableDatabase();
            String sql = "SELECT * FROM GeofenceInfo WHERE lat_long LIKE ? AND date=?";
            Cursor cursor = db_read.rawQuery(sql, new String[]{latLong, date});
            Integer minute_index = cursor.getColumnIndex("minutes");
            Integer in_time_index = cursor.getColumnIndex("in_time");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    res = cursor.getString(minute_index);
                    try {
                        MyInstant.geofenceInTime = Long.parseLong(cursor.getString(in_time_index));
                    } catch (NumberFormatException e) {
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db_read.close();
            trackerDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Starts a fresh load when a local broadcast on action local_receiver carries message
     * refresh_dash; other messages are ignored. It is registered in onResume only after the
     * permission check passes, and dropped in onStop.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equals("refresh_dash")) {
                loadTask = new LoadPlacesTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };


    public DashboardPlaceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Binds views and sets the initial state; placeNames starts empty, so until a load finishes
     * openPlaces behaves as if no places exist. Permission and map setup happen later, in
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.dashboard_place_fragment, container, false);
        placeNames = new ArrayList<String>();
        listView = (ListView) rootView.findViewById(R.id.map_list_view);
        placeCountText = (TextView) rootView.findViewById(R.id.txt_no_of_place_created);
        historyText = (TextView) rootView.findViewById(R.id.txt_place_view_history);
        geofenceTitle = (TextView) rootView.findViewById(R.id.geo_fence_title);
        permissionView = (LinearLayout) rootView.findViewById(R.id.show_map_permission_view);
        placesLayout = (RelativeLayout) rootView.findViewById(R.id.rl_created_place);
        TableRow historyTableRow = (TableRow) rootView.findViewById(R.id.history_tableRow);

        // Hide the history row when the language is Arabic
        if (Locale.getDefault().getLanguage().equals("ar")) {
            historyTableRow.setVisibility(View.GONE);
        } else {
            historyTableRow.setVisibility(View.VISIBLE);
        }

        // The list only displays the top places; taps are handled by the usage panel below
        // instead.
        listView.setEnabled(false);
        listView.setLongClickable(false);
        listView.setClickable(false);
        locationHelper = new LocationService(context);
        LinearLayout sleep_usage_layout = (LinearLayout) rootView.findViewById(R.id.geoUsageLayout);
        sleep_usage_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean has_location = true;
                // When SleepTracker.isMarshmallowOrNewer() is true, both coarse and fine location
                // must be granted; otherwise the permission dialog is shown and the places screen
                // is not opened.
                if (SleepTracker.isMarshmallowOrNewer()) {
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        has_location = false;
                        showPermissionDialog();
                    }

                }
                if (has_location) {
                    openPlaces();
                }

            }
        });

        //Change font
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        geofenceTitle.setTypeface(font);
        TextView geofence_permission = (TextView) rootView.findViewById(R.id.txt_place_permission);
        geofence_permission.setTypeface(font);

        return rootView;
    }

    /**
     * Only the latest task is cancelled. A cancelled AsyncTask skips onPostExecute, and an earlier
     * task still running drops its result there once the fragment is detached, so no markers are
     * drawn after teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    /**
     * The map arrives asynchronously after onResume's getMapAsync. The load starts only here
     * because onPostExecute adds markers to map. Zoom 10 is animated after the instant move to the
     * LocationService position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        double lat = locationHelper.getLatitude();
        double lng = locationHelper.getLongitude();
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        map.animateCamera(CameraUpdateFactory.zoomTo(10));
        loadTask = new LoadPlacesTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An empty snippet leaves the marker without one, so its info window shows only the title.
     */
    private void addMarker(String title, String snippet, LatLng latLng, String seconds) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(title);
        if (!snippet.equals(""))
            markerOptions.snippet(snippet);

        map.addMarker(markerOptions);
    }

    /**
     * PREF_ACTIVE_LOCATION defaults to true, so the add-place screen opens only when the last load
     * found no places and active locations are turned off; otherwise View_Activity opens with
     * className 2.
     */
    private void openPlaces() {
        Intent intent = null;
        boolean show_active_location = prefs.getBoolean2(getActivity(), "PREF_ACTIVE_LOCATION", true);
        if (placeNames.size() == 0 && !show_active_location) {
            intent = new Intent(getActivity(), AddPlaceActivity.class);
        } else {
            intent = new Intent(getActivity().getApplication(), View_Activity.class);
            intent.putExtra("className", 2);
        }
        getActivity().startActivity(intent);
    }

    /**
     * Cancel just closes the dialog. On OK, the system request is made when a rationale is due or
     * on the very first attempt, tracked by PREF_FIRST_TIME_BODY_LOCATION.
     * shouldShowRequestPermissionRationale is false both before any request and after the user
     * chose not to be asked again, and the flag tells these apart. In the second case only the
     * app's settings page can grant the permission, so that page is opened instead.
     */
    public void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.location_permission_msg));
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean firstTime = prefs.getBoolean2(context, "PREF_FIRST_TIME_BODY_LOCATION", true);
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || firstTime) {
                    // Request code 101 is the one onRequestPermissionsResult handles.
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            101);
                    prefs.putBoolean(context, "PREF_FIRST_TIME_BODY_LOCATION", false);

                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
            }
        });
        builder.show();
    }

    /**
     * Handles only request code 101 from showPermissionDialog. When both location permissions come
     * back granted, it calls onResume to swap the permission view for the map and start the load,
     * then opens the places screen. Any denial shows the dialog again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != 101) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;

        }
        // Both entries start as granted, so only a result actually present in the arrays can mark
        // one as denied; an empty result (an interrupted request) grants nothing.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);

        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        // Example: permissions COARSE and FINE with results GRANTED and DENIED set FINE to denied,
        // so the dialog is shown again.
        if (grantResults.length > 0 && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onResume();
            openPlaces();
        } else {

            showPermissionDialog();
        }


    }

    /**
     * Builds today's place lists in the background; markers and list are drawn on the main thread
     * in onPostExecute. Each load fills its own lists, so loads running at the same time do not
     * share them, and an adapter built from earlier lists keeps its own data.
     */
    private class LoadPlacesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Parallel lists: index i in each one describes the same place. placeExtras holds only
         * empty strings.
         */
        private List<String> placeLatLngs, placeNames, placeExtras, placeSeconds, placeInTimes, placeOutTimes;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs first so that today's geofence row includes the time elapsed since the last
                // update before it is read below.
                updateGeofenceTime();
                Integer id_index, lat_long_index, name_index, add_index, minute_index, intime_index, outtime_index;
                long current = System.currentTimeMillis();
                String date = MyInstant.dateFormat.format(current);
                List<String> placeId = new ArrayList<String>();
                placeLatLngs = new ArrayList<String>();
                placeNames = new ArrayList<String>();
                placeExtras = new ArrayList<String>();
                placeSeconds = new ArrayList<String>();
                placeInTimes = new ArrayList<String>();
                placeOutTimes = new ArrayList<String>();

                try {

                    SQLiteDatabase db_read = TrackerDatabase.getInstance(context).getWritableDatabase();
                    // Only today's rows are read, matched on the MyInstant.dateFormat string that
                    // updateGeofenceTime also writes.
                    String sql = "SELECT * FROM GeofenceInfo WHERE date='" + date + "' ORDER BY minutes DESC";
                    Cursor cursor = db_read.rawQuery(sql, null);
                    id_index = cursor.getColumnIndex("_id");
                    lat_long_index = cursor.getColumnIndex("lat_long");
                    name_index = cursor.getColumnIndex("loc_name");
                    add_index = cursor.getColumnIndex("address");
                    minute_index = cursor.getColumnIndex("minutes");
                    intime_index = cursor.getColumnIndex("in_time");
                    outtime_index = cursor.getColumnIndex("out_time");
                    int count = cursor.getCount();
                    if (count > 0 && cursor.moveToFirst()) {
                        do {
                            placeId.add(cursor.getString(id_index));
                            placeLatLngs.add(cursor.getString(lat_long_index));
                            placeNames.add(cursor.getString(name_index));
                            placeExtras.add("");
                            placeSeconds.add(cursor.getString(minute_index));
                            placeInTimes.add(cursor.getString(intime_index));
                            placeOutTimes.add(cursor.getString(outtime_index));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    // Two rows suffice: after merging, only the two highest seconds are kept, and
                    // this query already returns active rows in descending order.
                    Cursor cursor_active = db_read.rawQuery("SELECT * FROM ActiveLocationInfo WHERE date='" + date + "' ORDER BY minutes DESC LIMIT 2", null);
                    Integer active_id_index = cursor_active.getColumnIndex("_id");
                    Integer active_add_index = cursor_active.getColumnIndex("address");
                    Integer active_minute_index = cursor_active.getColumnIndex("minutes");
                    Integer active_lat_long_index = cursor_active.getColumnIndex("lat");
                    Integer active_lng_long_index = cursor_active.getColumnIndex("lang");
                    if (cursor_active.getCount() > 0 && cursor_active.moveToFirst()) {
                        do {
                            // Active rows keep latitude and longitude in separate columns; joining
                            // them as "lat,lang" matches the lat_long format split in
                            // onPostExecute.
                            String lat_lng = "" + cursor_active.getString(active_lat_long_index) + "," + cursor_active.getString(active_lng_long_index);
                            placeId.add(cursor_active.getString(active_id_index));
                            placeLatLngs.add(lat_lng);
                            // An address that is null or empty falls back to the unknown string
                            // resource.
                            if (cursor_active.getString(active_add_index) != null && !cursor_active.getString(active_add_index).equals("")) {
                                placeNames.add(cursor_active.getString(active_add_index));
                            } else {
                                placeNames.add(context.getResources().getString(R.string.unknown));
                            }

                            placeExtras.add("");
                            placeSeconds.add(cursor_active.getString(active_minute_index));
                            // Empty in and out times mark active rows, so onPostExecute gives
                            // their markers no title or snippet.
                            placeInTimes.add("");
                            placeOutTimes.add("");
                        } while (cursor_active.moveToNext());
                    }
                    // The geofence rows and active rows are each sorted only within their own
                    // query, so the combined lists are re-sorted by seconds, descending. Seconds
                    // are parsed as int; a null or non-numeric value throws into the catch below,
                    // and the lists are shown as built so far.
                    for (int i = 0; i < placeSeconds.size(); i++) {

                        // Each pass i moves the largest remaining value to position i by swapping
                        // with any later larger one, giving descending order. Example: seconds
                        // 300, 900, 600 become 900, 300, 600 at i=0 and 900, 600, 300 at i=1. Six
                        // lists are swapped together; placeExtras holds only empty strings, so its
                        // order does not matter.
                        for (int j = i; j < placeSeconds.size(); j++) {

                            if (Integer.parseInt(placeSeconds.get(i)) < Integer.parseInt(placeSeconds.get(j))) {

                                //swapping of seconds
                                String temp_seconds = placeSeconds.get(i);
                                placeSeconds.set(i, placeSeconds.get(j));
                                placeSeconds.set(j, temp_seconds);

                                //swapping of ids
                                String temp_lat_long = placeId.get(i);
                                placeId.set(i, placeId.get(j));
                                placeId.set(j, temp_lat_long);

                                //swapping of lat longs
                                String temp_lat_lng = placeLatLngs.get(i);
                                placeLatLngs.set(i, placeLatLngs.get(j));
                                placeLatLngs.set(j, temp_lat_lng);

                                //swapping of names
                                String temp_name = placeNames.get(i);
                                placeNames.set(i, placeNames.get(j));
                                placeNames.set(j, temp_name);

                                //swapping of in times
                                String temp_intime = placeInTimes.get(i);
                                placeInTimes.set(i, placeInTimes.get(j));
                                placeInTimes.set(j, temp_intime);

                                //swapping of out times
                                String temp_outtime = placeOutTimes.get(i);
                                placeOutTimes.set(i, placeOutTimes.get(j));
                                placeOutTimes.set(j, temp_outtime);
                            }
                        }
                    }
                    // Keep only the two places with the most time
                    for (int i = 0; i < placeSeconds.size(); i++) {
                        // Index 2 is removed repeatedly, and i-- holds i at 2 until only two
                        // entries remain. Example: five entries take three removals at index 2,
                        // which keeps the top two.
                        if (i > 1) {
                            placeSeconds.remove(i);
                            placeId.remove(i);
                            placeLatLngs.remove(i);
                            placeNames.remove(i);
                            placeExtras.remove(i);
                            placeInTimes.remove(i);
                            placeOutTimes.remove(i);
                            i--;
                        }
                    }
                    cursor_active.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The task can finish after the fragment is detached. getResources and getActivity
            // need it attached, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            // Publishes this load's names so that openPlaces can choose between the add-place and
            // history screens.
            DashboardPlaceFragment.this.placeNames = placeNames;
            boolean show_active_location = prefs.getBoolean2(getActivity(), "PREF_ACTIVE_LOCATION", true);
            if (placeNames.size() == 0 && !show_active_location) {
                if (historyText != null) {
                    historyText.setText(getResources().getString(R.string.setup_places));
                    placeCountText.setVisibility(View.VISIBLE);
                    placeCountText.setText(getResources().getString(R.string.add_places_to_track));

                }
            } else {
                if (historyText != null) {
                    historyText.setText(getResources().getString(R.string.view_places_history));
                    placeCountText.setVisibility(View.GONE);
                }

            }
            for (int i = 0; i < placeLatLngs.size(); i++) {
                String title = "";
                String snippet = "";
                // Geofence rows carry both times. Active rows have empty ones and get a marker
                // with no title or snippet.
                if (!placeInTimes.get(i).equals("") && !placeOutTimes.get(i).equals("")) {
                    String beginTime = SleepTracker.formatClockTime(getActivity(), Long.parseLong(placeInTimes.get(i)));
                    String endTime = SleepTracker.formatClockTime(getActivity(), Long.parseLong(placeOutTimes.get(i)));
                    int seconds = Integer.parseInt(placeSeconds.get(i));

                    // Example: 4500 stored seconds give 75, shown as "75 minutes" with the
                    // resource text lowercased.
                    int minutes = seconds / 60;
                    String timeSpent = "" + minutes + " " + getResources().getString(R.string.minutes).toLowerCase();
                    snippet = beginTime;
                    title = timeSpent;
                    // An out_time of "0" drops the end time and leaves only the start; when
                    // in_time is also "0", the snippet is cleared.
                    if (!placeOutTimes.get(i).equals("0")) {
                        snippet += "-" + endTime;
                    } else if (placeInTimes.get(i).equals("0")) {
                        snippet = "";
                    }
                }
                // Example: "12.5,77.3" becomes LatLng(12.5, 77.3).
                String[] lat_long = placeLatLngs.get(i).split(",");
                LatLng latLng = new LatLng(Double.parseDouble(lat_long[0]), Double.parseDouble(lat_long[1]));
                addMarker(title, snippet, latLng, placeSeconds.get(i));
            }
            // The adapter gets this task's own lists, so the list shows the same places as the
            // markers.
            PlaceRowAdapter placeRowAdapter = new PlaceRowAdapter(context,
                    R.layout.geofence_list_row, placeSeconds, placeNames, placeExtras, true);
            listView.setAdapter(placeRowAdapter);
        }
    }

    /**
     * Adds the time spent since GEOFENCE_START_TIME to today's GeofenceInfo row for the place
     * stored in GEOFENCE_LAT_LONG. A stored value of "0" means no place is set, and nothing
     * happens. It is called from the background load, before the rows are read.
     */
    private void updateGeofenceTime() {
        boolean to_update = true;
        String latLong = prefs.getString2(context, "GEOFENCE_LAT_LONG", "0");
        if (latLong.equals("0")) {
            to_update = false;
        }
        if (to_update) {
            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            calendar.setTime(date);
            long current = calendar.getTimeInMillis();
            // With no start time stored, the default is now, so the difference is zero and nothing
            // is written.
            long start_time = prefs.getLong2(context, "GEOFENCE_START_TIME", current);
            long diff = current - start_time;
            int seconds = (int) (diff / 1000);
            int minutes = seconds / 60;
            // Under a full minute nothing changes, not even the start time, so short gaps keep
            // adding up until a later call crosses the minute. Example: a start 150 s ago with 600
            // s already stored gives 150 + 600 = 750 seconds, written with the start time reset to
            // now.
            if (minutes > 0) {
                prefs.putLong(context, "GEOFENCE_START_TIME", current);
                long currentTime = System.currentTimeMillis();
                String currentDate = MyInstant.dateFormat.format(currentTime);
                // readSeconds must run here: besides the stored seconds, it loads
                // MyInstant.geofenceInTime, which is written back as in_time below.
                int previous_seconds = Integer.parseInt(readSeconds(context, latLong));
                if (previous_seconds > 0) {
                    seconds = seconds + previous_seconds;
                }
                // Capped at one day, 86400 seconds.
                if (seconds > 24 * 3600) {
                    seconds = 24 * 3600;
                }
                // When no in_time was loaded, the start of the current stretch is used.
                if (MyInstant.geofenceInTime == 0) {
                    MyInstant.geofenceInTime = start_time;
                }
                try {
                    TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB",
                            null, 1);
                    SQLiteDatabase db_read = trackerDatabase.getWritableDatabase();
                    ContentValues values = new ContentValues(); //key value pair
                    values.put("out_time", "" + current);
                    values.put("in_time", "" + MyInstant.geofenceInTime);
                    values.put("minutes", seconds);
                    values.put("date", currentDate);
                    String selection = "lat_long LIKE ? AND date=?";
                    // Only an existing row matching the place and today's date is updated. When
                    // there is none, nothing is inserted and the time is not recorded.
                    db_read.update("GeofenceInfo", values, selection, new String[]{latLong, currentDate});
                    db_read.close();
                    trackerDatabase.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the permission panel and stops when location permission is missing. Otherwise it shows
     * the places layout and, if Google Play services are available, requests the map, whose
     * callback starts the load.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Check permission
        if (SleepTracker.isMarshmallowOrNewer()) {
            if (rootView==null || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionView.setVisibility(View.VISIBLE);
                placesLayout.setVisibility(View.GONE);
                historyText.setText(getActivity().getString(R.string.setup_places));
                return;
            }
            else{
                permissionView.setVisibility(View.GONE);
                placesLayout.setVisibility(View.VISIBLE);
                historyText.setText(getActivity().getString(R.string.view_places_history));
            }
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            locationHelper = new LocationService(context);
            SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            fragment.getMapAsync(this);
        }
        // Unregistering first keeps a single registration across repeated onResume calls,
        // including the direct call from onRequestPermissionsResult.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("local_receiver"));
    }

    /**
     * Pairs with the registration in onResume, so refreshes are not handled while the fragment is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);

    }
}

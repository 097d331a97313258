/*
 * Shows today's places on a dashboard card: a place count, the two places with the most recorded
 * seconds, and a map drawn in a WebView. Each load runs in LoadPlacesTask on the thread pool.
 * doInBackground adds the elapsed time to the current geofence row, then reads today's
 * GeofenceInfo rows and the top two ActiveLocationInfo rows into parallel lists and sorts them by
 * seconds. onPostExecute fills the views and rebuilds the map when the number of places changes.
 * Loads start from onResume, from setUserVisibleHint and from a "refresh_dash" local broadcast;
 * location permission gates both the card content and the View more click.
 */
package app.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.TrackerDatabase;
import app.location.LocationTracker;
import app.oem.LocationService;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.vallerio.map.AddPlaceActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment holding the places card; onCreateView must run first, because it sets context, prefs
 * and the views that every other method uses.
 */
public class PlaceDashboardFragment extends Fragment {

    private TextView txtPlaceCount;
    private TextView txtPlaceFirst;
    private TextView txtPlaceSecond;
    private TextView txtPlaceFirstTxt;
    private TextView txtPlaceSecondTxt;
    private TextView txtViewMore;

    private View rootView;
    private Context context;
    private SharedPrefs prefs;
    private Space spSecondPlace;
    private WebView dashboardWebView;
    private LoadPlacesTask loadPlacesTask;
    private LinearLayout llSecondPlace;
    private TextView txtNoPlacePermission;
    /**
     * Names from the most recent finished load, replaced in onPostExecute; an empty list until
     * then, and openPlacesScreen reads its size.
     */
    private List<String> placeNames;
    /**
     * Written by doInBackground on a pool thread and read in onPostExecute on the main thread; it
     * keeps its old value when a load throws.
     */
    private int placeCount;
    /**
     * Size of placeSeconds when the map HTML was last built, compared in onPostExecute to decide
     * whether to rebuild.
     */
    private int placeSecondsCount = -1;
    private LinearLayout llViewMore;
    private LinearLayout llMain;

    /**
     * Registered in onResume for the "local_receiver" action and removed in onStop; only the
     * message "refresh_dash" starts a new load.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String val = intent.getStringExtra("message");
            if (val.equals("refresh_dash")) {
                loadPlacesTask = new LoadPlacesTask();
                loadPlacesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Gets stored seconds of a place location
     *
     * @param latlongs latitude longitude
     * @return seconds
     */
    private String getGeofenceSeconds(Context context, String latlongs) {
        // "-1" is the result when no row matches or anything throws; updateGeofenceTime parses it
        // and treats any value of zero or less as nothing stored.
        String seconds = "-1";
        TrackerDatabase dbHelper;
        int in_time_index;
        long time = System.currentTimeMillis();
        String currentDate = MyInstant.dateFormat.format(time);
        try {
            // Opens its own helper by name rather than the shared getInstance one, and closes it
            // once the cursor is done.
            dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The lat_long string is used as a LIKE pattern, and only rows dated today as
            // formatted by MyInstant.dateFormat match.
            Cursor geofenceInfo = db.rawQuery("SELECT * FROM GeofenceInfo WHERE lat_long" +
                    " LIKE ? AND date=?", new String[]{latlongs, currentDate});
            Integer min_index = geofenceInfo.getColumnIndex("minutes");
            in_time_index = geofenceInfo.getColumnIndex("in_time");
            if ((geofenceInfo.getCount() > 0) && geofenceInfo.moveToFirst()) {
                // If several rows match, the last row's seconds and in_time win. As a side effect,
                // MyInstant.geofenceInTime is set from the database.
                do {
                    seconds = geofenceInfo.getString(min_index);
                    try {
                        MyInstant.geofenceInTime = Long.parseLong(geofenceInfo.getString(in_time_index));
                    } catch (NumberFormatException e) {
                        // A non-numeric in_time ends the loop early; seconds already holds that
                        // row's value and geofenceInTime keeps whatever it had before.
                        break;
                    }
                } while (geofenceInfo.moveToNext());
            }

            geofenceInfo.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return seconds;
    }

    /**
     * Counts every row of today's ActiveLocationInfo, not only the two rows that doInBackground
     * lists; it returns 0 when there are no rows or the query throws.
     */
    private int getActivePlaceCount() {
        int activePlacesCount = 0;
        TrackerDatabase trackerDatabase;
        String currentDate;
        long time = System.currentTimeMillis();
        currentDate = MyInstant.dateFormat.format(time);
        try {
            trackerDatabase = TrackerDatabase.getInstance(context);
            SQLiteDatabase db = trackerDatabase.getWritableDatabase();
            Cursor locationInfo = db.rawQuery("SELECT * FROM ActiveLocationInfo" +
                    " WHERE date='" + currentDate + "'" +
                    " ORDER BY minutes DESC;", null);

            if (locationInfo != null) {
                if (locationInfo.moveToFirst()) {
                    do {
                        // Each pass stores the cursor's total count, so the result equals
                        // getCount() whenever there is at least one row.
                        activePlacesCount = locationInfo.getCount();
                    } while (locationInfo.moveToNext());
                }
            }
            locationInfo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activePlacesCount;
    }

    /**
     * Opens places screen
     */
    private void openPlacesScreen() {
        Intent viewPlaceScreen;
        // The add-place screen opens only when the last load found no places and the active
        // location preference, which defaults to true, is off; every other case opens
        // View_Activity with className 2.
        if (placeNames.size() == 0 &&
                !prefs.getBoolean2(getActivity(), "PREF_ACTIVE_LOCATION", true)) {
            viewPlaceScreen = new Intent(getActivity(), AddPlaceActivity.class);
        } else {
            viewPlaceScreen = new Intent(getActivity().getApplication(), View_Activity.class);
            viewPlaceScreen.putExtra("className", 2);
        }
        getActivity().startActivity(viewPlaceScreen);
    }

    /**
     * Initialize UI elements
     */
    private void bindViews() {
        // Places view views
        txtPlaceCount = rootView.findViewById(R.id.txt_place_count);
        // Kept local because only its typeface is set and nothing else reads it.
        TextView txtPlaceCountText = rootView.findViewById(R.id.txt_place_txt);
        txtPlaceFirst = rootView.findViewById(R.id.txt_place_first);
        txtPlaceFirstTxt = rootView.findViewById(R.id.txt_place_first_txt);
        txtPlaceSecond = rootView.findViewById(R.id.txt_place_second);
        txtPlaceSecondTxt = rootView.findViewById(R.id.txt_place_second_txt);
        txtViewMore = rootView.findViewById(R.id.txt_view_more);
        txtNoPlacePermission = rootView.findViewById(R.id.txt_no_place_permission);
        llViewMore = rootView.findViewById(R.id.ll_view_more);
        spSecondPlace = rootView.findViewById(R.id.sp_second_place);
        llSecondPlace = rootView.findViewById(R.id.ll_second_place);
        llMain = rootView.findViewById(R.id.ll_main);
        dashboardWebView = rootView.findViewById(R.id.dashboard_web_view);

        // Both fonts are created from assets on each call; bindViews runs once per onCreateView.
        Typeface tfreg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Regular.ttf");
        Typeface tflight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Light.ttf");

        txtPlaceCount.setTypeface(tfreg);
        txtPlaceFirst.setTypeface(tfreg);
        txtPlaceSecond.setTypeface(tfreg);
        txtNoPlacePermission.setTypeface(tfreg);

        txtPlaceCountText.setTypeface(tflight);
        txtPlaceFirstTxt.setTypeface(tflight);
        txtPlaceSecondTxt.setTypeface(tflight);
        txtViewMore.setTypeface(tflight);
    }

    /**
     * Update geofence minutes
     */
    private void updateGeofenceTime() {
        // The default "0" means no geofence is stored, and nothing is updated.
        String latlongs = prefs.getString2(context, "GEOFENCE_LAT_LONG", "0");
        if (!latlongs.equals("0")) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            long currentTime = c.getTimeInMillis();
            // Defaulting to the current time makes the difference zero, so a missing start time
            // records nothing.
            long geofenceStartTime = prefs.getLong2(context, "GEOFENCE_START_TIME",
                    currentTime);
            // Example: a start time 125 s ago gives diffInSec 125 and 125/60 = 2, so the row is
            // updated. Under 60 s nothing is written and the start time is left alone, so the
            // seconds pile up until a full minute has passed.
            int diffInSec = (int) ((currentTime - geofenceStartTime) / 1000);
            if ((diffInSec / 60) > 0) {
                // Moving the start time to now means the next call adds only the seconds since
                // this one, so no span is counted twice.
                prefs.putLong(context, "GEOFENCE_START_TIME", currentTime);
                long time = System.currentTimeMillis();
                String currentDate = MyInstant.dateFormat.format(time);
                String geofenceSeconds = getGeofenceSeconds(context, latlongs);
                int secondsTotal;
                // getGeofenceSeconds also sets MyInstant.geofenceInTime from today's row before
                // the check below reads it.
                int stored_seconds = Integer.parseInt(geofenceSeconds);
                if (stored_seconds > 0) {
                    // Example: 300 stored seconds plus 125 elapsed gives 425; without a stored
                    // value ("-1") the total is just 125.
                    secondsTotal = diffInSec + stored_seconds;
                } else {
                    secondsTotal = diffInSec;
                }
                // The total is capped at 86400, the number of seconds in a day.
                if (secondsTotal > 86400) {
                    secondsTotal = 86400;
                }

                String geofenceInTime;
                // A zero here means getGeofenceSeconds found no in_time row for today, so this
                // visit's start time becomes the in time.
                if (MyInstant.geofenceInTime == 0) {
                    MyInstant.geofenceInTime = geofenceStartTime;
                    geofenceInTime = String.valueOf(geofenceStartTime);
                } else {
                    geofenceInTime = String.valueOf(MyInstant.geofenceInTime);
                }

                TrackerDatabase dbHelper;
                try {
                    dbHelper = new TrackerDatabase(context, "MyDB", null, 1);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("out_time", currentTime + "");
                    values.put("in_time", geofenceInTime + "");
                    values.put("minutes", secondsTotal);
                    values.put("date", currentDate);
                    String where = "lat_long LIKE ? AND date=?";

                    String[] args = {latlongs, currentDate};
                    // db.update only changes rows that already exist for this lat_long and today's
                    // date; it never inserts one.
                    db.update("GeofenceInfo", values, where, args);
                    dbHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows location permission dialog
     */
    public void showLocationPermissionDialog() {
        // Cancel only dismisses the dialog; OK either asks for the permissions again or opens the
        // app's system settings page.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.location_permission_msg));
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);

        builder.setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isFirstTime = prefs.getBoolean2(context,
                                "PREF_FIRST_TIME_BODY_LOCATION", true);
                        boolean should = shouldShowRequestPermissionRationale
                                (Manifest.permission.ACCESS_FINE_LOCATION);
                        // shouldShowRequestPermissionRationale is false both before the first
                        // request and after a permanent denial, and the first-time preference
                        // tells these apart. Only the second case goes to settings, where the user
                        // must grant the permission by hand.
                        if (!should && !isFirstTime) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                            intent.setData(uri);
                            context.startActivity(intent);
                        } else {
                            // Asking through the fragment sends the answer to this fragment's
                            // onRequestPermissionsResult under code 101.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                            prefs.putBoolean(context,
                                    "PREF_FIRST_TIME_BODY_LOCATION", false);
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views already exist here, because onCreateView ran before onActivityCreated.
        llViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isEnabled = true;
                // When isMarshmallowOrNewer is false, no permission is checked and the places
                // screen opens straight away.
                if (SleepTracker.isMarshmallowOrNewer()) {
                    if ((context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED)
                            && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED)) {
                        // With both permissions granted, tracking starts before the screen opens,
                        // but only while the active location preference is on (default true).
                        if (prefs.getBoolean2(context, "PREF_ACTIVE_LOCATION", true)) {
                            LocationTracker.startLocationTracking(context);
                        }
                    } else {
                        isEnabled = false;
                        // Without permission the screen does not open; the dialog's request leads
                        // back to onRequestPermissionsResult, which opens it on success.
                        showLocationPermissionDialog();
                    }
                }
                if (isEnabled) {
                    openPlacesScreen();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_dashboard_place,
                container, false);
        // The Activity serves as context for database, preference and resource calls, including
        // those made on the task's pool thread.
        context = getActivity();
        prefs = new SharedPrefs();

        // Starting with an empty list lets openPlacesScreen run before the first load finishes.
        placeNames = new ArrayList<>();

        bindViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the latest load, and AsyncTask then skips its onPostExecute. An
        // earlier load still running drops its result in onPostExecute, as the fragment is
        // detached by then.
        if ((loadPlacesTask != null) && !loadPlacesTask.isCancelled()) {
            loadPlacesTask.cancel(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 101, used by showLocationPermissionDialog, is handled here.
        if (requestCode != 101) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        Map<String, Integer> perms = new HashMap<>();
        // Both start at 0, which equals PERMISSION_GRANTED, so a permission that is absent from
        // the result arrays counts as granted; an empty result (an interrupted request) does not.
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
        perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);

        // Actual results replace the defaults for each permission the system returned.
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        if (grantResults.length > 0 && (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == 0)
                && (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == 0)) {
            // onResume is called directly so the card shows its content, a load starts and the
            // receiver is registered again; then the places screen opens.
            onResume();
            openPlacesScreen();
        } else {
            // A denial shows the dialog again, which may now send the user to settings.
            showLocationPermissionDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (SleepTracker.isMarshmallowOrNewer()) {
            // Missing either location permission shows the permission message, hides the card and
            // the map, and returns before any load starts or the receiver is registered.
            if ((context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
                    || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                txtNoPlacePermission.setVisibility(View.VISIBLE);
                txtNoPlacePermission.setText(context.getResources().getString(R.string.allow_permission_map));
                txtViewMore.setText(getResources().getString(R.string.setup_places));
                llMain.setVisibility(View.GONE);
                dashboardWebView.setVisibility(View.GONE);
                return;
            } else {
                llMain.setVisibility(View.VISIBLE);
                dashboardWebView.setVisibility(View.VISIBLE);
                txtNoPlacePermission.setVisibility(View.GONE);
                txtViewMore.setText(getResources().getString(R.string.view_places_history));
            }
        }
        // Every resume starts a fresh load on the thread pool, so it may run alongside an earlier
        // one.
        loadPlacesTask = new LoadPlacesTask();
        loadPlacesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Unregistering first keeps a single registration when onResume runs again, as it does
        // from onRequestPermissionsResult.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("local_receiver"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so broadcasts that arrive while the fragment is
        // stopped start no load.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads again when a pager makes this page visible. Before onCreateView the load's
        // preferences, context and views are not set yet, and onResume loads once they are.
        if (isVisibleToUser && rootView != null) {
            loadPlacesTask = new LoadPlacesTask();
            loadPlacesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Background load of today's places; the results stay in its own fields until onPostExecute
     * copies placeNames to the fragment and draws the views.
     */
    private class LoadPlacesTask extends AsyncTask<Void, Void, Void> {

        /**
         * placeSeconds, placeNames and placeLatLongs are parallel: index k of each describes the
         * same place. placeTimes only counts GeofenceInfo rows.
         */
        private List<String> placeSeconds, placeLatLongs, placeNames, placeTimes;

        @Override
        protected Void doInBackground(Void... voids) {
            // The geofence minutes are updated first, so the query below already sees the time
            // spent at the current geofence.
            updateGeofenceTime();
            long time = System.currentTimeMillis();
            String currentDate = MyInstant.dateFormat.format(time);
            // Each run fills its own lists, so loads running at the same time do not share them;
            // onPostExecute reads them on the main thread once this method returns.
            placeLatLongs = new ArrayList<>();
            placeNames = new ArrayList<>();
            placeSeconds = new ArrayList<>();
            placeTimes = new ArrayList<>();
            TrackerDatabase dbHelper;
            try {
                // Uses the shared helper instance and never closes it, unlike getGeofenceSeconds
                // and updateGeofenceTime.
                dbHelper = TrackerDatabase.getInstance(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor geofenceInfo = db.rawQuery("SELECT * FROM GeofenceInfo" +
                        " WHERE date='" + currentDate + "'" +
                        " ORDER BY minutes DESC", null);

                Integer latlongs_index = geofenceInfo.getColumnIndex("lat_long");
                Integer loc_name_index = geofenceInfo.getColumnIndex("loc_name");
                Integer min_index_2 = geofenceInfo.getColumnIndex("minutes");
                if ((geofenceInfo.getCount() > 0) && geofenceInfo.moveToFirst()) {
                    do {
                        placeLatLongs.add(geofenceInfo.getString(latlongs_index));
                        placeNames.add(geofenceInfo.getString(loc_name_index));
                        placeSeconds.add(geofenceInfo.getString(min_index_2));
                        // placeTimes gets the same minutes value, only so that its size counts the
                        // geofence places.
                        placeTimes.add(geofenceInfo.getString(min_index_2));
                    } while (geofenceInfo.moveToNext());
                }
                geofenceInfo.close();

                Cursor activeLocInfo = db.rawQuery("SELECT * FROM ActiveLocationInfo" +
                        " WHERE date='" + currentDate + "'" +
                        " ORDER BY minutes DESC LIMIT 2", null);
                Integer address_index = activeLocInfo.getColumnIndex("address");
                Integer minute_index = activeLocInfo.getColumnIndex("minutes");
                Integer lat_index = activeLocInfo.getColumnIndex("lat");
                Integer lang_index = activeLocInfo.getColumnIndex("lang");

                if ((activeLocInfo.getCount() > 0) && activeLocInfo.moveToFirst()) {
                    do {
                        // lat and lang are joined with a comma to match the lat_long format of
                        // GeofenceInfo, which onPostExecute splits on ",".
                        String latLongs = activeLocInfo.getString(lat_index) +
                                "," + activeLocInfo.getString(lang_index);
                        placeLatLongs.add(latLongs);
                        if ((activeLocInfo.getString(address_index) == null) ||
                                activeLocInfo.getString(address_index).equals("")) {
                            // A null or empty address is shown as the localized "unknown" string.
                            placeNames.add(context.getResources().getString(R.string.unknown));
                        } else {
                            placeNames.add(activeLocInfo.getString(address_index));
                        }
                        placeSeconds.add(activeLocInfo.getString(minute_index));
                    } while (activeLocInfo.moveToNext());
                }

                // Sort all three lists together by seconds, descending
                for (int i = 0; i < placeSeconds.size(); i++) {
                    // Entries i and j swap whenever j holds more seconds, which leaves the largest
                    // first. placeSeconds, placeNames and placeLatLongs move together. placeTimes
                    // is not reordered, and only its size is read later.
                    for (int j = i; j < placeSeconds.size(); j++) {
                        // Every seconds value must parse as an int. A non-numeric value throws
                        // into the outer catch, which leaves placeCount from the previous run.
                        int secondsAtI = Integer.parseInt(placeSeconds.get(i));
                        int secondsAtJ = Integer.parseInt(placeSeconds.get(j));
                        // Example: seconds "120","600","300". With i=0, j=1 swaps to 600,120,300;
                        // with i=1, j=2 swaps to 600,300,120.
                        if (secondsAtI < secondsAtJ) {
                            String seconds = placeSeconds.get(i);
                            placeSeconds.set(i, placeSeconds.get(j));
                            placeSeconds.set(j, seconds);

                            String locName = placeNames.get(i);
                            placeNames.set(i, placeNames.get(j));
                            placeNames.set(j, locName);

                            String locLatLong = placeLatLongs.get(i);
                            placeLatLongs.set(i, placeLatLongs.get(j));
                            placeLatLongs.set(j, locLatLong);
                        }
                    }
                }

                activeLocInfo.close();
                // Example: 5 active rows today and 2 geofence rows give 7, even though the lists
                // hold at most 4 entries.
                placeCount = getActivePlaceCount() + placeTimes.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // getResources and the views cannot be used once the fragment is detached, so a late
            // result is dropped.
            if (!isAdded()) {
                return;
            }
            // Publishing this run's names lets openPlacesScreen decide on the latest data.
            PlaceDashboardFragment.this.placeNames = placeNames;
            txtPlaceCount.setText(String.valueOf(placeCount));
            // No places at all: the card shows the add-places message and hides the main layout.
            if (placeSeconds.size() == 0) {
                if (txtViewMore != null) {
                    txtViewMore.setText(getResources().getString(R.string.setup_places));
                    txtNoPlacePermission.setVisibility(View.VISIBLE);
                    txtNoPlacePermission.setText(getResources().getString(R.string.add_places_to_track));
                    llMain.setVisibility(View.GONE);
                }
            } else {
                if (txtViewMore != null) {
                    txtViewMore.setText(getResources().getString(R.string.view_places_history));
                    txtNoPlacePermission.setVisibility(View.GONE);
                    llMain.setVisibility(View.VISIBLE);
                }
            }

            String firstPlace = null;

            if (placeSeconds.size() > 0) {
                txtPlaceFirst.setText(SleepTracker.formatSecondsText(context, placeSeconds.get(0)));
                if (placeNames.size() > 0) {
                    try {
                        String locName = placeNames.get(0);
                        // Names are cut to 18 characters; for example, a 25-character name shows
                        // its first 18, and a 10-character name shows whole.
                        if (locName.length() < 18) {
                            txtPlaceFirstTxt.setText(locName.substring(0, locName.length()));
                        } else {
                            txtPlaceFirstTxt.setText(locName.substring(0, 18));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (placeLatLongs.size() > 0) {
                    // After sorting, the first entry is the place with the most seconds, and the
                    // map centers on it.
                    firstPlace = placeLatLongs.get(0);
                }
            }
            if (placeSeconds.size() > 1) {
                txtPlaceSecond.setText(SleepTracker.formatSecondsText(context, placeSeconds.get(1)));
                try {
                    if (placeNames.size() > 0) {
                        String locName = placeNames.get(1);
                        if (locName.length() < 18) {
                            txtPlaceSecondTxt.setText(locName.substring(0, locName.length()));
                        } else {
                            txtPlaceSecondTxt.setText(locName.substring(0, 18));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The second-place row and its spacer come back whenever there are two or more
                // places.
                if (spSecondPlace.getVisibility() == View.GONE) {
                    spSecondPlace.setVisibility(View.VISIBLE);
                    llSecondPlace.setVisibility(View.VISIBLE);
                }
            }
            // Exactly one place hides the second row; with none, the whole main layout is already
            // hidden above.
            if (placeSeconds.size() == 1) {
                spSecondPlace.setVisibility(View.GONE);
                llSecondPlace.setVisibility(View.GONE);
            }

            // placeSecondsCount starts at -1, so the first result always builds the map. After
            // that, the WebView is reloaded only when the number of places changes, not when their
            // order or seconds change.
            if (placeSecondsCount != placeSeconds.size()) {
                AssetManager am = context.getAssets();
                String htmlFile = "map/dashboardmapscript.txt";

                String mapHTML = "";
                try {
                    // The asset is read into a buffer sized by available(); on an IOException
                    // mapHTML stays empty and the appended script is still loaded.
                    InputStream is = am.open(htmlFile);
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    mapHTML = new String(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (firstPlace != null) {
                    // After the split, index 0 is latitude and index 1 is longitude, as the
                    // strings were built.
                    String[] firstPlaceLatlong = firstPlace.split(",");
                    // The asset text is continued with the center pair and the remaining options,
                    // closed by "};", and the next appended line passes them as mapOptions.
                    mapHTML = mapHTML + "(" + firstPlaceLatlong[0] + "," +
                            firstPlaceLatlong[1] + ")," +
                            "mapTypeId: google.maps.MapTypeId.ROADMAP," +
                            "disableDefaultUI: true," +
                            "styles: style};";
                } else {
                    // With no places, the map centers on the device location if LocationService
                    // can provide one; otherwise no center is appended.
                    LocationService gps = new LocationService(context);
                    if (gps.getCanGetLocation()) {
                        mapHTML = mapHTML + "(" + gps.getLatitude() + "," +
                                gps.getLongitude() + ")," +
                                "mapTypeId: google.maps.MapTypeId.ROADMAP," +
                                "disableDefaultUI: true," +
                                "styles: style};";
                    }
                }
                mapHTML = mapHTML + "\nvar map = new google.maps.Map(document.getElementById('map-canvas'),mapOptions);";


                String markersArray = "";
                // One marker is made for each entry of placeLatLongs, which holds every geofence
                // row and up to two active rows; the first entry opens the array.
                for (int i = 0; i < placeLatLongs.size(); i++) {
                    String[] latlongs = placeLatLongs.get(i).split(",");
                    if (i == 0) {
                        markersArray += "\nvar markers = [{\"title\": \"\",\"lat\":" +
                                latlongs[0] + ",\"lng\":" +
                                latlongs[1] + ",\"description\": \"\"}";
                    } else {
                        markersArray += ",{\"title\": \"\",\"lat\":" +
                                latlongs[0] + ",\"lng\":" +
                                latlongs[1] + ",\"description\": \"\"}";
                    }
                }
                // The array is closed, and the marker loop added, only when at least one place
                // exists.
                if (!markersArray.equals("")) {
                    markersArray += "];";
                    mapHTML = mapHTML + markersArray;
                    mapHTML = mapHTML + "\nfor (i = 0; i < markers.length; i++) {" +
                            "var data = markers[i]" +
                            "\nvar latlng = new google.maps.LatLng(data.lat, data.lng);" +
                            "\nvar marker = new google.maps.Marker({position: latlng," +
                            "map: map," +
                            "visible: true, title: 'gg'," +
                            "address: 'hh'," +
                            "icon: $marker_url});" +
                            "}";
                }
                // Closes the enclosing function, runs initialize on window load and ends the
                // document.
                mapHTML = mapHTML +
                        "}" +
                        "\ngoogle.maps.event.addDomListener(window, 'load', initialize);" +
                        "</script></head><body><div id=\"map-canvas\"></div></body></html>";
                // JavaScript must be on, because the page builds the whole map from its script.
                dashboardWebView.getSettings().setJavaScriptEnabled(true);
                // A fully transparent background lets the card show through while the map loads.
                dashboardWebView.setBackgroundColor(0x00000000);
                dashboardWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                dashboardWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                dashboardWebView.getSettings().setLoadWithOverviewMode(true);
                dashboardWebView.getSettings().setUseWideViewPort(true);
                dashboardWebView.getSettings().setBuiltInZoomControls(false);
                dashboardWebView.getSettings().setGeolocationEnabled(true);
                dashboardWebView.getSettings().setLoadsImagesAutomatically(true);
                dashboardWebView.setWebChromeClient(new WebChromeClient());
                dashboardWebView.getSettings().setDomStorageEnabled(true);
                dashboardWebView.getSettings().setDatabaseEnabled(true);
                // The empty base URL means the page comes from no address, and its data is read as
                // UTF-8 HTML.
                dashboardWebView.loadDataWithBaseURL("", mapHTML, "text/html", "UTF-8", "");
                // Saving the count makes the next load with the same number of places skip the
                // rebuild.
                placeSecondsCount = placeSeconds.size();
            }
        }
    }
}

/*
 * Shows today's walking, running and traveling time and step count on a dashboard card, and keeps
 * them in shared preferences and the fitHistory table. Data comes from one of two paths chosen in
 * onResume or on a "refresh_dash" broadcast. If Google Fit is logged in, buildApiClient connects
 * and FitnessSyncTask reads today's activity and step aggregates. Those values are saved through
 * SleepTracker, reloaded by loadDay and shown by updateViews. If only Fitbit or S Health is
 * linked, loadDay and updateViews run directly on the stored row. The second-count fields are
 * shared by all of these methods, so each path resets them before filling them.
 */
package com.vallerio.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dashboard card showing today's walking, running and traveling time and the step count.
 */
public class FitnessFragment extends Fragment {


    /**
     * Request code passed to requestPermissions for BODY_SENSORS and matched in
     * onRequestPermissionsResult, so other request codes go to the superclass.
     */
    private static final int REQUEST_PERMISSIONS = 102;
    private Context context;
    private TextView walkingTimeText, runningTimeText, travelingTimeText, stepsText;
    private LinearLayout notSetupLayout, mainLayout, usageLayout;
    private TextView permissionText, viewHistoryText, usageTitle;
    /**
     * Written to the saved state in onSaveInstanceState and read back from it in onCreateView
     * under the key "auth_state_pending".
     */
    private boolean authStatePending = false;
    /**
     * Replaced on every buildApiClient call, and the previous instance is disconnected first, so
     * at most one client built here stays connected.
     */
    private GoogleApiClient apiClient = null;
    private SharedPrefs prefs;
    /**
     * Today's totals in seconds, plus stepsCount. They are shared by the sync task,
     * parseReadResult, loadDay and updateViews. Each load path zeroes them first so that values
     * from an earlier day or source do not carry over.
     */
    private long walkingSeconds = 0;
    private long travelingSeconds = 0;
    private long runningSeconds = 0;
    private long bikingSeconds = 0;
    private long stepsCount = 0;
    private View rootView;
    /**
     * Kept so onStop can cancel a sync that is still running.
     */
    private FitnessSyncTask syncTask;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The hosting activity is kept as the context for preferences, the database and dialogs in
        // the later callbacks.
        context = getActivity();

        rootView = inflater.inflate(R.layout.dashboard_fitness, null);
        prefs = new SharedPrefs();
        walkingTimeText = (TextView) rootView.findViewById(R.id.txt_walking_time_minutes1);
        runningTimeText = (TextView) rootView.findViewById(R.id.txt_running_time_minutes1);
        travelingTimeText = (TextView) rootView.findViewById(R.id.txt_traveling_time_minutes1);
        stepsText = (TextView) rootView.findViewById(R.id.txt_steps_count1);
        permissionText = (TextView) rootView.findViewById(R.id.txt_fitness_permission);
        viewHistoryText = (TextView) rootView.findViewById(R.id.txt_fitness_view_history);
        usageTitle = (TextView) rootView.findViewById(R.id.fitness_usage_title);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.ll_fit_main);
        notSetupLayout = (LinearLayout) rootView.findViewById(R.id.ll_health_not_setup);


        TableRow historyRow = (TableRow) rootView.findViewById(R.id.history_tableRow);
        // The history table row is hidden when the device language is Arabic and shown for every
        // other language.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            historyRow.setVisibility(View.GONE);
        } else {
            historyRow.setVisibility(View.VISIBLE);
        }


        if (savedInstanceState != null) {
            authStatePending = savedInstanceState.getBoolean("auth_state_pending");
        }

        // On the first run this flag is cleared, so the write happens once for each install.
        if (prefs.getBoolean2(context, "PREF_FIRST_RUN_UNLOCK", true)) {

            prefs.putBoolean(context, "PREF_FIRST_RUN_UNLOCK", false);

        }

        Typeface typeFaceBody = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");


        usageTitle.setTypeface(typeFaceBody);

        usageLayout = (LinearLayout) rootView.findViewById(R.id.fitnessUsageLayout);

        usageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Below Marshmallow, BODY_SENSORS is granted at install time, so the check is
                // skipped and the details screen opens directly.
                boolean hasPermission = true;

                if (SleepTracker.isMarshmallowOrNewer()) {
                    if (context.checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                        // Without the permission, the dialog is shown instead of the details
                        // screen. The details screen opens later from onRequestPermissionsResult
                        // once the permission is granted.
                        showPermissionDialog();
                    }
                }

                if (hasPermission) {
                    openFitnessDetails();
                }

            }
        });


        return rootView;
    }

    /**
     * Build a {@link DataReadRequest} that reads today's data, from midnight to 23:59:59.
     */
    private DataReadRequest buildReadRequest(int id) {

        // The end time is built first on today's date. With the 12-hour HOUR field, HOUR 11 plus
        // PM gives 23:59:59. The same calendar is then moved back to HOUR 0 plus AM, which gives
        // 00:00:00 of the same day.
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        calendar.set(Calendar.HOUR, 11);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.AM_PM, Calendar.PM);

        long endTime = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        long startTime = calendar.getTimeInMillis();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);

        Log.i("BasicHistoryApi", "Range Start: " + simpleDateFormat.format(startTime));
        Log.i("BasicHistoryApi", "Range End: " + simpleDateFormat.format(endTime));

        DataReadRequest readRequest;

        // With id 1 the request reads the activity-segment summary (time per activity type). Any
        // other id reads the step-count delta. Both use a one-day bucket over today's range, so a
        // normal result holds a single bucket.
        if (id == 1) {
            readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_ACTIVITY_SEGMENT,
                            DataType.AGGREGATE_ACTIVITY_SUMMARY)

                            // Analogous to a "Group By" in SQL, defines how data should be aggregated.
                            // bucketByTime allows for a time span, whereas bucketBySession would allow
                            // bucketing by "sessions", which would need to be defined in code.
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
        } else {
            readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA,
                            DataType.AGGREGATE_STEP_COUNT_DELTA)

                            // Analogous to a "Group By" in SQL, defines how data should be aggregated.
                            // bucketByTime allows for a time span, whereas bucketBySession would allow
                            // bucketing by "sessions", which would need to be defined in code.
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
        }


        return readRequest;
    }

    /**
     * Takes the walking, biking, in-vehicle and running durations and the step count
     * from the data points of the given data set.
     */
    private void dumpDataSet(DataSet dataSet, int count) {


        // Each data point is classified by the name of its type's first field. An activity summary
        // point starts with "activity" and has its duration in milliseconds in the second field. A
        // step aggregate point starts with "steps".
        for (DataPoint dp : dataSet.getDataPoints()) {


            List<Field> field = dp.getDataType().getFields();


            if (field.get(0).getName().equalsIgnoreCase("activity")) {

                if (dp.getValue(field.get(0)).asActivity().equalsIgnoreCase("walking")) {

                    // The duration is read as int milliseconds and converted to seconds; for
                    // example 1,800,000 ms becomes 1800 s. Walking, biking and in-vehicle times
                    // replace the field rather than add to it, so the last matching point wins.
                    walkingSeconds = TimeUnit.MILLISECONDS.toSeconds(dp.getValue(field.get(1)).asInt());
                    Log.e("walking", walkingSeconds + "");
                }

                if (dp.getValue(field.get(0)).asActivity().equalsIgnoreCase("biking")) {
                    bikingSeconds = TimeUnit.MILLISECONDS.toSeconds(dp.getValue(field.get(1)).asInt());
                    Log.e("biking", bikingSeconds + "");
                }

                if (dp.getValue(field.get(0)).asActivity().equalsIgnoreCase("in_vehicle")) {
                    travelingSeconds = TimeUnit.MILLISECONDS.toSeconds(dp.getValue(field.get(1)).asInt());
                    Log.e("in_vehicle", travelingSeconds + "");
                }

                // This uses contains rather than equals, so any activity name that includes
                // "running" adds to runningSeconds.
                if (dp.getValue(field.get(0)).asActivity().contains("running")) {
                    // The values are summed so that every matching activity adds up. For example,
                    // two matching points of 600,000 ms and 300,000 ms give 900 s.
                    runningSeconds += TimeUnit.MILLISECONDS.toSeconds(dp.getValue(field.get(1)).asInt());
                    Log.e("running", runningSeconds + "");
                }


            } else if (field.get(0).getName().equalsIgnoreCase("steps")) {


                // The step total replaces any earlier value instead of adding to it.
                stepsCount = dp.getValue(field.get(0)).asInt();
                Log.e("steps", stepsCount + "");


            }
        }
    }

    /**
     * Buckets are preferred, because the requests built here group by time. The flat data-set list
     * is used only when no bucket is returned. The count passed along only rises with each data
     * set handled.
     */
    private void parseReadResult(DataReadResult dataReadResult) {
        int count = 0;


        if (dataReadResult.getBuckets().size() > 0) {
            Log.i("BasicHistoryApi", "Number of returned buckets of DataSets is: "
                    + dataReadResult.getBuckets().size());
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    dumpDataSet(dataSet, count);

                    count++;


                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            Log.i("BasicHistoryApi", "Number of returned DataSets is: "
                    + dataReadResult.getDataSets().size());
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                dumpDataSet(dataSet, count);
                count++;
            }
        }

    }

    /**
     * Fills the shared fields from the fitHistory row for the given date string. It runs after the
     * sync has saved its result and on the Fitbit and S Health paths.
     */
    private void loadDay(String today) {


        // Reset first, so a day without a stored row shows zeros. bikingSeconds is reset but no
        // column is read into it here.
        stepsCount = 0;

        walkingSeconds = 0;
        bikingSeconds = 0;
        runningSeconds = 0;
        travelingSeconds = 0;


        String selectQuery;

        try {
            SQLiteDatabase db = TrackerDatabase.getInstance(context).getWritableDatabase();
            selectQuery = "SELECT * FROM fitHistory WHERE date=?";

            Cursor c = db.rawQuery(selectQuery, new String[]{today});

            Integer columnNameIndex1 = c.getColumnIndex("steps");
            Integer columnNameIndex2 = c.getColumnIndex("walking_time");
            Integer columnNameIndex3 = c.getColumnIndex("running_time");
            Integer columnNameIndex4 = c.getColumnIndex("traveling_time");

            // If several rows match the date, each row overwrites the fields, so the last row read
            // decides the values. A null column leaves the earlier value in place.
            if (c.getCount() > 0 && c.moveToFirst()) {
                do {
                    String tempVal1 = c.getString(columnNameIndex1);
                    String tempVal2 = c.getString(columnNameIndex2);
                    String tempVal3 = c.getString(columnNameIndex3);
                    String tempVal4 = c.getString(columnNameIndex4);

                    if (tempVal1 != null) {
                        // The columns are read as strings and parsed as int. For a non-numeric
                        // value the exception goes to the catch below, and fields already set in
                        // this pass keep their values.
                        stepsCount = Integer.parseInt(tempVal1);
                    }
                    if (tempVal2 != null) {
                        walkingSeconds = Integer.parseInt(tempVal2);
                    }
                    if (tempVal3 != null) {
                        runningSeconds = Integer.parseInt(tempVal3);
                    }
                    if (tempVal4 != null) {
                        travelingSeconds = Integer.parseInt(tempVal4);
                    }

                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Build the Google Fit {@link GoogleApiClient}; once connected it marks Google Fit as
     * logged in and starts a sync of today's data.
     */
    private void buildApiClient() {

        // The old client is disconnected before it is replaced. Otherwise its callbacks could
        // still fire and start a second sync.
        if (apiClient != null) {
            apiClient.disconnect();
        }

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(new Scope(Scopes.FITNESS_ACTIVITY_READ_WRITE))
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {

                            @Override
                            public void onConnected(Bundle bundle) {
                                Log.i("BasicHistoryApi", "Connected!!!");


                                // A successful connection records Google Fit as logged in. That
                                // makes the next onResume and each refresh broadcast take the
                                // Google Fit path again.
                                prefs.putString(context, "PREF_FITNESS_LOGIN", "1");
                                prefs.putBoolean(context, "SWITCH_GOOGLE_FIT_STATE", true);


                                // Each connection starts a new task, because an AsyncTask instance
                                // can only be executed once.
                                syncTask = new FitnessSyncTask();
                                syncTask.execute();


                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // If your connection to the sensor gets lost at some point,
                                // you'll be able to determine the reason and react to it here.
                                if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.i("BasicHistoryApi", "Connection lost.  Cause: Network Lost.");
                                } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Log.i("BasicHistoryApi", "Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        }
                )
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            // Called whenever the API client fails to connect.
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                Log.i("BasicHistoryApi", "Connection failed. Cause: " + result.toString());
                                // Only failures without a built-in resolution reach this check. It
                                // asks Play Services for its availability and shows a toast only
                                // when that error can be resolved by the user.
                                if (!result.hasResolution()) {


                                    try {

                                        // Show a toast when Play Services has a user-resolvable problem
                                        GoogleApiAvailability googlePlay = GoogleApiAvailability.getInstance();
                                        int i = googlePlay.isGooglePlayServicesAvailable(context);
                                        if (i != ConnectionResult.SUCCESS) {
                                            if (googlePlay.isUserResolvableError(i)) {
                                                Toast mToast = Toast.makeText(context, context.getResources().getString(R.string.fit_connect_issue), Toast.LENGTH_LONG);
                                                mToast.show();

                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // If the availability check throws, the hosting activity
                                        // is closed.
                                        getActivity().finish();
                                    }
                                }
                            }
                        }
                )
                .build();
    }

    private void openFitnessDetails() {
        Intent intent = new Intent(getActivity().getApplication(), View_Activity.class);
        // The extra "className" with the value 3 is what View_Activity receives to pick its
        // content.
        intent.putExtra("className", 3);
        getActivity().startActivity(intent);
    }


    private void updateViews() {


        // The totals are stored in whole minutes by integer division, so 119 seconds is stored as
        // 1. Steps are stored unchanged.
        prefs.putLong(context, "PREF_WALKING_TIME", walkingSeconds / 60);
        prefs.putLong(context, "PREF_RUNNING_TIME", runningSeconds / 60);
        prefs.putLong(context, "PREF_STEPS_COUNT", stepsCount);
        prefs.putLong(context, "PREF_TRAVELING_TIME", travelingSeconds / 60);


        // Seconds are split into hours and leftover minutes. For example 5430 s gives 1 hour and
        // (5430 % 3600) / 60 = 30 minutes. If hours is zero, only the minutes are shown with the
        // longer minute label.
        long hours = walkingSeconds / 3600;
        long minutes = (walkingSeconds % 3600) / 60;

        if (hours > 0) {
            walkingTimeText.setText(hours + getActivity().getResources().getString(R.string.hour) + " " + minutes + getActivity().getResources().getString(R.string.min));
        } else {
            walkingTimeText.setText(minutes + " " + getActivity().getResources().getString(R.string.minute));
        }


        hours = runningSeconds / 3600;
        minutes = (runningSeconds % 3600) / 60;

        if (hours > 0) {
            runningTimeText.setText(hours + getActivity().getResources().getString(R.string.hour) + " " + minutes + getActivity().getResources().getString(R.string.min));
        } else {
            runningTimeText.setText(minutes + " " + getActivity().getResources().getString(R.string.minute));
        }


        hours = travelingSeconds / 3600;
        minutes = (travelingSeconds % 3600) / 60;


        if (hours > 0) {

            travelingTimeText.setText(hours + getActivity().getResources().getString(R.string.hour) + " " + minutes + getActivity().getResources().getString(R.string.min));
        } else {
            travelingTimeText.setText(minutes + " " + getActivity().getResources().getString(R.string.minute));
        }


        // Biking time is not shown anywhere on this card, although the sync task saves it.
        stepsText.setText(String.valueOf(stepsCount));


    }

    public void showPermissionDialog() {
        // The cancel button has no listener, so cancelling only closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.fitness_permission_msg));
        alertDialogBuilder.setNegativeButton(context.getString(R.string.btn_cancel), null);


        alertDialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean isFirstSensorTime = prefs.getBoolean2(context, "PREF_FIRST_TIME_BODY_SENSOR", true);
                // Android only shows the system prompt while a rationale is due or before the
                // first request. Once the user has denied with "don't ask again", the request
                // would return without a prompt, so the app settings screen is opened instead. The
                // first-time preference covers the first request, when no rationale is reported
                // yet.
                if (shouldShowRequestPermissionRationale(Manifest.permission.BODY_SENSORS) || isFirstSensorTime) {
                    requestPermissions(new String[]{Manifest.permission.BODY_SENSORS}, REQUEST_PERMISSIONS);
                    prefs.putBoolean(context, "PREF_FIRST_TIME_BODY_SENSOR", false);
                } else {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                }


            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Disconnecting here stops the callbacks of the last client from running after the
        // fragment is destroyed.
        if (apiClient != null) {
            if (apiClient.isConnected() || apiClient.isConnecting()) {
                // Only the most recently built client is disconnected, and only if it is
                // connected or still connecting.
                apiClient.disconnect();
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_PERMISSIONS) {

            // An empty result array counts as a denial, and so does a denial itself; both show the
            // dialog again. A grant opens the details screen, completing the tap that started the
            // request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFitnessDetails();
            } else {
                showPermissionDialog();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        String fitnessLogin = prefs.getString2(context, "PREF_FITNESS_LOGIN", "0");
        String fitbitId = prefs.getString2(context, "PREF_FITBIT_USER_ID", "");
        boolean isSHealthConnected = prefs.getBoolean2(getActivity(), "PREF_S_HEALTH_CONNECTED", false);


        // The receiver is unregistered before it is registered, so repeated resumes don't leave it
        // registered more than once. onStop removes it again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((refreshReceiver),
                new IntentFilter("local_receiver")
        );

        // The not-setup layout is shown only when every data source is missing: no body-sensor
        // permission, no Fitbit user id, and no S Health connection.
        if (!SleepTracker.hasBodySensorPermission(context) && fitbitId.equals("") && !isSHealthConnected) {
            Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
            viewHistoryText.setText(getResources().getString(R.string.setup_fitness));
            permissionText.setTypeface(typeFace);
            notSetupLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        } else {
            viewHistoryText.setText(getResources().getString(R.string.view_fitness_history));
            notSetupLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }


        // Google Fit takes priority. Fitbit and S Health data are read from the stored row only
        // when Google Fit is not logged in.
        if (fitnessLogin.equalsIgnoreCase("1")) {
            // Google Fit is logged in
            buildApiClient();
            apiClient.connect();
        } else if (!fitbitId.equals("") || isSHealthConnected) {
            // The date key comes from MyInstant.dateFormat, and it must be the same format the
            // sync uses when saving, or loadDay finds no row.
            String today = MyInstant.dateFormat.format(new Date());
            loadDay(today);
            updateViews();
        }


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("auth_state_pending", authStatePending);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling the task means AsyncTask won't call onPostExecute. This way a sync that
        // finishes after the fragment stops does not write the history or touch the views.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);


        if (syncTask != null && !syncTask.isCancelled()) {
            syncTask.cancel(true);
        }

    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the message "refresh_dash" triggers a reload. It follows the same source choice
            // as onResume.
            String message = intent.getStringExtra("message");
            if (message.equals("refresh_dash")) {
                String fitnessLogin = prefs.getString2(FitnessFragment.this.context, "PREF_FITNESS_LOGIN", "0");
                String fitbitId = prefs.getString2(FitnessFragment.this.context, "PREF_FITBIT_USER_ID", "");
                boolean isSHealthConnected = prefs.getBoolean2(getActivity(), "PREF_S_HEALTH_CONNECTED", false);

                if (fitnessLogin.equalsIgnoreCase("1")) {
                    buildApiClient();
                    apiClient.connect();
                } else if (!fitbitId.equals("") || isSHealthConnected) {
                    String today = MyInstant.dateFormat.format(new Date());
                    loadDay(today);
                    updateViews();
                }


            }
        }
    };


    /**
     * Runs the two blocking Google Fit history reads off the main thread. The shared fields are
     * filled during these reads, then saved and shown on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class FitnessSyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The activity durations are read first and then the steps. Each await blocks for up
            // to one minute, so a slow service can hold this task for up to two minutes.
            DataReadRequest readRequest = buildReadRequest(1);

            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(apiClient, readRequest).await(1, TimeUnit.MINUTES);


            parseReadResult(dataReadResult);


            DataReadRequest readRequestV2 = buildReadRequest(2);


            DataReadResult dataReadResultV2 =
                    Fitness.HistoryApi.readData(apiClient, readRequestV2).await(1, TimeUnit.MINUTES);

            parseReadResult(dataReadResultV2);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The result is saved and shown only while the fragment still has a view. The values
            // are then read back from the database, so the card shows exactly what was stored.
            if (getView() != null) {
                String today = MyInstant.dateFormat.format(new Date());

                SleepTracker.saveFitnessHistory(FitnessFragment.this.context, walkingSeconds, runningSeconds, bikingSeconds, travelingSeconds, stepsCount, false, today);
                loadDay(today);
                updateViews();
            }

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the background reads begin. Fields set by an earlier
            // sync or by loadDay are cleared, so the sums in dumpDataSet start from zero.
            walkingSeconds = 0;
            travelingSeconds = 0;
            runningSeconds = 0;
            bikingSeconds = 0;
            stepsCount = 0;
            super.onPreExecute();
        }
    }


}

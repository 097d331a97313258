/*
 * Shows today's walking, running and travel time plus steps in a dashboard card, and saves those
 * totals to preferences and a local table. On resume, or when a local broadcast asks for a
 * refresh, it either connects a Google Fit client or, when a Fitbit user id or S Health flag is
 * stored, goes straight to HistoryLoadTask. A Fit connection starts FitnessSyncTask, which reads
 * today's aggregates, saves them and then also runs HistoryLoadTask. HistoryLoadTask reads today's
 * row back and calls refreshDashboard to redraw. The totals fields are shared between these tasks;
 * the "View more" link needs the body sensors permission on Marshmallow and newer.
 */
package app.dashboard;

import android.Manifest;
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
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FitnessDashboardFragment extends Fragment{

    /**
     * Replaced on each buildApiClient call, which disconnects the previous client first;
     * FitnessSyncTask reads through whichever client is current.
     */
    private GoogleApiClient apiClient = null;
    private View rootView;
    /**
     * Only saved to and restored from instance state under "auth_state_pending"; no other code
     * reads it.
     */
    private boolean authStatePending = false;
    private SharedPrefs prefs;
    private Context context;
    private RecyclerView fitnessList;
    /**
     * Parallel lists: the value at index i is drawn with the icon at index i; refreshDashboard
     * rebuilds both on every refresh.
     */
    private List<String> statValues;
    private List<Integer> statIcons;
    /**
     * Today's totals in seconds, filled by processDataSet or HistoryLoadTask and read by
     * refreshDashboard; each task zeroes them before filling.
     */
    private long walkingSeconds = 0;
    private long travelingSeconds = 0;
    private long runningSeconds = 0;
    private long cyclingSeconds = 0;
    /**
     * A raw step count, not seconds, unlike the fields above.
     */
    private long stepCount = 0;
    private LinearLayout mainLayout, viewMoreLayout;
    /**
     * Held so onStop can cancel a sync that is still awaiting Google Fit.
     */
    private FitnessSyncTask syncTask;
    private TextView stepsCountText,stepsMsgText,viewMoreText,noPermissionText;

    /**
     * Acts only when the "message" extra is "refresh_dash" and makes the same source choice as
     * onResume, without its permission check: a Fit login flag of "1" wins over Fitbit or S
     * Health. An intent with no "message" extra throws on equals and the catch swallows it.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getStringExtra("message");
                if (action.equals("refresh_dash")) {
                    String fitnessLogin = prefs.getString2(FitnessDashboardFragment.this.context, "PREF_FITNESS_LOGIN", "0");
                    String fitbiUserId = prefs.getString2(FitnessDashboardFragment.this.context, "PREF_FITBIT_USER_ID", "");
                    boolean isSHealthConnected = prefs.getBoolean2(getActivity(), "PREF_S_HEALTH_CONNECTED", false);

                    if (fitnessLogin.equalsIgnoreCase("1")) {
                        // buildApiClient only builds the client; connect is what later fires
                        // onConnected and so starts the sync.
                        buildApiClient();
                        apiClient.connect();
                    } else if(!fitbiUserId.equals("") || isSHealthConnected){
                        // The date string is the key HistoryLoadTask looks up, in the same format
                        // FitnessSyncTask passes when saving.
                        String date = MyInstant.dateFormat.format(new Date());
                        new HistoryLoadTask(date).execute();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds a read of today as one daily bucket; dataType 1 asks for the activity summary of
     * activity segments, any other value for step-count deltas.
     */
    private DataReadRequest buildReadRequest(int dataType) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // HOUR 11 with AM_PM PM gives 23:59:59 today, and HOUR 0 with AM below gives 00:00:00.
        // Milliseconds are never reset, so at 15:20:07.412 the range runs from 00:00:00.412 to
        // 23:59:59.412.
        calendar.set(Calendar.HOUR,11);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        calendar.set(Calendar.AM_PM,Calendar.PM);
        // Taken before the fields are reset for the start, so both ends come from one calendar on
        // the same day.
        long endTime = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.AM_PM,Calendar.AM);
        long startTime = calendar.getTimeInMillis();

        Locale loc = Locale.ENGLISH;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", loc);
        Log.i("BasicHistoryApi", "Range Start: " + dateFormat.format(startTime));
        Log.i("BasicHistoryApi", "Range End: " + dateFormat.format(endTime));

        DataReadRequest.Builder readRequestBuilder;

        if (dataType == 1) {
            readRequestBuilder = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY);
        } else {
            readRequestBuilder = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA);
        }
        // A one-day bucket over a range inside one day normally yields a single bucket per
        // request.
        readRequestBuilder.bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS);

        return readRequestBuilder.build();
    }

    /**
     * Overwrites the totals instead of adding, so only the last matching data point of each kind
     * counts, except running, whose points are summed.
     */
    private void processDataSet(DataSet dataSet, int dataType) {

        // The first field's name tells which request a point came from: "activity" points hold the
        // activity name in field 0 and a millisecond duration in field 1, while "steps" points
        // hold the count in field 0.
        for (DataPoint dataPoint : dataSet.getDataPoints()) {
            List<Field> dataFields = dataPoint.getDataType().getFields();
            if (dataFields.get(0).getName().equalsIgnoreCase("activity")) {
                if (dataPoint.getValue(dataFields.get(0)).asActivity().equalsIgnoreCase("walking")) {
                    // For example, a walking duration of 1,800,000 ms is stored as 1800 seconds.
                    this.walkingSeconds = TimeUnit.MILLISECONDS.toSeconds(dataPoint.getValue(dataFields.get(1)).asInt());
                    Log.e("walking", this.walkingSeconds + ":");
                }
                if (dataPoint.getValue(dataFields.get(0)).asActivity().equalsIgnoreCase("biking")) {
                    this.cyclingSeconds = TimeUnit.MILLISECONDS.toSeconds(dataPoint.getValue(dataFields.get(1)).asInt());
                    Log.e("biking", "" + this.cyclingSeconds);
                }
                if (dataPoint.getValue(dataFields.get(0)).asActivity().equalsIgnoreCase("in_vehicle")) {
                    this.travelingSeconds = TimeUnit.MILLISECONDS.toSeconds(dataPoint.getValue(dataFields.get(1)).asInt());
                    Log.e("in_vehicle", "" + this.travelingSeconds);
                }
                // contains with += makes every activity name holding "running" (case-sensitive)
                // add to one running total.
                if (dataPoint.getValue(dataFields.get(0)).asActivity().contains("running")) {
                    this.runningSeconds += TimeUnit.MILLISECONDS.toSeconds(dataPoint.getValue(dataFields.get(1)).asInt());
                    Log.e("running", "" + this.runningSeconds);
                }

            } else if (dataFields.get(0).getName().equalsIgnoreCase("steps")) {
                stepCount = dataPoint.getValue(dataFields.get(0)).asInt();
                Log.e("steps_dashboardFitness", "" + stepCount);
                // This logs the count refreshDashboard saved last time, not the value just read.
                Log.e("stepCount", String.valueOf(prefs.getLong2(context,"PREF_STEPS_COUNT",0L)));
            }
        }
    }

    /**
     * Walks bucketed results first and falls back to the flat data sets when there are no buckets;
     * the counter i passed to processDataSet counts data sets across all buckets.
     */
    private void processReadResult(DataReadResult dataReadResult) {
        int i = 0;
        if (dataReadResult.getBuckets().size() > 0) {
            Log.i("BasicHistoryApi", "Number of returned buckets of DataSets is: " + dataReadResult.getBuckets().size());
            for (Bucket bucket : dataReadResult.getBuckets()) {
                for (DataSet dataSet : bucket.getDataSets()) {
                    processDataSet(dataSet, i++);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            Log.i("BasicHistoryApi", "Number of returned DataSets is: " + dataReadResult.getDataSets().size());
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                processDataSet(dataSet, i++);
            }
        }
    }

    /**
     * Builds, but does not connect, a client for the History and Config APIs with the fitness
     * activity write scope.
     */
    private void buildApiClient() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle connectionHint) {
                                Log.i("BasicHistoryApi", "Connected!!!");
                                try {
                                    // Storing the login flag makes later resumes and refresh
                                    // broadcasts take the Google Fit branch.
                                    prefs.putString(context, "PREF_FITNESS_LOGIN", "1");
                                    prefs.putBoolean(context, "SWITCH_GOOGLE_FIT_STATE", true);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A new task per connection, since an AsyncTask instance can be
                                // executed only once.
                                syncTask=new FitnessSyncTask();
                                syncTask.execute();
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                                // Only logs; causes other than these two are ignored.
                                if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.i("BasicHistoryApi", "Connection lost.  Cause: Network Lost.");
                                } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Log.i("BasicHistoryApi", "Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        })

                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                Log.i("BasicHistoryApi", "Connection failed. Cause: " + result.toString());
                                // Failures that carry a resolution are left alone; for the rest, a
                                // toast appears only when Play services reports an unavailable
                                // status that the user can resolve, and an exception in that check
                                // finishes the hosting activity.
                                if (!result.hasResolution()) {
                                    try {
                                        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                                        int isAvailable = apiAvailability.isGooglePlayServicesAvailable(context);
                                        if(isAvailable!=ConnectionResult.SUCCESS &&
                                                apiAvailability.isUserResolvableError(isAvailable)) {
                                            Toast.makeText(context, context.getResources()
                                                    .getString(R.string.fit_connect_issue), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().finish();
                                    }
                                }
                            }
                        }
                )
                .build();
    }

    private void openHistoryActivity(){
        // Requires the fragment to be attached, since getActivity() supplies both the application
        // and the launcher.
        Intent i = new Intent(getActivity().getApplication(), View_Activity.class);
        i.putExtra("className", 3);
        getActivity().startActivity(i);
    }

    /**
     * Must run in onCreateView, because onActivityCreated and onResume use these views without
     * null checks.
     */
    private void bindViews(){
        mainLayout=(LinearLayout)rootView.findViewById(R.id.ll_dashboard_main);
        fitnessList=(RecyclerView)rootView.findViewById(R.id.rv_dashboard_fitness);
        stepsCountText=(TextView)rootView.findViewById(R.id.txt_steps_count);
        stepsMsgText=(TextView)rootView.findViewById(R.id.txt_steps_msg);
        viewMoreText=(TextView)rootView.findViewById(R.id.txt_view_more);
        noPermissionText=(TextView)rootView.findViewById(R.id.txt_fit_no_permission);
        viewMoreLayout=(LinearLayout)rootView.findViewById(R.id.ll_view_more);

        Typeface robotoRegular = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Nunito-Regular.ttf");

        Typeface robotoLight = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Nunito-Light.ttf");

        stepsCountText.setTypeface(robotoRegular);
        noPermissionText.setTypeface(robotoRegular);

        stepsMsgText.setTypeface(robotoLight);
        viewMoreText.setTypeface(robotoLight);
    }

    /**
     * Saves the totals to preferences, then rebuilds the three rows (walking, running, traveling)
     * and the step text; any exception is only printed.
     */
    private void refreshDashboard(){
        try{
            // Times are stored as whole minutes, e.g. 1500 s becomes 25, while the list rows below
            // receive raw seconds.
            prefs.putLong(context, "PREF_WALKING_TIME",walkingSeconds/60);
            prefs.putLong(context, "PREF_RUNNING_TIME",runningSeconds/60);
            prefs.putLong(context, "PREF_STEPS_COUNT",stepCount);
            prefs.putLong(context, "PREF_TRAVELING_TIME",travelingSeconds/60);

            // Preferences are still written when views are not bound.
            if(stepsCountText==null) return;

            statValues.clear();
            statIcons.clear();
            statValues.add(String.valueOf(walkingSeconds));
            statValues.add(String.valueOf(runningSeconds));
            statValues.add(String.valueOf(travelingSeconds));
            statIcons.add(R.drawable.fit_walking);
            statIcons.add(R.drawable.fit_running_time);
            statIcons.add(R.drawable.fit_tarveling);

            // Starting at 1 keeps the maximum positive when every total is zero; e.g. walking
            // 1200, running 300 and traveling 0 give 1200.
            long maxValue = 1;
            if(walkingSeconds>maxValue) maxValue=walkingSeconds;
            if(runningSeconds>maxValue) maxValue=runningSeconds;
            if(travelingSeconds>maxValue) maxValue=travelingSeconds;
            stepsCountText.setText(String.valueOf(stepCount));
            // Half the layout width; before layout, 40% of the screen width
            int widthOfParent=mainLayout.getMeasuredWidth();
            widthOfParent=(int)((widthOfParent*50)/100f);
            Display display=null;

            // A detached fragment skips the adapter, so nothing is drawn.
            if(getActivity()==null) return;

            // Zero means the layout has not been measured yet; e.g. a 1080 px wide screen then
            // gives 432.
            if(widthOfParent==0){
                display= getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                widthOfParent=Math.round(outMetrics.widthPixels);
                widthOfParent=(int)((widthOfParent*40)/100f);
            }
            // A fresh adapter on each refresh replaces the old rows outright.
            FitnessAdapter adapter=new FitnessAdapter(context,statValues,statIcons,widthOfParent,maxValue);
	    fitnessList.setAdapter(adapter);
        } catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Reads the stored totals for one date on a background thread, then redraws on the main
     * thread; used after a Fit sync and directly for Fitbit and S Health.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, Void>{

        String date;

        public HistoryLoadTask(String date){
            this.date=date;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Zeroed first, so a date with no row, or with null columns, shows zeros rather than
            // earlier values; cyclingSeconds is zeroed but not read back.
            stepCount = 0;
            walkingSeconds = 0;
            cyclingSeconds = 0;
            runningSeconds = 0;
            travelingSeconds = 0;
            try{
                SQLiteDatabase db = TrackerDatabase.getInstance(context).getWritableDatabase();
                String stepCountFetchQuery = "SELECT * FROM fitHistory WHERE date=?";

                Cursor cursor = db.rawQuery(stepCountFetchQuery,new String[]{date});

                Integer stepsIndex=cursor.getColumnIndex("steps");
                Integer walkingTimeIndex=cursor.getColumnIndex("walking_time");
                Integer runningTimeIndex=cursor.getColumnIndex("running_time");
                Integer cyclingTimeIndex=cursor.getColumnIndex("cycling_time");
                Integer travelingTimeIndex=cursor.getColumnIndex("traveling_time");

                // If several rows share the date, each non-null column of the last row wins. A
                // non-numeric value throws NumberFormatException, which the catch below absorbs,
                // keeping what was parsed so far.
                if(cursor.getCount()>0 && cursor.moveToFirst()) {
                    do{
                        String stepsValue=cursor.getString(stepsIndex);
                        if(stepsValue!=null) stepCount=Integer.parseInt(stepsValue);

                        String walkingTimeValue=cursor.getString(walkingTimeIndex);
                        if(walkingTimeValue!=null) walkingSeconds=Integer.parseInt(walkingTimeValue);

                        String runningTimeValue=cursor.getString(runningTimeIndex);
                        if(runningTimeValue!=null) runningSeconds=Integer.parseInt(runningTimeValue);

                       String travelTimeValue= cursor.getString(travelingTimeIndex);
                       if(travelTimeValue!=null) travelingSeconds=Integer.parseInt(travelTimeValue);
                    } while(cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception e){ e.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // refreshDashboard touches views, so it runs here on the main thread rather than in
            // doInBackground.
            refreshDashboard();
        }
    }

    /**
     * Reads today's activity summary and then today's steps from Google Fit, saves them with
     * SleepTracker.saveFitnessHistory, and reloads them through HistoryLoadTask.
     */
    private class FitnessSyncTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {

            DataReadRequest readRequestUserActivity = buildReadRequest(1);
            PendingResult<DataReadResult> resultCall = Fitness.HistoryApi.readData(apiClient, readRequestUserActivity);
            // await blocks for up to one minute per request, which needs this worker thread;
            // processReadResult then writes the totals.
            DataReadResult dataReadResult = resultCall.await(1, TimeUnit.MINUTES);
            processReadResult(dataReadResult);


            // The step request runs second; both requests write the same fields.
            DataReadRequest readCall = buildReadRequest(2);
            PendingResult<DataReadResult> pendingResult = Fitness.HistoryApi.readData(apiClient, readCall);
            DataReadResult calleResu = pendingResult.await(1, TimeUnit.MINUTES);
            processReadResult(calleResu);

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so runningSeconds, which
            // processDataSet adds to, starts from zero.
            walkingSeconds = 0;
            travelingSeconds = 0;
            runningSeconds = 0;
            cyclingSeconds = 0;
            stepCount = 0;
            statValues = new ArrayList<>();
            statIcons = new ArrayList<>();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            String currentDate=MyInstant.dateFormat.format(new Date());
            // The saved values are then read back by date, so the dashboard shows the stored row
            // rather than these fields directly.
            SleepTracker.saveFitnessHistory(context,walkingSeconds,runningSeconds,cyclingSeconds,
                    travelingSeconds,stepCount,false,currentDate);
            HistoryLoadTask task=new HistoryLoadTask(currentDate);
            task.execute();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Explains the need for body sensor access; Cancel only closes the dialog.
     */
    public void showPermissionDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.fitness_permission_msg));
        builder.setNegativeButton(context.getString(R.string.btn_cancel),null);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isFirstTime=prefs.getBoolean2(FitnessDashboardFragment.this.context,
                        "PREF_FIRST_TIME_BODY_SENSOR",true);
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial; the first-time flag tells these apart, so only a
                // permanent denial opens this app's system settings page.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.BODY_SENSORS) && !isFirstTime) {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", FitnessDashboardFragment.this.context.getPackageName(), null));
                    FitnessDashboardFragment.this.context.startActivity(intent);
                } else {
                    // Code 102 is matched in onRequestPermissionsResult; clearing the flag makes
                    // the next false rationale count as a permanent denial.
                    requestPermissions(
                            new String[]{Manifest.permission.BODY_SENSORS},
                            102);
                    prefs.putBoolean(FitnessDashboardFragment.this.context,
                            "PREF_FIRST_TIME_BODY_SENSOR",false);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager layoutManager=new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // fitnessList was bound in onCreateView, which runs before this callback.
        fitnessList.setLayoutManager(layoutManager);
        viewMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canView=true;
                // Below Marshmallow the permission is granted at install, so the history opens
                // directly.
                if(SleepTracker.isMarshmallowOrNewer()){
                    if(FitnessDashboardFragment.this.context.checkSelfPermission(Manifest.permission.BODY_SENSORS)!= PackageManager.PERMISSION_GRANTED){
                        showPermissionDialog();
                        canView=false;
                    }
                }
                if(canView) openHistoryActivity();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_new_dash_board_fitness, container, false);
        // The lists are created here so refreshDashboard can clear them before any sync has run.
        context = getActivity();
        prefs = new SharedPrefs();
        statValues = new ArrayList<>();
        statIcons = new ArrayList<>();
        bindViews();
        if (savedInstanceState != null) {
            // Restores the flag written in onSaveInstanceState.
            authStatePending = savedInstanceState.getBoolean("auth_state_pending");
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is disconnected when it exists and is connected or still connecting.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openHistoryActivity();
                } else showPermissionDialog();
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listen for local broadcasts asking to refresh the dashboard
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        // Unregistering first keeps a single registration even if onResume runs again before
        // onStop.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("local_receiver"));
        String fitnessLogin = prefs.getString2(context, "PREF_FITNESS_LOGIN", "0");
        String fitbitUserId = prefs.getString2(context, "PREF_FITBIT_USER_ID", "");
        boolean isSHealthConnected = prefs.getBoolean2(getActivity(), "PREF_S_HEALTH_CONNECTED", false);

        boolean showData=true;
        // Data is shown when any source exists: the body sensor permission, a stored Fitbit user
        // id, or the S Health flag; otherwise the step texts hide and the link switches to setup.
        if(SleepTracker.hasBodySensorPermission(context) || !fitbitUserId.equals("") || isSHealthConnected){
            stepsCountText.setVisibility(View.VISIBLE);
            stepsMsgText.setVisibility(View.VISIBLE);
            noPermissionText.setVisibility(View.GONE);
            viewMoreText.setText(getResources().getString(R.string.view_fitness_history));
        } else {
            showData=false;
            stepsCountText.setVisibility(View.GONE);
            stepsMsgText.setVisibility(View.GONE);
            noPermissionText.setVisibility(View.VISIBLE);
            viewMoreText.setText(getResources().getString(R.string.setup_fitness));
        }

        if(showData){
            // A Fit login takes priority; Fitbit or S Health users get only the stored row.
            if (fitnessLogin.equalsIgnoreCase("1")) {
                buildApiClient();
                apiClient.connect();
            } else if(!fitbitUserId.equals("") || isSHealthConnected){
                String date = MyInstant.dateFormat.format(new Date());
                HistoryLoadTask task = new HistoryLoadTask(date);
                // Draws the totals left from the previous load until the task's onPostExecute
                // redraws with today's row.
                refreshDashboard();
                task.execute();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("auth_state_pending", authStatePending);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onResume; a cancelled task gets no onPostExecute, so an
        // interrupted sync saves nothing.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        if(syncTask!=null && !syncTask.isCancelled()) syncTask.cancel(true);
    }
}

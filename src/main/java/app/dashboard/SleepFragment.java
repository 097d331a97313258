/*
 * Shows the user's sleep on a dashboard card: the latest night's duration, its start and wakeup
 * times, a weekly average, and a seven-bar chart, all read back from the local sleepTimeHistory
 * table. When a settings switch and a login flag are both on, it first connects a GoogleApiClient,
 * and on connection a SleepReadTask pulls activity segments from the Fitness history API, sums the
 * sleep ones and stores them through SleepTracker before reloading from the table. Otherwise it
 * reads the table straight away. loadWeekHistory and loadLastNightSleep fill shared fields (text
 * values, dailyHours, dayLabels, maxHours), so they must run before updateSleepViews and
 * updateBarHeights, which only read those fields.
 */
package app.dashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.google.android.gms.common.ConnectionResult;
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

import com.db.chart.Tools;
import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    private String logTag = "NewDashBoardSleep";
    private GoogleApiClient fitnessClient = null;

    private TextView sleepTimeText;
    private TextView sleepRangeText;
    private TextView weeklyAvgText;
    private TextView noSleepText;
    private TextView weeklyAvgMsgText;
    private LinearLayout mainLayout;
    private View rootView;
    /**
     * Empty or "0" strings act as "no value": an empty sleepTimeValue shows the no-data text, "0"
     * in sleepStartMillis makes the start be worked back from the wakeup time, and an empty
     * wakeupMillis leaves the range end blank. Both loaders reset sleepTimeValue, but neither
     * resets sleepStartMillis or wakeupMillis, so those two keep the last values found.
     */
    private String sleepTimeValue = "", sleepStartMillis = "0", wakeupMillis = "", weeklyAvgValue = "";
    /**
     * Kept so onDestroy can cancel it; each new connection replaces it with a new task.
     */
    private SleepFragment.SleepReadTask readTask;

    /**
     * Running totals for one Fitness read, written on the task's background thread; 0 in either
     * time means "not yet set".
     */
    private long totalSleepSeconds = 0, sleepStartTime = 0, sleepEndTime = 0;
    /**
     * Date string of the query window's start day, handed to SleepTracker as the day the sleep is
     * filed under.
     */
    private String queryDate = "";
    private int sleepMinutes = 0;

    private View graphView;
    private TextView barView1,barView2,barView3,barView4,barView5,barView6,barView7;
    private TextView valueView1,valueView2,valueView3,valueView4,valueView5,valueView6,valueView7;
    /**
     * One entry per bar, index 0 leftmost; filled by loadWeekHistory from the newest row at index
     * 6 backwards.
     */
    private String[] dayLabels;
    private int[] dailyHours;
    /**
     * Largest whole-hour value in dailyHours; the tallest bar is scaled to it, and 0 means there
     * is nothing to draw.
     */
    private int maxHours = 0;

    private Context context;

    private SharedPrefs prefs;

    public SleepFragment(){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadWeekHistory();
        updateSleepViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_dash_board_sleep, container, false);

        context = getActivity();
        prefs = new SharedPrefs();
        bindViews();
        // Three outcomes: the switch is on and the login flag is "1", so data comes later via the
        // fitness client; the switch is on but the flag is not "1", so nothing loads here and
        // onActivityCreated and onResume fill the views; the switch is off, so the table is read
        // now.
        if (prefs.getBoolean2(context, "SWITCH_READ_FIT_SLEEP_STATE", false)) {
            if (prefs.getString2(context, "PREF_FITNESS_LOGIN", "0").equalsIgnoreCase("1")) {
                buildFitnessClient();
                // connect() returns at once; the read starts only in onConnected.
                fitnessClient.connect();
            }
        } else {
            loadWeekHistory();
            updateSleepViews();
        }
        // Before any history load, maxHours is still 0, so the guard in updateBarHeights skips the
        // null dailyHours array.
        updateBarHeights();

        Log.e("newdashsleepfrag",String.valueOf(prefs.getBoolean2(context,"PREF_SCREEN",false)));

        return rootView;
    }

    /**
     * Create a request for aggregated activity data (used for sleep) in the given time interval.
     * @return DataReadRequest for sleep data.
     */
    private DataReadRequest buildReadRequest(long startTime, long endTime) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);
        Log.e(logTag, "Sleep Range Start: " + formatter.format(startTime));
        Log.e(logTag, "Sleep Range End: " + formatter.format(endTime));

        // The day buckets follow calendar days, so the evening-to-morning window usually comes
        // back as two buckets. Each one holds a summary data set whose first field is the activity
        // name and whose second is its duration in milliseconds.
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnecting covers a client that is still connecting as well as a connected one.
        if (fitnessClient != null && (fitnessClient.isConnected() || fitnessClient.isConnecting())) {
            fitnessClient.disconnect();
        }
        if (readTask != null && !readTask.isCancelled()) {
            // A cancelled AsyncTask skips onPostExecute, so no view is touched after the fragment
            // is gone.
            readTask.cancel(true);
        }

    }

    @Override
    public void onResume() {
        // loadLastNightSleep runs second and clears weeklyAvgValue, but it never touches
        // weeklyAvgText, which keeps whatever updateSleepViews last wrote.
        super.onResume();
        loadWeekHistory();
        loadLastNightSleep();
        updateBarHeights();
    }

    private class SleepReadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Builds the window from the current time. Example: at 08:30 on day D, the start is
         * 19:00:00 on D-1 and the end is 11:00:00 on D, so one evening and the following morning
         * are covered. Milliseconds are not zeroed.
         */
        protected Void doInBackground(Void... params) {
            // Begin by creating the query: yesterday 7PM to today 11AM.
            long startTime, endTime;
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Log.e("hrOfDay", cal.get(Calendar.HOUR_OF_DAY) + "");

            cal.set(Calendar.HOUR_OF_DAY, 19);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // Calendar.add rolls across month and year ends, so on January 1 the start lands on
            // December 31 of the previous year.
            cal.add(Calendar.DAY_OF_YEAR, -1);

            startTime = cal.getTimeInMillis();
            // This is the same day that loadWeekHistory picks as last night when no Fitbit id is
            // stored, so the stored row is the one the card later shows.
            queryDate = MyInstant.dateFormat.format(cal.getTime());

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date);
            cal2.set(Calendar.HOUR_OF_DAY, 11);
            cal2.set(Calendar.MINUTE, 0);
            cal2.set(Calendar.SECOND, 0);
            // The end time is on the current day even when the task runs after 11:00.
            endTime = cal2.getTimeInMillis();

            DataReadRequest readRequest = buildReadRequest(startTime, endTime);

            // The blocking await is legal here because doInBackground runs off the main thread; it
            // gives up after one minute.
            DataReadResult dataReadResult = Fitness.HistoryApi.readData(fitnessClient, readRequest).await(1, TimeUnit.MINUTES);
            // Sums the result and may write it to the table through accumulateSleep.
            processReadResult(dataReadResult);
            return null;
        }

        protected void onPostExecute(Void result) {
            // Runs on the main thread after the write, so the reload sees the new row. The bars
            // are not redrawn here.
            loadWeekHistory();
            updateSleepViews();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; it clears the totals because a
            // reconnect starts a fresh task over the same fields.
            totalSleepSeconds = 0;
            sleepStartTime = 0;
            sleepEndTime = 0;
            super.onPreExecute();
        }
    }

    /*
     * Parse the ReadResult and accumulate the sleep time in seconds.
     * Attention : ignore all activities except for sleep.
     */
    private void processReadResult(DataReadResult dataReadResult) {

        // Used for aggregated data
        if (dataReadResult.getBuckets().size() > 0) {
            // Aggregated requests return buckets, so only the first branch runs for the request
            // built above; the second handles a result with plain data sets.
            Log.e(logTag, "Number of returned buckets of DataSets is: "
                    + dataReadResult.getBuckets().size());
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();

                for (DataSet dataSet : dataSets) {
                    accumulateSleep(dataSet);
                }
            }
        }

        // Used for non-aggregated data
        else if (dataReadResult.getDataSets().size() > 0) {
            Log.i(logTag, "Number of returned DataSets is: "
                    + dataReadResult.getDataSets().size());
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                accumulateSleep(dataSet);
            }
        }
    }

    private void accumulateSleep(DataSet dataSet) {

        // Totals, start and end are not reset here, so they keep growing across every data set and
        // bucket of one read.
        for (DataPoint dp : dataSet.getDataPoints()) {

            List<Field> fields = dp.getDataType().getFields();

            // Any activity whose name contains "sleep" counts, which takes in the Google Fit sleep
            // stages, "sleep.awake" among them.
            String key = dp.getValue(fields.get(0)).asActivity();

            if (key.contains("sleep")) {
                // Duration arrives in milliseconds and is truncated to seconds: 27,000,500 ms adds
                // 27,000 s.
                totalSleepSeconds += TimeUnit.MILLISECONDS.toSeconds(dp.getValue(fields.get(1)).asInt());
                // Keeps the earliest start seen; 0 is treated as unset, so the first data point
                // always sets it.
                if (sleepStartTime > dp.getStartTime(TimeUnit.MILLISECONDS) || sleepStartTime == 0) {
                    sleepStartTime = dp.getStartTime(TimeUnit.MILLISECONDS);
                }
                if (sleepStartTime > dp.getStartTime(TimeUnit.MILLISECONDS) || sleepStartTime == 0) {
                    sleepStartTime = dp.getStartTime(TimeUnit.MILLISECONDS);
                }
                // Keeps the latest end seen across all sleep points.
                if (sleepEndTime < dp.getEndTime(TimeUnit.MILLISECONDS)) {
                    sleepEndTime = dp.getEndTime(TimeUnit.MILLISECONDS);
                }
                Log.e("sleeping", totalSleepSeconds + "");
            }
        }
        // Checked after each data set with the running totals, so a read over two day buckets can
        // record twice, and the later call carries the larger totals for the same queryDate.
        if (totalSleepSeconds > 0 && sleepStartTime > 0 && sleepEndTime > 0) {
            SleepTracker.recordSleepSession(context, (int) totalSleepSeconds, queryDate, sleepStartTime, sleepEndTime);
            Log.e("saveSleepDataDB", "NewDashBoardSleepFragment");
        }
    }

    /**
     * The client asks for the history and config APIs under an activity write scope. Its callbacks
     * arrive on the main thread, which is why the read is handed to an AsyncTask.
     */
    private void buildFitnessClient() {
        // Create the Google API Client
        fitnessClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {

                            @Override
                            public void onConnected(Bundle bundle) {
                                Log.i(logTag, "Connected!!!");
                                // Now you can call Fitness APIs
                                readTask = new SleepReadTask();
                                // A new task on every connection; an AsyncTask instance can only
                                // be executed once.
                                readTask.execute();
                            }

                            // Suspension and failure only log, so the card falls back to whatever
                            // the table already holds.
                            @Override
                            public void onConnectionSuspended(int i) {
                                // If your connection to the sensor gets lost at some point,
                                // you'll be able to determine the reason and react to it here.
                                if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.i(logTag, "Connection lost.  Cause: Network Lost.");
                                } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Log.i(logTag, "Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        }
                )
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            // Called whenever the API client fails to connect.
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                Log.i(logTag, "Connection failed. Cause: " + result.toString());
                            }
                        }
                )
                .build();
    }

    /**
     * Reads the newest seven rows to build the chart and the average, and picks out the target
     * day's row for the last-night fields. A parse or number error jumps to the catch below, which
     * skips the rest of the rows, the graph visibility and the closes.
     */
    private void loadWeekHistory(){
        try{
            TrackerDatabase mDbHelper = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            Cursor cursor = null;
            Calendar cal = Calendar.getInstance();
            // With no Fitbit id the target day is yesterday; with one it is today.
            if(prefs.getString2(context,"PREF_FITBIT_USER_ID","").equals("")) {
                cal.add(Calendar.DAY_OF_YEAR, -1);
            }
            // Uses the same formatter as the stored date column, because the match below is a
            // string comparison.
            String selectYest = MyInstant.dateFormat.format(cal.getTimeInMillis());
            // Seven rows by insertion order, not seven calendar days, so gaps between days are not
            // shown as empty bars.
            cursor = database.rawQuery("SELECT * FROM sleepTimeHistory ORDER BY _id DESC LIMIT 7", null);
            Integer minutesIndex = cursor.getColumnIndex("minutes");
            Integer sleepStartTimeIndex = cursor.getColumnIndex("sleep_start_time");
            Integer wakeupTimeIndex = cursor.getColumnIndex("wakeup_time");
            Integer dateIndex = cursor.getColumnIndex("date");
            // Cleared first so that values from an earlier load do not survive when no row
            // matches.
            sleepTimeValue = "";
            sleepMinutes = 0;
            weeklyAvgValue = "";
            dayLabels = new String[]{"","","","","","",""};
            dailyHours = new int[]{0, 0, 0, 0, 0, 0, 0};
            int totalSleeping = 0;
            maxHours = 0;
            int dayCount = 0;

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int dayIndex = 0;
                    do {
                        int seconds = 0;
                        // A row with null minutes counts as 0 seconds and is left out of dayCount,
                        // so it does not lower the average.
                        if (cursor.getString(minutesIndex) != null){
                            // The stored value is used as seconds: 27,000 becomes 450 minutes
                            // below and 7 whole hours for the bar.
                            seconds = Integer.parseInt(cursor.getString(minutesIndex));
                            dayCount++;
                        }
                        totalSleeping += seconds;
                        int minutes = seconds / 60;

                        // Only the row for the target day sets the last-night fields; start and
                        // wakeup are copied only when present, so older values stay otherwise.
                        if (selectYest.equalsIgnoreCase(cursor.getString(dateIndex))){
                            sleepMinutes = minutes;
                            if (cursor.getString(minutesIndex) != null) {
                                sleepTimeValue = SleepTracker.formatMinutesLong(context, sleepMinutes);
                            }
                            if (cursor.getString(sleepStartTimeIndex) != null) {
                                sleepStartMillis = cursor.getString(sleepStartTimeIndex);
                            }
                            if (cursor.getString(wakeupTimeIndex) != null) {
                                wakeupMillis = cursor.getString(wakeupTimeIndex);
                            }
                        }
                        // Whole hours only: 450 minutes gives 7, and anything under 60 minutes
                        // gives a zero-height bar.
                        int dailyHoursPart = minutes/60;
                        if(dailyHoursPart > maxHours)
                            maxHours = dailyHoursPart;
                        Date dateObj = MyInstant.dateFormat.parse(cursor.getString(dateIndex));
                        SimpleDateFormat postFormater = new SimpleDateFormat("E",Locale.getDefault());
                        // Newest row goes to the rightmost bar
                        int index = 6 - dayIndex;
                        // With fewer than seven rows, only the right-hand slots fill. For example,
                        // three rows go to indexes 6, 5 and 4, and slots 0 to 3 keep 0 and an
                        // empty label.
                        dailyHours[index] = dailyHoursPart;
                        String dayLabel = postFormater.format(dateObj);
                        // The first letter of the locale's short weekday name, e.g. "Mon" becomes
                        // "M".
                        dayLabels[index] = String.valueOf(dayLabel.charAt(0));
                        dayIndex++;
                    } while (cursor.moveToNext());
                }
            }
            if (dayCount>0){
                graphView.setVisibility(View.VISIBLE);
                // The division is done on ints before the cast. For example, 100,000 seconds over 5
                // days gives 100000 / 300 = 333 minutes, and the remainder is dropped.
                double avgSleepTime = (double)(totalSleeping/(dayCount*60));
                weeklyAvgValue = SleepTracker.formatMinutesLong(context, (int)avgSleepTime);
            }else {
                // Hidden when every row lacks a value or the table is empty; weeklyAvgValue then
                // stays empty, so updateSleepViews hides the average too.
                graphView.setVisibility(View.GONE);
            }
            cursor.close();
            database.close();
            mDbHelper.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must run after rootView is inflated, since every lookup goes through it. Values get one
     * typeface and labels the other.
     */
    private void bindViews(){
        sleepTimeText = (TextView)rootView.findViewById(R.id.txt_sleep_time);
        TextView lastNightText = (TextView)rootView.findViewById(R.id.txt_last_night);
        sleepRangeText = (TextView)rootView.findViewById(R.id.txt_sleep_wakeup_time);
        TextView yesterDayText = (TextView)rootView.findViewById(R.id.txt_yesterday);
        weeklyAvgText = (TextView)rootView.findViewById(R.id.txt_weekly_avg_time);
        weeklyAvgMsgText = (TextView)rootView.findViewById(R.id.txt_weekly_avg_msg);
        TextView viewMoreText = (TextView)rootView.findViewById(R.id.txt_view_more);
        noSleepText = (TextView)rootView.findViewById(R.id.txt_no_sleep_data);
        LinearLayout viewMore = (LinearLayout)rootView.findViewById(R.id.ll_view_more);
        mainLayout = (LinearLayout)rootView.findViewById(R.id.ll_main);
        graphView = rootView.findViewById(R.id.dashboard_graph_view);
        barView1 = (TextView)rootView.findViewById(R.id.bar1);
        barView2 = (TextView)rootView.findViewById(R.id.bar2);
        barView3 = (TextView)rootView.findViewById(R.id.bar3);
        barView4 = (TextView)rootView.findViewById(R.id.bar4);
        barView5 = (TextView)rootView.findViewById(R.id.bar5);
        barView6 = (TextView)rootView.findViewById(R.id.bar6);
        barView7 = (TextView)rootView.findViewById(R.id.bar7);
        valueView1 = (TextView)rootView.findViewById(R.id.value1);
        valueView2 = (TextView)rootView.findViewById(R.id.value2);
        valueView3 = (TextView)rootView.findViewById(R.id.value3);
        valueView4 = (TextView)rootView.findViewById(R.id.value4);
        valueView5 = (TextView)rootView.findViewById(R.id.value5);
        valueView6 = (TextView)rootView.findViewById(R.id.value6);
        valueView7 = (TextView)rootView.findViewById(R.id.value7);

        Typeface condensedBold = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Nunito-Regular.ttf");
        Typeface condensedLight = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Nunito-Light.ttf");
        sleepTimeText.setTypeface(condensedBold);
        sleepRangeText.setTypeface(condensedBold);
        weeklyAvgText.setTypeface(condensedBold);
        noSleepText.setTypeface(condensedBold);

        lastNightText.setTypeface(condensedLight);
        yesterDayText.setTypeface(condensedLight);
        weeklyAvgMsgText.setTypeface(condensedLight);
        viewMoreText.setTypeface(condensedLight);
        valueView1.setTypeface(condensedLight);
        valueView2.setTypeface(condensedLight);
        valueView3.setTypeface(condensedLight);
        valueView4.setTypeface(condensedLight);
        valueView5.setTypeface(condensedLight);
        valueView6.setTypeface(condensedLight);
        valueView7.setTypeface(condensedLight);

        // Opens View_Activity with the int extra "className" set to 5.
        viewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplication(), View_Activity.class);
                intent.putExtra("className", 5);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Fetches at most one row for the same target day as loadWeekHistory, and writes the duration
     * and range texts itself. Parse errors in the row go to the outer catch, while display errors
     * are caught separately.
     */
    private void loadLastNightSleep(){
        try{
            TrackerDatabase mDbHelper = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            Cursor cursor = null;
            Calendar fitbitCal = Calendar.getInstance();
            // Same day as loadWeekHistory: yesterday, or today for a Fitbit user. Takes at most
            // one row.
            if(prefs.getString2(context,"PREF_FITBIT_USER_ID","").equals("")) {
                fitbitCal.add(Calendar.DAY_OF_YEAR,-1);
            }
            String dateYest = MyInstant.dateFormat.format(fitbitCal.getTimeInMillis());
            // The date string is placed straight into the SQL text, so it must keep the stored
            // date format for the equality to match.
            cursor = database.rawQuery("SELECT * FROM sleepTimeHistory where date = '"+dateYest+"' ORDER BY date DESC LIMIT 1", null);
            Integer minutesIndex = cursor.getColumnIndex("minutes");
            Integer sleepStartTimeIndex = cursor.getColumnIndex("sleep_start_time");
            Integer wakeupTimeIndex = cursor.getColumnIndex("wakeup_time");
            cursor.getColumnIndex("date");
            // Resets the shared strings, weeklyAvgValue among them; the time fields are not reset.
            sleepTimeValue = "";
            sleepMinutes = 0;
            weeklyAvgValue = "";
            String sleepFrom = "", sleepTo = "";

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // LIMIT 1 means this loop body runs at most once.
                    do {
                        int seconds = 0;
                        if (cursor.getString(minutesIndex) != null){
                            seconds = Integer.parseInt(cursor.getString(minutesIndex));
                        }
                        int minutes = seconds / 60;
                        sleepMinutes = minutes;
                        if (cursor.getString(minutesIndex) != null) {
                            sleepTimeValue = SleepTracker.formatMinutesLong(context, sleepMinutes);
                        }

                        if (cursor.getString(sleepStartTimeIndex) != null) {
                            // Reuses fitbitCal, which no longer holds the target day after this
                            // point; the times are stored as epoch milliseconds in text form.
                            fitbitCal.setTimeInMillis(Long.valueOf(cursor.getString(sleepStartTimeIndex)));
                            sleepFrom = MyInstant.timeFormat.format(fitbitCal.getTime());
                            Log.e("sleepStartTime",fitbitCal.getTime()+" -> "+fitbitCal.getTimeInMillis());
                        }
                        if (cursor.getString(wakeupTimeIndex) != null) {
                            fitbitCal.setTimeInMillis(Long.valueOf(cursor.getString(wakeupTimeIndex)));
                            sleepTo = MyInstant.timeFormat.format(fitbitCal.getTime());
                            Log.e("wakeupTime",fitbitCal.getTimeInMillis()+"");
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            database.close();
            mDbHelper.close();

            try{
                // No matching row with a value hides the main layout and shows the no-data text.
                if (sleepTimeValue.equalsIgnoreCase("")){
                    noSleepText.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                }else {
                    sleepTimeText.setText(sleepTimeValue);
                    noSleepText.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                }
                // These field-based values overwrite the row-based sleepFrom and sleepTo whenever
                // the fields are set, so the times kept by the last loadWeekHistory win over the
                // row read here.
                if (sleepStartMillis.equalsIgnoreCase("0")){
                    if (!wakeupMillis.equalsIgnoreCase("")){
                        // Without a stored start time, the start is worked back from the wakeup
                        // time by sleepMinutes.
                        Calendar sleepStartTime = Calendar.getInstance();
                        // Example: wakeup at 07:00 with sleepMinutes 450 gives a start of 23:30 on
                        // the previous day.
                        sleepStartTime.setTimeInMillis(Long.valueOf(wakeupMillis));
                        sleepStartTime.add(Calendar.MINUTE, -sleepMinutes);
                        sleepFrom = MyInstant.timeFormat.format(sleepStartTime.getTime());
                    }
                }else {
                    Calendar sleepStartTime = Calendar.getInstance();
                    sleepStartTime.setTimeInMillis(Long.valueOf(sleepStartMillis));
                    sleepFrom = MyInstant.timeFormat.format(sleepStartTime.getTime());
                }
                if (!wakeupMillis.equalsIgnoreCase("")){
                    Calendar sleepEndTime = Calendar.getInstance();
                    sleepEndTime.setTimeInMillis(Long.valueOf(wakeupMillis));
                    sleepTo = MyInstant.timeFormat.format(sleepEndTime.getTime());
                }
                // Either side can be empty, giving for example " - 07:00" when only a wakeup time
                // is known.
                sleepRangeText.setText(sleepFrom + " - " + sleepTo);
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pushes the fields filled by loadWeekHistory into the views. It uses the same start and
     * wakeup rules as loadLastNightSleep, and hides both average texts when no average was
     * computed.
     */
    private void updateSleepViews(){
        try{
            if (sleepTimeValue.equalsIgnoreCase("")){
                noSleepText.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
            }else {
                sleepTimeText.setText(sleepTimeValue);
                noSleepText.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }
            String sleepFrom = "", sleepTo = "";
            // As in loadLastNightSleep: "0" means no stored start, so it is derived as the wakeup
            // time minus sleepMinutes, and it stays blank if there is no wakeup either.
            if (sleepStartMillis.equalsIgnoreCase("0")){
                if (!wakeupMillis.equalsIgnoreCase("")){
                    Calendar sleepStartTime = Calendar.getInstance();
                    sleepStartTime.setTimeInMillis(Long.valueOf(wakeupMillis));
                    sleepStartTime.add(Calendar.MINUTE, -sleepMinutes);
                    sleepFrom = MyInstant.timeFormat.format(sleepStartTime.getTime());
                }
            }else {
                Calendar sleepStartTime = Calendar.getInstance();
                sleepStartTime.setTimeInMillis(Long.valueOf(sleepStartMillis));
                sleepFrom = MyInstant.timeFormat.format(sleepStartTime.getTime());
            }
            if (!wakeupMillis.equalsIgnoreCase("")){
                Calendar sleepEndTime = Calendar.getInstance();
                sleepEndTime.setTimeInMillis(Long.valueOf(wakeupMillis));
                sleepTo = MyInstant.timeFormat.format(sleepEndTime.getTime());
            }
            sleepRangeText.setText(sleepFrom + " - " + sleepTo);
            // An empty average hides both the value and its message.
            if (weeklyAvgValue.equalsIgnoreCase("")){
                weeklyAvgText.setVisibility(View.GONE);
                weeklyAvgMsgText.setVisibility(View.GONE);
            }else {
                weeklyAvgText.setText(weeklyAvgValue);
                weeklyAvgText.setVisibility(View.VISIBLE);
                weeklyAvgMsgText.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scales each bar against maxHours. When maxHours is 0 no bar or label is touched, so earlier
     * heights and labels stay on screen.
     */
    private void updateBarHeights(){
        if (maxHours > 0){
            for (int k=dailyHours.length-1; k>=0; k--){
                // Integer percent, so it truncates: 7 of 9 hours gives 77.
                int percent = ((dailyHours[k]*100)/maxHours);
                // Tallest bar is 58dp
                int heightDP = (int)(((double)percent/100.0) * 58.0);
                // Continuing the example, 77% of 58 is 44.66, cast down to a 44 dp bar; 6 of 8
                // hours gives 75% and 43 dp.
                setBar(heightDP, k);
            }
        }
    }

    /**
     * Maps slot 0..6 to its bar and label views; any other position matches no case and changes
     * nothing.
     */
    private  void  setBar(int heightDp,int position){
        TextView barView;
        String labelName;
        switch (position){
            case 0:
                barView = barView1;
                labelName = dayLabels[position];
                // The height is given in dp and converted to pixels for the current screen
                // density.
                barView.setHeight((int) Tools.fromDpToPx(heightDp));
                valueView1.setText(labelName);
                break;
            case 1:
                barView = barView2;
                labelName = dayLabels[position];
                barView.setHeight((int) Tools.fromDpToPx(heightDp));
                valueView2.setText(labelName);
                break;
            case 2:
                barView = barView3;
                labelName = dayLabels[position];
                barView.setHeight((int) Tools.fromDpToPx(heightDp));
                valueView3.setText(labelName);
                break;
            case 3:
                barView = barView4;
                labelName = dayLabels[position];
                barView.setHeight((int) Tools.fromDpToPx(heightDp));
                valueView4.setText(labelName);
                break;
            case 4:
                barView = barView5;
                labelName = dayLabels[position];
                barView.setHeight((int) Tools.fromDpToPx(heightDp));
                valueView5.setText(labelName);
                break;
            case 5:
                barView = barView6;
                labelName = dayLabels[position];
                barView.setHeight((int) Tools.fromDpToPx(heightDp));
                valueView6.setText(labelName);
                break;
            case 6:
                barView = barView7;
                labelName = dayLabels[position];
                barView.setHeight((int) Tools.fromDpToPx(heightDp));
                valueView7.setText(labelName);
                break;
        }
    }
}

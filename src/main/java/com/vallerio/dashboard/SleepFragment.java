/*
 * Shows last night's total sleep, the times of falling asleep and waking, and an average over the
 * latest seven sleepTimeHistory rows. With the fitness-sleep switch on and the fitness login
 * preference "1", a GoogleApiClient's onConnected starts SleepSyncTask. The task sums sleep
 * segments read from 7 pm yesterday to 11:59:59 today into shared fields, stores them through
 * SleepTracker, then reloads the table and fills the views. With the switch off the table is read
 * and shown at once; with the switch on but no login, neither happens.
 */
package com.vallerio.dashboard;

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
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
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

public class SleepFragment extends Fragment {

    /**
     * Built by connectFitness; it stays null until the fitness path runs, so onDestroy checks it
     * first.
     */
    private GoogleApiClient fitClient = null;
    private Context activity;
    private TextView totalSleepView, sleepTimeView, wakeupTimeView, weeklyAvgView;
    private SharedPrefs prefHelper = new SharedPrefs();
    private String totalSleepText = "";
    /**
     * sleepStart uses "0" to mean no stored start; updateViews then derives it from wakeupTime and
     * totalMinutes. When set, both hold millisecond timestamps as text.
     */
    private String sleepStart = "0", wakeupTime = "", weeklyAvgText = "";
    /**
     * Minutes for the row whose date matches the local key; zero when no row matches.
     */
    private int totalMinutes = 0;
    private SleepSyncTask syncTask;
    /**
     * Date of 7 pm yesterday formatted with MyInstant.dateFormat; set in doInBackground and stored
     * with each saved session.
     */
    private String dateKey = "";
    /**
     * Running totals across every data set of one sync; onPreExecute zeroes them so a second sync
     * does not add to the first.
     */
    private long sleepSeconds = 0L;

    /**
     * Earliest sleep segment start and latest end, in milliseconds; 0 means none seen yet.
     */
    private long earliestStart = 0L;
    private long latestEnd = 0L;

    /**
     * Builds a request for activity segments, aggregated per day, within the given range.
     *
     * @param startMillis : Timestamp to mark the start of the range.
     * @param endMillis   : Timestamp to mark the end of the range.
     * @return : the read request.
     */
    private DataReadRequest buildReadRequest(long startMillis, long endMillis) {

        long wakeupStartTime = startMillis;
        long wakeupEndTime = endMillis;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);

        Log.e("DashBoardSleepFragment", "Sleep Range Start: " + dateFormat.format(wakeupStartTime));
        Log.e("DashBoardSleepFragment", "Sleep Range End: " + dateFormat.format(wakeupEndTime));

        // The activity summary gives each data point an activity name as its first field and a
        // total duration in milliseconds as its second, which accumulateSleep reads by position.
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(wakeupStartTime, wakeupEndTime, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.dashboard_sleep_time, container, false);
        activity = getActivity();

        totalSleepView = (TextView) rootView.findViewById(R.id.txt_total_sleep_time);
        sleepTimeView = (TextView) rootView.findViewById(R.id.txt_sleep_time);
        wakeupTimeView = (TextView) rootView.findViewById(R.id.txt_wakeup_time);
        weeklyAvgView = (TextView) rootView.findViewById(R.id.sleep_txt_weekly_avg_time);

        TextView txt_sleep_time_Dashboard = (TextView) rootView.findViewById(R.id.txt_sleep_time_title);

        TableRow history_tableRow = (TableRow) rootView.findViewById(R.id.history_tableRow);

        String currentLanguage = Locale.getDefault().getLanguage();
        // For an Arabic default locale the history row is hidden.
        if (currentLanguage.equals("ar")) {
            history_tableRow.setVisibility(View.GONE);
        } else {
            history_tableRow.setVisibility(View.VISIBLE);
        }


        // On the fitness path nothing is loaded here; the views are filled only once the task
        // finishes. The default false sends a first run to the local table.
        if (prefHelper.getBoolean2(activity, "SWITCH_READ_FIT_SLEEP_STATE", false)) {

            if (prefHelper.getString2(activity,
                    "PREF_FITNESS_LOGIN", "0").equalsIgnoreCase("1")) {
                // Any earlier client is disconnected before connectFitness replaces it, and
                // connect must come after connectFitness because that call assigns fitClient.
                if (fitClient != null) {
                    fitClient.disconnect();
                }
                connectFitness();
                fitClient.connect();
            }
        } else {
            loadLocalSleep();
            updateViews();
        }


        LinearLayout sleep_time_layout = (LinearLayout) rootView.findViewById(R.id.sleep_time_layout);
        sleep_time_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity().getApplication(), View_Activity.class);
                intent.putExtra("className", 5);
                getActivity().startActivity(intent);
            }
        });
        txt_sleep_time_Dashboard.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (fitClient != null && (fitClient.isConnected() || fitClient.isConnecting())) {
            fitClient.disconnect();
        }
    }

    private void connectFitness() {


        // onConnected is the only place a sync starts, so nothing is read until the connection
        // succeeds; suspensions and failures are only logged and leave the views as inflated.
        fitClient = new GoogleApiClient.Builder(activity)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.i("DashBoardSleepFragment", "Connected!!!");
                        // Now calls to the Fitness APIs can be made.
                        syncTask = new SleepSyncTask();
                        syncTask.execute();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // Logs why the connection was suspended.
                        if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                            Log.i("DashBoardSleepFragment", "Connection lost.  Cause: Network Lost.");
                        } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                            Log.i("DashBoardSleepFragment",
                                    "Connection lost.  Reason: Service Disconnected");
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.i("DashBoardSleepFragment", "Connection failed. Cause: " + result.toString());
                    }
                })
                .build();
    }

    /**
     * Runs one read: onPreExecute clears the totals on the main thread, doInBackground blocks on
     * the history read and saves the sleep, and onPostExecute refreshes from the local table.
     */
    private class SleepSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Date dFrom = new Date();

            Calendar calForStart = Calendar.getInstance();
            calForStart.setTime(dFrom);
            calForStart.get(Calendar.HOUR_OF_DAY);
            // Hour, minute and second are set before the day is moved back, giving 19:00:00 of the
            // previous day; the milliseconds keep their current value.
            calForStart.set(Calendar.HOUR_OF_DAY, 19);
            calForStart.set(Calendar.MINUTE, 0);
            calForStart.set(Calendar.SECOND, 0);
            calForStart.add(Calendar.DAY_OF_YEAR, -1); //7pm yesterday

            final long startTime = calForStart.getTimeInMillis(); //7 pm

            // Yesterday's date, the same date loadLocalSleep looks for when no fitbit user id is
            // stored.
            dateKey = MyInstant.dateFormat.format(calForStart.getTime());

            Calendar calForEnd = Calendar.getInstance();
            calForEnd.setTime(dFrom);
            // HOUR_OF_DAY 11 is a morning hour, so the range ends at 11:59:59 before noon of the
            // current day.
            calForEnd.set(Calendar.HOUR_OF_DAY, 11);
            calForEnd.set(Calendar.MINUTE, 59);
            calForEnd.set(Calendar.SECOND, 59);
            final long endTime = calForEnd.getTimeInMillis();//11:59:59 today

            DataReadRequest readRequest = buildReadRequest(startTime, endTime);


            PendingResult<DataReadResult> pendingResult =
                    Fitness.HistoryApi.readData(fitClient, readRequest);
            // Blocks for up to a minute while the history is read.
            DataReadResult sleepResult = pendingResult.await(1, TimeUnit.MINUTES);

            // processResult runs on this background thread, so its write through SleepTracker
            // happens off the main thread.
            processResult(sleepResult);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The view can be gone by the time the read finishes, so the reload and view update
            // are skipped then; the data has already been saved.
            if (getView() != null) {
                loadLocalSleep();
                updateViews();
            }

            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the background code starts from
            // zero totals.
            sleepSeconds = 0L;
            earliestStart = 0L;
            latestEnd = 0L;
            super.onPreExecute();
        }
    }

    /**
     * Reads the latest seven rows by _id. The average uses every row with a non-null minutes
     * value, while the total and the two times come from the row whose date equals the local date
     * key.
     */
    private void loadLocalSleep() {
        Calendar cal_sleep;
        try {
            TrackerDatabase appHelper = new TrackerDatabase(
                    activity, "MyDB", null, 1);
            SQLiteDatabase db = appHelper.getWritableDatabase();
            cal_sleep = Calendar.getInstance();

            //Retrieves fitbit user id from shared preference
            String fitbit_user_id = prefHelper.getString2(activity,
                    "PREF_FITBIT_USER_ID", "");

            // Without a fitbit user id the key is yesterday's date, as the fitness sync writes it;
            // with one it is today's date.
            if (fitbit_user_id.equals("")) {
                cal_sleep.add(Calendar.DAY_OF_YEAR, -1);
            }

            // This local key shadows the dateKey field set by the sync.
            String dateKey = MyInstant.dateFormat.format(cal_sleep.getTimeInMillis());

            String sqlQuery = "SELECT * FROM sleepTimeHistory ORDER BY _id DESC LIMIT 7";

            Cursor cursor = db.rawQuery(sqlQuery, null);
            int minutesIndex = cursor.getColumnIndex("minutes");
            int sleepStartIndex = cursor.getColumnIndex("sleep_start_time");
            int wakeupTimeIndex = cursor.getColumnIndex("wakeup_time");
            int dateIndex = cursor.getColumnIndex("date");

            int totalSeconds = 0;

            // The total and both text fields are cleared on each load, but sleepStart and
            // wakeupTime keep earlier values when no row matches.
            totalMinutes = 0;
            totalSleepText = "";
            weeklyAvgText = "";

            int sleepCount = 0;

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int currentSeconds = 0;
                    if (cursor.getString(minutesIndex) != null) {
                        // The minutes column holds seconds; a null value adds nothing and is not
                        // counted toward the average.
                        currentSeconds = Integer.parseInt(cursor.getString(minutesIndex));
                        sleepCount++;
                    }
                    totalSeconds += currentSeconds;

                    String dateDb = cursor.getString(dateIndex);

                    if (dateKey.equalsIgnoreCase(dateDb)) {
                        // The column holds seconds, so integer division by 60 turns 27,000 into
                        // 450 minutes. This value is also subtracted as minutes from the wakeup
                        // time in updateViews.
                        totalMinutes = currentSeconds / 60;

                        if (cursor.getString(minutesIndex) != null) {
                            totalSleepText = SleepTracker.formatMinutesLong(activity, totalMinutes);
                        }
                        if (cursor.getString(sleepStartIndex) != null) {
                            sleepStart = cursor.getString(sleepStartIndex);
                        }
                        if (cursor.getString(wakeupTimeIndex) != null) {
                            wakeupTime = cursor.getString(wakeupTimeIndex);
                        }
                    }

                } while (cursor.moveToNext());
            }

            if (sleepCount > 0) {
                // The sum is in seconds, so it is divided by 60 per counted row with integer
                // division. Two rows summing to 48,600 give 48600 / 120 = 405 minutes.
                int avg = totalSeconds / (sleepCount * 60);
                weeklyAvgText = SleepTracker.formatMinutesLong(activity, avg);
            }

            cursor.close();
            db.close();
            appHelper.close();

        } catch (Exception e) {
            // A failure such as a non-numeric value is only logged, and the fields stay as far as
            // they were filled.
            e.printStackTrace();
        }

    }

    /**
     * Each view gets text or is hidden; an empty string means nothing was found.
     */
    private void updateViews() {

        if (totalSleepText.equalsIgnoreCase("")) {
            // No matching row shows the not-tracked string.
            totalSleepView.setText(activity.getString(R.string.not_tracked));
        } else {
            totalSleepView.setText(totalSleepText);
        }

        // Example: a wakeupTime at 07:30 with totalMinutes 450 gives a sleep time of 00:00.
        if (sleepStart.equalsIgnoreCase("0")) {
            if (wakeupTime.equalsIgnoreCase("")) {
                sleepTimeView.setVisibility(View.GONE);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.valueOf(wakeupTime));
                cal.add(Calendar.MINUTE, -totalMinutes);
                Date d = cal.getTime();
                sleepTimeView.setText(MyInstant.timeFormat.format(d));
            }
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.valueOf(sleepStart));
            Date d = cal.getTime();
            sleepTimeView.setText(MyInstant.timeFormat.format(d));
        }

        if (wakeupTime.equalsIgnoreCase("")) {
            wakeupTimeView.setVisibility(View.GONE);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.valueOf(wakeupTime));
            Date d = cal.getTime();
            wakeupTimeView.setText(MyInstant.timeFormat.format(d));
        }

        if (weeklyAvgText.equalsIgnoreCase("")) {
            weeklyAvgView.setVisibility(View.GONE);
        } else {
            weeklyAvgView.setText(weeklyAvgText);
        }
    }

    /**
     * Buckets are expected because the request aggregates by time; the plain data set list is used
     * only when no bucket came back.
     */
    private void processResult(DataReadResult sleepResult) {

        // Used for aggregated data
        if (sleepResult.getBuckets().size() > 0) {
            Log.e("DashBoardSleepFragment", "Number of returned buckets of DataSets is: "
                    + sleepResult.getBuckets().size());
            for (Bucket bucket : sleepResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    accumulateSleep(dataSet);
                }
            }
        } else if (sleepResult.getDataSets().size() > 0) {
            Log.i("DashBoardSleepFragment", "Number of returned DataSets is: "
                    + sleepResult.getDataSets().size());
            for (DataSet dataSet : sleepResult.getDataSets()) {
                accumulateSleep(dataSet);
            }
        }
    }

    private void accumulateSleep(DataSet dataSet) {

        // Only points whose activity name contains "sleep" count, so all sleep activity types are
        // summed together.
        for (DataPoint dp : dataSet.getDataPoints()) {

            List<Field> fields = dp.getDataType().getFields();

            Value value = dp.getValue(fields.get(0));
            if (value.asActivity().contains("sleep")) {

                // The second field is a duration in milliseconds: 27,000,000 becomes 27,000
                // seconds.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(dp
                        .getValue(fields.get(1)).asInt());

                sleepSeconds += seconds;

                // 0 marks that no start has been seen, so the first sleep point always sets it.
                if (earliestStart > dp.getStartTime(TimeUnit.MILLISECONDS) || earliestStart == 0) {
                    earliestStart = dp.getStartTime(TimeUnit.MILLISECONDS);
                }

                if (earliestStart > dp.getStartTime(TimeUnit.MILLISECONDS) || earliestStart == 0) {
                    earliestStart = dp.getStartTime(TimeUnit.MILLISECONDS);
                }

                // latestEnd starts at 0, so the first end time always replaces it.
                if (latestEnd < dp.getEndTime(TimeUnit.MILLISECONDS)) {
                    latestEnd = dp.getEndTime(TimeUnit.MILLISECONDS);
                }

                Log.e("sleeping", sleepSeconds + "");
            }
        }

        // Checked after every data set, so with several data sets the session is saved again each
        // time with the running totals.
        if (sleepSeconds > 0 && earliestStart > 0 && latestEnd > 0) {
            saveSleepDataDB(sleepSeconds, earliestStart, latestEnd);
        }
    }

    private void saveSleepDataDB(long sleepDurationSeconds, long earliestStart, long latestEnd) {
        // The long total is cast to int for SleepTracker and stored under the dateKey set in
        // doInBackground.
        SleepTracker.recordSleepSession(activity, (int) sleepDurationSeconds, dateKey,
                earliestStart, latestEnd);
        Log.e("saveSleepDataDB", "DashBoardSleepFragment");

    }
}

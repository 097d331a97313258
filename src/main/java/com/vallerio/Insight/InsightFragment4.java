/*
 * Builds a dashboard of yesterday's activity from the tracker database: phone use, sleep, walking,
 * traveling, visited places and goal progress. onCreateView inflates the layout and binds the
 * views. onActivityCreated then works out the two date strings, runs the loaders, builds the
 * places summary, fills the stats list and finally fills the goal section. loadHistoryRecords must
 * run first, because it opens the shared mDb that load_sleep_records, loadFitness and loadGoal
 * query; loadGeofenceLocations gets its own database handle. The loaders write into fields that
 * initData and loadGoal read afterwards, and onDestroy closes the shared handle and its helper.
 */
package com.vallerio.Insight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is its own click listener, so the upsell card and the set-goals card bound in
 * initUI both go through onClick.
 */
public class InsightFragment4 extends Fragment implements View.OnClickListener {

    private View view;
    private Context context;
    private LinearLayout insightLayout, insightMainLayout, llGoals, llPhoneGoal, llStepGoal, llSleepGoal;
    private RecyclerView recyclerView;
    private InsightAdapter adapterDashboardStats;
    /**
     * Values are kept in the fixed order phone, sleep, walking, traveling. postionDashboardStats
     * holds drawable ids and goalProgress holds percent changes at the same indexes, so all three
     * lists must stay parallel for the adapter.
     */
    private List<String> deviceDataDashboardStats;
    private List<Integer> postionDashboardStats;
    private List<Long> goalProgress;
    private TextView txtTodayPlacesCount, txtPhoneLimit, txtPhoneUnit, txtStepLimit, txtStepUnit, txtSleepLimit, txtSleepUnit;
    private SharedPrefs sharedPrefs;
    /**
     * Formatted with MyInstant.DATE_FORMAT and compared against the date column of every table
     * queried. Both are set in onActivityCreated before any loader runs.
     */
    private String DASHBOARD_YESTERDAY_DATE, DASHBOARD_TWO_DAYS_AGO;
    /**
     * Opened by loadHistoryRecords and reused by load_sleep_records, loadFitness and loadGoal, so
     * it is null until that loader has run. It is closed in onDestroy.
     */
    private SQLiteDatabase mDb;
    private SQLiteOpenHelper dbHelper;
    /**
     * Maps a place name to its accumulated seconds, stored as a decimal string.
     * loadGeofenceLocations clears and rebuilds it.
     */
    private HashMap<String, String> hashMap;
    private double dashboardYesterdayPhone, dashboardTwoDaysAgoPhone, dashboardYesterdayWalking,
            dashboardYesterdaySleep, dashboardYesterdayTraveling, dashboardTwoDaysAgoWalking, dashboardtwoDaysAgoSleep,
            dashboardTwoDaysAgoTraveling;
    /**
     * Sleep minutes for DASHBOARD_YESTERDAY_DATE. It is reset to 0 on each load, so it stays 0
     * when no recent row matches that date.
     */
    private int dashboardTodaySleep;
    private String most_time_spent_place = null;
    /**
     * First holds the largest seconds total found while scanning hashMap, then the same value
     * converted to whole minutes.
     */
    private int top_time_spending_place = 0;
    private int total_places_visited_today = 0;
    private int second_dashboardTwoDaysAgoSleep;
    private ProgressBar bar_phone, bar_step, bar_sleep;
    private CardView cv_in_app, cv_set_goals;

    /**
     * The lists are created once per instance. initData clears them before refilling, so calling
     * it again replaces the entries instead of appending to them.
     */
    public InsightFragment4() {
        deviceDataDashboardStats = new ArrayList<>();
        postionDashboardStats = new ArrayList<>();
        goalProgress = new ArrayList<>();
        hashMap = new HashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_today_insight, container, false);
        context = (getActivity());
        sharedPrefs = new SharedPrefs();

        initUI();

        // The flag defaults to false, so a user with no stored subscription preference sees the
        // upsell card.
        if (sharedPrefs.getBoolean(context, "PREF_USER_SUBSCRIPTION", false)) {
            cv_in_app.setVisibility(View.GONE);
        } else
            cv_in_app.setVisibility(View.VISIBLE);


        return view;
    }

    /**
     * Binds the views by id, gives the stats list a vertical layout manager, routes both cards to
     * onClick and applies the bundled Nunito fonts to the text views.
     */
    private void initUI() {
        insightLayout = (view.findViewById(R.id.ll_insight_main));
        insightMainLayout = (view.findViewById(R.id.ll_insight_set_goals));
        llGoals = (view.findViewById(R.id.ll_goals));
        recyclerView = (view.findViewById(R.id.rv_insight_dashboard_fitness));
        txtTodayPlacesCount = (view.findViewById(R.id.txt_insight_today_places_count));
        llPhoneGoal = (view.findViewById(R.id.ll_phone_goal));
        llStepGoal = (view.findViewById(R.id.ll_step_goal));
        llSleepGoal = (view.findViewById(R.id.ll_sleep_goal));

        bar_phone = (view.findViewById(R.id.progressPhone));
        bar_step = (view.findViewById(R.id.progressBike));
        bar_sleep = (view.findViewById(R.id.progressSleep));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        txtPhoneLimit = (view.findViewById(R.id.txt_phone_limit));
        txtPhoneUnit = (view.findViewById(R.id.txt_phone_unit));
        txtStepLimit = (view.findViewById(R.id.txt_Step_limit));
        txtStepUnit = (view.findViewById(R.id.txt_step_unit));
        txtSleepLimit = (view.findViewById(R.id.txt_sleep_limit));
        txtSleepUnit = (view.findViewById(R.id.txt_sleep_unit));

        TextView tvInAppTitle = (view.findViewById(R.id.txt_in_app_title));
        TextView tvInAppSubTitle = (view.findViewById(R.id.txt_in_app_sub_title));
        TextView tvSetGoalTitle = (view.findViewById(R.id.txt_insight_set_up_goals_title));
        TextView tvSetGoalSubTitle = (view.findViewById(R.id.txt_insight_set_up_goals_sub_title));
        cv_in_app = (view.findViewById(R.id.cv_insight_today_set_up_goals_in_app));
        cv_in_app.setOnClickListener(this);
        cv_set_goals = (view.findViewById(R.id.cv_dashboard_insight_set_up_goals));
        cv_set_goals.setOnClickListener(this);


        Typeface nunito_Regular = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Regular.ttf");
        Typeface nunito_Light = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Light.ttf");

        txtTodayPlacesCount.setTypeface(nunito_Light);
        txtPhoneLimit.setTypeface(nunito_Regular);
        txtPhoneUnit.setTypeface(nunito_Regular);
        txtStepLimit.setTypeface(nunito_Regular);
        txtSleepUnit.setTypeface(nunito_Regular);
        txtStepUnit.setTypeface(nunito_Regular);
        txtSleepLimit.setTypeface(nunito_Regular);
        tvInAppTitle.setTypeface(nunito_Regular);
        tvInAppSubTitle.setTypeface(nunito_Light);
        tvSetGoalTitle.setTypeface(nunito_Regular);
        tvSetGoalSubTitle.setTypeface(nunito_Light);


    }

    /**
     * Assumes the host activity is MainActivity. The null check skips the call when the fragment
     * is no longer attached.
     */
    private void setting() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).openGoalSettings();
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both calendars start at the current moment and are moved back one and two days. A run
        // just after midnight therefore reports the two previous calendar days.
        Calendar calYesterday = Calendar.getInstance();
        Calendar calTwoDaysAgo = Calendar.getInstance();
        DASHBOARD_TWO_DAYS_AGO = MyInstant.DATE_FORMAT.format(calTwoDaysAgo.getTimeInMillis());
        calYesterday.add(Calendar.DAY_OF_YEAR, -1);
        calTwoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        DASHBOARD_TWO_DAYS_AGO = MyInstant.DATE_FORMAT.format(calTwoDaysAgo.getTimeInMillis());
        DASHBOARD_YESTERDAY_DATE = MyInstant.DATE_FORMAT.format(calYesterday.getTimeInMillis());

        // loadHistoryRecords opens mDb, so it must stay ahead of load_sleep_records and
        // loadFitness, which query that handle. initData and loadGoal run later and read the
        // fields these loaders set.
        loadHistoryRecords();
        load_sleep_records();
        loadFitness();
        loadGeofenceLocations();

        // Each distinct place name is one key, so repeated rows for the same name count as one
        // place.
        total_places_visited_today = hashMap.size();

        String txt_places;
        if (total_places_visited_today > 0) {
            if (hashMap.size() > 0) {
                {
                    // The comparison is strict, so on a tie the entry met first in HashMap
                    // iteration order wins, and that order is not defined. A place is chosen only
                    // if its total is above 0.
                    for (HashMap.Entry<String, String> entry : hashMap.entrySet()) {
                        if (Integer.parseInt(entry.getValue()) > top_time_spending_place) {
                            top_time_spending_place = Integer.parseInt(entry.getValue());
                            most_time_spent_place = entry.getKey();
                        }
                    }

                }

            }
            // Integer division truncates the seconds total, e.g. 150 becomes 2 and 59 becomes 0.
            top_time_spending_place = top_time_spending_place / 60;
            String time = SleepTracker.formatMinuteString(String.valueOf(top_time_spending_place));
            // Stays null when every total is 0 or less, and the summary then shows "Unknown".
            if (most_time_spent_place == null)
                most_time_spent_place = "Unknown";
            // With 3 places and a top total of 150 seconds, the minute count passed to
            // formatMinuteString is 2, and its result is placed between the count text and the
            // place name.
            txt_places = total_places_visited_today + " places yesterday with max \n" + time + " " + getResources().getString(R.string.insight_places_spent_at) + " " + most_time_spent_place;

            txtTodayPlacesCount.setText(txt_places);
        } else
            txtTodayPlacesCount.setText(getResources().getString(R.string.insight_no_places));

        initData();

        loadGoal();
    }

    /**
     * Phone and step goals are read from the usage_goal row for yesterday; the sleep goal and its
     * progress use the day before. Each goal compares as the string "0" for unset. A bar is filled
     * only for goals that are set, and a row with no data leaves its bar where it was.
     */
    private void loadGoal() {
        String phone_goal;
        String steps_goal_today;
        String sleep_goal_2 = null;
        String shared_phone_goal = sharedPrefs.getString(context, "PREF_PHONE_GOAL", "0");
        String shared_steps_goal = sharedPrefs.getString(context, "PREF_STEPS_GOAL", "0");
        String shared_sleep_goal = sharedPrefs.getString(context, "PREF_SLEEP_GOAL", "0");

        String phone_goal_sql = "SELECT * FROM usage_goal WHERE date = '" + DASHBOARD_YESTERDAY_DATE + "'";
        Cursor cursor_today = mDb.rawQuery(phone_goal_sql, null);

        Integer phone_today = cursor_today.getColumnIndex("phone_goal");
        Integer steps_today = cursor_today.getColumnIndex("steps_goal");

        // The loop runs to the last row, so if several rows share the date, the last row's goals
        // win.
        if (cursor_today.moveToFirst()) {
            do {
                phone_goal = String.valueOf(cursor_today.getInt(phone_today));
                steps_goal_today = String.valueOf(cursor_today.getInt(steps_today));
            } while (cursor_today.moveToNext());
        } else {
            phone_goal = "0";
            steps_goal_today = "0";
        }
        cursor_today.close();
        String sleep_goal_sql = "SELECT * FROM usage_goal WHERE date = '" + DASHBOARD_TWO_DAYS_AGO + "'";
        Cursor cursor_yesterday = mDb.rawQuery(sleep_goal_sql, null);

        Integer sleep_yesterday = cursor_yesterday.getColumnIndex("sleep_goal");
        if (cursor_yesterday.moveToFirst()) {
            do {
                sleep_goal_2 = String.valueOf(cursor_yesterday.getInt(sleep_yesterday));
            } while (cursor_yesterday.moveToNext());
        } else {
            sleep_goal_2 = "0";
        }
        cursor_yesterday.close();

        // With no goals stored for those dates, the set-goals prompt appears only when the
        // preference goals are also all "0". If any preference goal is set, both the prompt and
        // the goal area stay hidden.
        if (phone_goal.equals("0") && steps_goal_today.equals("0") && sleep_goal_2.equals("0")) {

            if (shared_phone_goal.equals("0") && shared_steps_goal.equals("0") && shared_sleep_goal.equals("0")) {
                insightMainLayout.setVisibility(View.VISIBLE);
            } else insightMainLayout.setVisibility(View.GONE);

            llGoals.setVisibility(View.GONE);
        } else {

            insightMainLayout.setVisibility(View.GONE);
            llGoals.setVisibility(View.VISIBLE);

            // Each goal row is shown on its own, so only the goals that are set appear.
            if (!phone_goal.equals("0")) {
                txtPhoneLimit.setText(phone_goal);
                llPhoneGoal.setVisibility(View.VISIBLE);

                String progress_a1 = "SELECT * FROM HistoryRecord WHERE date = '" + DASHBOARD_YESTERDAY_DATE + "'";
                Cursor mCursor_a1 = mDb.rawQuery(progress_a1, null);
                Integer minutesIndex = mCursor_a1.getColumnIndex("minutes");

                if (mCursor_a1.moveToFirst()) {
                    do {
                        String progress = mCursor_a1.getString(minutesIndex);

                        if (progress != null && !phone_goal.equals("0")) {
                            // Progress is the stored value times 100 divided by the goal, with
                            // integer division. For example, 90 against a goal of 120 gives 75. A
                            // value above the goal gives more than 100, and ProgressBar clamps
                            // that to its maximum.
                            int actual_progress = (Integer.parseInt(progress) * 100) / Integer.parseInt(phone_goal);
                            bar_phone.setProgress(actual_progress);

                        }
                    } while (mCursor_a1.moveToNext());
                }
                mCursor_a1.close();
            }
            if (!steps_goal_today.equals("0")) {
                txtStepLimit.setText(steps_goal_today);
                llStepGoal.setVisibility(View.VISIBLE);

                String progress_a2 = "SELECT * FROM fitHistory WHERE date = '" + DASHBOARD_YESTERDAY_DATE + "'";
                Cursor mCursor_a2 = mDb.rawQuery(progress_a2, null);
                Integer stepsIndex = mCursor_a2.getColumnIndex("steps");

                if (mCursor_a2.moveToFirst()) {
                    do {
                        int progress = mCursor_a2.getInt(stepsIndex);

                        // A zero step count is skipped, so the bar keeps its earlier value.
                        if (progress != 0) {
                            // For example, 4000 steps against a goal of 8000 gives 50.
                            int actual_progress = (progress * 100) / Integer.parseInt(steps_goal_today);
                            bar_step.setProgress(actual_progress);

                        }
                    } while (mCursor_a2.moveToNext());
                }
                mCursor_a2.close();
            }
            if (!sleep_goal_2.equals("0")) {
                txtSleepLimit.setText(sleep_goal_2);
                llSleepGoal.setVisibility(View.VISIBLE);

                String progress_a3 = "SELECT * FROM sleepTimeHistory WHERE date = '" + DASHBOARD_TWO_DAYS_AGO + "'";
                Cursor mCursor_a3 = mDb.rawQuery(progress_a3, null);
                Integer minutesIndex = mCursor_a3.getColumnIndex("minutes");

                if (mCursor_a3.moveToFirst()) {
                    do {
                        int progress = mCursor_a3.getInt(minutesIndex);

                        if (progress != 0) {
                            // Seconds are reduced to whole hours before the percentage is taken.
                            // For example, 27000 seconds becomes 7 hours, and against a goal of 8
                            // it gives 700 / 8 = 87.
                            int calculate_actual_progress = (((progress / 3600) * 100) / Integer.parseInt(sleep_goal_2));
                            bar_sleep.setProgress(calculate_actual_progress);
                        }
                    } while (mCursor_a3.moveToNext());
                }
                mCursor_a3.close();

            }
        }


    }


    /**
     * Merges seconds per place name by adding them as integers, e.g. "Home" with 30 and then 45
     * ends as "75". A non-numeric time throws NumberFormatException, which the caller's try block
     * catches, skipping the remaining rows.
     */
    private void addOrUpdateMap(String name, String time) {
        {
            // The first time a name is seen, its time string is stored as it is, without parsing.
            if (hashMap.size() == 0 || !hashMap.containsKey(name)) {
                hashMap.put(name, time);
            } else {
                // Scans for the matching key and adds the new seconds to the stored total in
                // place.
                for (HashMap.Entry<String, String> entry : hashMap.entrySet()) {
                    if (entry.getKey().equals(name)) {
                        int value = Integer.parseInt(entry.getValue());
                        int new_value = Integer.parseInt(time);
                        entry.setValue(String.valueOf(value + new_value));

                    }
                }
            }


        }
    }

    /**
     * Reads the 7 newest sleep rows by _id and keeps the minutes for yesterday and for two days
     * ago. Dates older than those rows leave both values at their earlier state.
     */
    private void load_sleep_records() {

        Cursor sleepCursor2 = null;
        try {
            String sleep_sql2 = "SELECT * FROM sleepTimeHistory ORDER BY _id DESC LIMIT 7";
            sleepCursor2 = mDb.rawQuery(sleep_sql2, null);

            Integer sleep = sleepCursor2.getColumnIndex("minutes");
            Integer dateIndex = sleepCursor2.getColumnIndex("date");
            dashboardTodaySleep = 0;
            if (sleepCursor2.getCount() > 0) {
                if (sleepCursor2.moveToFirst()) {
                    do {
                        int sleepSeconds = 0;
                        // A null minutes value counts as 0 seconds. A non-numeric value throws,
                        // and the catch below ends the scan early.
                        if (sleepCursor2.getString(sleep) != null)
                            sleepSeconds = Integer.parseInt(sleepCursor2.getString(sleep));
                        // Integer division, e.g. 450 seconds becomes 7.
                        int sleepMinutes = sleepSeconds / 60;
                        if (DASHBOARD_YESTERDAY_DATE.equalsIgnoreCase(sleepCursor2.getString(dateIndex)))
                            dashboardTodaySleep = sleepMinutes;
                        if (DASHBOARD_TWO_DAYS_AGO.equalsIgnoreCase(sleepCursor2.getString(dateIndex))) {

                            second_dashboardTwoDaysAgoSleep = sleepMinutes;
                            // The two-days-ago value is copied only when the stored seconds are
                            // non-null, so a null row leaves the earlier value in place.
                            if (sleepCursor2.getString(sleep) != null)
                                dashboardtwoDaysAgoSleep = second_dashboardTwoDaysAgoSleep;
                        }
                    } while (sleepCursor2.moveToNext());
                }
            }
            sleepCursor2.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor also when parsing threw before the close inside the try.
            if (sleepCursor2 != null) sleepCursor2.close();
        }
    }


    /**
     * Totals yesterday's seconds per place across GeofenceInfo and ActiveLocationInfo. A name
     * present in both tables is summed into one entry.
     */
    private void loadGeofenceLocations() {
        // Cleared first so that running this again does not add the same seconds twice.
        hashMap.clear();
        Cursor mCursor = null;
        Cursor mCursor_active_locations = null;
        try {
            // This handle is fetched here instead of reusing mDb, so this loader does not depend
            // on loadHistoryRecords having run.
            @SuppressLint("Recycle") SQLiteDatabase sqLiteDatabase = TrackerDatabase.getInstance(context).getWritableDatabase();

            String sql = "SELECT * FROM GeofenceInfo WHERE date = '" + DASHBOARD_YESTERDAY_DATE + "'";
            mCursor = sqLiteDatabase.rawQuery(sql, null);
            Integer locNameIndex = mCursor.getColumnIndex("loc_name");
            Integer minutesIndex = mCursor.getColumnIndex("minutes");

            if (mCursor.getCount() > 0) {
                if (mCursor.moveToFirst()) {
                    do {
                        String loc_name = mCursor.getString(locNameIndex);
                        String seconds = mCursor.getString(minutesIndex);
                        // The minutes column is passed as seconds; onActivityCreated divides the
                        // totals by 60 when it shows them.
                        addOrUpdateMap(loc_name, seconds);

                    } while (mCursor.moveToNext());
                }
            }

            mCursor.close();

            String sql_active_locations = "SELECT * FROM ActiveLocationInfo WHERE date = '" + DASHBOARD_YESTERDAY_DATE + "'";
            mCursor_active_locations = sqLiteDatabase.rawQuery(sql_active_locations, null);
            Integer addressIndex = mCursor_active_locations.getColumnIndex("address");
            Integer activeMinutesIndex = mCursor_active_locations.getColumnIndex("minutes");

            if (mCursor_active_locations.getCount() > 0) {
                if (mCursor_active_locations.moveToFirst()) {
                    do {
                        String loc_name1;
                        loc_name1 = mCursor_active_locations.getString(addressIndex);
                        String seconds1 = mCursor_active_locations.getString(activeMinutesIndex);
                        // Blank or null addresses are grouped under one localized "unknown" name,
                        // so their seconds sum together.
                        if (mCursor_active_locations.getString(addressIndex) == null || mCursor_active_locations.getString(addressIndex).equals(""))
                            loc_name1 = context.getResources().getString(R.string.unknown);
                        addOrUpdateMap(loc_name1, seconds1);
                    } while (mCursor_active_locations.moveToNext());

                }
            }
            mCursor_active_locations.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) mCursor.close();
            if (mCursor_active_locations != null) mCursor_active_locations.close();
        }
    }

    /**
     * Opens the shared mDb, then reads the 4 newest history rows and keeps the values for
     * yesterday and two days ago as doubles.
     */
    private void loadHistoryRecords() {
        Cursor mCursor_last = null;
        try {
            dbHelper = TrackerDatabase.getInstance(context);
            mDb = dbHelper.getWritableDatabase();

            String getQuery_LAST_1 = "SELECT * FROM historyrecord ORDER BY _id DESC LIMIT 4";
            mCursor_last = mDb.rawQuery(getQuery_LAST_1, null);
            Integer minutesIndex = mCursor_last.getColumnIndex("minutes");
            Integer dateIndex = mCursor_last.getColumnIndex("date");

            if (mCursor_last.moveToFirst()) {
                do {
                    if (DASHBOARD_YESTERDAY_DATE.equalsIgnoreCase(mCursor_last.getString(dateIndex))) {
                        // A null or non-numeric value makes parseDouble throw. The catch then
                        // skips the remaining rows, but mDb stays open because it was assigned
                        // before the query.
                        dashboardYesterdayPhone = (Double.parseDouble(mCursor_last.getString(minutesIndex)));
                    }
                    if (DASHBOARD_TWO_DAYS_AGO.equalsIgnoreCase(mCursor_last.getString(dateIndex))) {
                        dashboardTwoDaysAgoPhone = (Double.parseDouble(mCursor_last.getString(minutesIndex)));
                    }
                } while (mCursor_last.moveToNext());
            }
            mCursor_last.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor_last != null) mCursor_last.close();
        }
    }

    /**
     * Reads the 7 newest fitness rows and converts walking and traveling seconds to whole minutes
     * for yesterday and for two days ago.
     */
    private void loadFitness() {

        Cursor getFithistory = null;
        try {
            String fitness_sql2 = "SELECT * FROM fitHistory ORDER BY _id DESC LIMIT 7";
            getFithistory = mDb.rawQuery(fitness_sql2, null);


            Integer walking = getFithistory.getColumnIndex("walking_time");
            Integer traveling = getFithistory.getColumnIndex("traveling_time");
            Integer dateIndex = getFithistory.getColumnIndex("date");
            if (getFithistory.getCount() > 0) {
                if (getFithistory.moveToFirst()) {
                    do {
                        if (DASHBOARD_YESTERDAY_DATE.equalsIgnoreCase(getFithistory.getString(dateIndex))) {
                            if (getFithistory.getString(walking) != null)
                                dashboardYesterdayWalking = Integer.parseInt(getFithistory.getString(walking)) / 60;
                            if (getFithistory.getString(traveling) != null)
                                dashboardYesterdayTraveling = Integer.parseInt(getFithistory.getString(traveling)) / 60;
                        }
                        if (DASHBOARD_TWO_DAYS_AGO.equalsIgnoreCase(getFithistory.getString(dateIndex))) {
                            if (getFithistory.getString(walking) != null)
                                dashboardTwoDaysAgoWalking = Integer.parseInt(getFithistory.getString(walking)) / 60;
                            if (getFithistory.getString(traveling) != null)
                                dashboardTwoDaysAgoTraveling = Integer.parseInt(getFithistory.getString(traveling)) / 60;
                        }

                    } while (getFithistory.moveToNext());
                }
            }
            getFithistory.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (getFithistory != null) getFithistory.close();
        }
    }

    /**
     * Fills the three parallel adapter lists and works out the bar width and the shared maximum
     * before creating the adapter. It depends on all loaders having run.
     */
    private void initData() {

        deviceDataDashboardStats.clear();
        postionDashboardStats.clear();
        goalProgress.clear();
        deviceDataDashboardStats.add(String.valueOf((int) dashboardYesterdayPhone));
        deviceDataDashboardStats.add(String.valueOf(dashboardTodaySleep));
        deviceDataDashboardStats.add(String.valueOf((int) dashboardYesterdayWalking));
        deviceDataDashboardStats.add(String.valueOf((int) dashboardYesterdayTraveling));

        postionDashboardStats.add(R.drawable.ic_phone);
        postionDashboardStats.add(R.drawable.ic_moon);
        postionDashboardStats.add(R.drawable.fit_walking);
        postionDashboardStats.add(R.drawable.fit_tarveling);

        // Percent change from two days ago to yesterday, capped at 100 (100 when there is no earlier value)
        try {
            // For example, 200 two days ago and 150 yesterday give -50 / 2 = -25; 250 gives 25;
            // 500 gives 150, which is capped at 100.
            if (dashboardTwoDaysAgoPhone == 0 || dashboardTwoDaysAgoPhone / 100 == 0) {
                goalProgress.add((long) 100);
            } else {
                long progress = (long) ((dashboardYesterdayPhone - dashboardTwoDaysAgoPhone) / (dashboardTwoDaysAgoPhone / 100));
                if (progress < 100)
                    goalProgress.add(progress);
                else
                    goalProgress.add((long) 100);
            }
            if (dashboardtwoDaysAgoSleep == 0 || dashboardtwoDaysAgoSleep / 100 == 0) {
                goalProgress.add((long) 100);
            } else {
                // For example, 400 minutes of sleep two days ago and 480 yesterday give 80 / 4 =
                // 20.
                long progress = (long) ((dashboardTodaySleep - dashboardtwoDaysAgoSleep) / (dashboardtwoDaysAgoSleep / 100));
                if (progress < 100)
                    goalProgress.add(progress);
                else
                    goalProgress.add((long) 100);
            }
            if (dashboardTwoDaysAgoWalking == 0 || dashboardTwoDaysAgoWalking / 100 == 0) {
                goalProgress.add((long) 100);
            } else {
                long progress = (long) ((dashboardYesterdayWalking - dashboardTwoDaysAgoWalking) / (dashboardTwoDaysAgoWalking / 100));
                if (progress < 100)
                    goalProgress.add(progress);
                else
                    goalProgress.add((long) 100);
            }
            if (dashboardTwoDaysAgoTraveling == 0 || dashboardTwoDaysAgoTraveling / 100 == 0) {
                goalProgress.add((long) 100);
            } else {
                long progress = (long) ((dashboardYesterdayTraveling - dashboardTwoDaysAgoTraveling) / (dashboardTwoDaysAgoTraveling / 100));
                if (progress < 100)
                    goalProgress.add(progress);
                else goalProgress.add((long) 100);
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
        }


        // Largest of the four rows' values, handed to the adapter as one shared maximum for all
        // four rows.
        long maxValue;

        // For example, phone 95, sleep 420, walking 30 and traveling 12 give a maximum of 420.
        maxValue = (long) dashboardYesterdayPhone;
        if (dashboardTodaySleep > maxValue)
            maxValue = dashboardTodaySleep;

        if (dashboardYesterdayWalking > maxValue)
            maxValue = (long) dashboardYesterdayWalking;
        if (dashboardYesterdayTraveling > maxValue)
            maxValue = (long) dashboardYesterdayTraveling;
        // Half of the main layout's measured width is used as the bar size. Before the layout has
        // been measured this width is 0, and the fallback below is used.
        double v = insightLayout.getMeasuredWidth();
        int size = (int) (v * .5);
        if (size == 0) {
            if (getActivity() != null) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                // Uses half the display width instead, so a 1080-pixel-wide screen gives 540.
                int width = Math.round(displayMetrics.widthPixels);
                size = (int) (width * .5);
            }
        }

        // Skipped when the fragment is detached, so the list then keeps whatever adapter it had.
        if (getActivity() != null) {

            adapterDashboardStats = new InsightAdapter(context, deviceDataDashboardStats, postionDashboardStats, goalProgress, size, maxValue, "yesterday");
            recyclerView.setAdapter(adapterDashboardStats);

        }

    }

    @Override
    public void onClick(View v) {
        // Only the two cards registered in initUI reach this method. Any other id falls through
        // without doing anything.
        switch (v.getId()) {
            case R.id.cv_dashboard_insight_set_up_goals:
                setting();
                break;
            case R.id.cv_insight_today_set_up_goals_in_app:
                // Opens the purchase screen from the fragment's context.
                Intent intent = new Intent(context, InAppBillingActivity.class);
                context.startActivity(intent);
                break;

        }
    }

    /**
     * Closes the shared handle opened by loadHistoryRecords and then its helper. Both may still be
     * null if that loader never ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDb != null) {
            mDb.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
}

/*
 * Builds the "today" insight screen from shared preferences and the tracker database: a place
 * summary, a four-row dashboard comparing today with yesterday, and progress bars for any goals
 * the user has set. onCreateView drives everything in a fixed order: it binds the views, computes
 * today's and yesterday's date keys, and runs loadYesterdayPhoneMinutes, which also opens the
 * database handle the later queries need. It then runs the sleep and fitness loaders, which fill
 * numeric fields that setUpDashboard and updateGoals read. The database handle and helper are kept
 * in fields until onDestroy closes them, and taps on the two cards either start billing or ask the
 * hosting MainActivity to show goal setup.
 */
package com.vallerio.Insight;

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

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TodayFragment extends Fragment implements View.OnClickListener {
    private LinearLayout mainLayout, setGoalsLayout, goalsLayout, phoneGoalLayout, stepGoalLayout, sleepGoalLayout;
    private TextView placesCountText, phoneLimitText, stepLimitText, sleepLimitText, phoneUnitText, stepUnitText, sleepUnitText;
    private ProgressBar phoneProgress, stepProgress, sleepProgress;
    private CardView inAppCard, setUpGoalsCard;
    private Context context;
    private View rootView;
    private RecyclerView dashboardList;
    private InsightAdapter adapter;
    private SharedPrefs prefs;
    private List<String> chartLabels = new ArrayList<>();
    private List<Integer> iconIds = new ArrayList<>();
    private List<Long> progressPercents = new ArrayList<>();
    /**
     * Minute totals shared between the loaders and setUpDashboard; they stay 0 when no matching
     * row is found or a loader hits an exception, and setUpDashboard then shows 0 for that row.
     */
    private double todayPhoneMinutes = 0, yesterdayPhoneMinutes = 0, todaySleep = 0, yesterdaySleep = 0, todayWalking = 0,
            yesterdayWalking = 0, todayTraveling = 0, yesterdayTraveling = 0;
    /**
     * Whole minutes taken from the sleep table's seconds column; the today and yesterday doubles
     * above are only updated when the stored value is non-null.
     */
    private int todaySleepMinutes, yesterdaySleepMinutes;
    private double fallbackSleep=0;
    /**
     * Only the first two elements are read, joined around the "spent at" string in the place
     * summary.
     */
    private String[] topLocation;
    /**
     * The date keys use MyInstant.dateFormat so they can be matched against the date column of
     * each history table.
     */
    private String placesSummary, todayKey, yesterdayKey;
    private SQLiteDatabase db;
    private SQLiteOpenHelper dbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_today_insight, container, false);
        // The host activity serves as the context for preferences, database access, resources and
        // starting activities.
        context = getActivity();
        prefs = new SharedPrefs();

        initViews();
        // Subscribed users never see the purchase card; everyone else does.
        if (prefs.getBoolean2(context,"PREF_USER_SUBSCRIPTION",false)){
            inAppCard.setVisibility(View.GONE);
        }else {
            inAppCard.setVisibility(View.VISIBLE);
        }
        long timeInMillis = System.currentTimeMillis();
        // countAll is called again with the same timestamp to build the text, which has two lines:
        // the count plus the "places today" string, then topLocation[0], the "spent at" string and
        // topLocation[1].
        if (InsightCounter.countAll(context, timeInMillis) > 0) {
            placesSummary = InsightCounter.countAll(context, timeInMillis) + " " + getResources().getString(R.string.insight_places_today);

            topLocation = TopLocationQuery.getTopLocation(context, timeInMillis);
            String topPlacesText = placesSummary + "\n" + topLocation[0] + " " + getResources().getString(R.string.insight_places_spent_at) + " " + topLocation[1];
            placesCountText.setText(topPlacesText);
        } else {
            placesCountText.setText(getResources().getString(R.string.insight_no_places));
        }
        Calendar calendar = Calendar.getInstance();
        todayKey = MyInstant.dateFormat.format(calendar.getTimeInMillis());
        // Calendar.add rolls over month and year boundaries, so on the first of January the
        // yesterday key is the last day of the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        yesterdayKey = MyInstant.dateFormat.format(calendar.getTimeInMillis());
        // The stored long is turned into a string and parsed back into a double below; the default
        // of 0 gives 0.0 phone minutes for today.
        String screenUnlockTime = String.valueOf(prefs.getLong2(context, "PREF_TOTAL_MINUTES", 0L));


        // This must run before every other query because it assigns db; the sleep and fitness
        // loaders would fail without it and have their exceptions caught, and updateGoals has no
        // such catch.
        loadYesterdayPhoneMinutes();
        todayPhoneMinutes = Double.parseDouble(screenUnlockTime);
        loadSleepHistory();
        loadFitHistory();
        // The dashboard is built only after all loaders have filled the today and yesterday fields
        // it reads.
        setUpDashboard();
        updateGoals();
        return rootView;
    }

    /**
     * Goals are stored as strings, and "0" means unset. With all three unset, only the set-goals
     * prompt is shown. Otherwise each set goal gets its own section, whose bar is filled from the
     * matching history row.
     */
    private void updateGoals() {
        String phoneGoal = prefs.getString2(context, "PREF_PHONE_GOAL", String.valueOf(0));
        String stepGoal = prefs.getString2(context, "PREF_STEPS_GOAL", String.valueOf(0));
        String sleepGoal = prefs.getString2(context, "PREF_SLEEP_GOAL", String.valueOf(0));
        if (phoneGoal.equals("0") && stepGoal.equals("0")&& sleepGoal.equals("0")) {
            setGoalsLayout.setVisibility(View.VISIBLE);
            goalsLayout.setVisibility(View.GONE);
        } else {
            setGoalsLayout.setVisibility(View.GONE);
            goalsLayout.setVisibility(View.VISIBLE);
            if (!phoneGoal.equals("0")) {
                phoneLimitText.setText(phoneGoal);
                phoneUnitText.setText(context.getResources().getString(R.string.mins));
                phoneGoalLayout.setVisibility(View.VISIBLE);
                // Today's phone row supplies minutes. Progress uses integer division, so 45
                // minutes against a goal of 60 gives 75. If several rows share the date, the last
                // non-null one sets the bar.
                Cursor cursor = db.rawQuery("SELECT * FROM HistoryRecord WHERE date = '" + todayKey + "'", null);
                Integer minIndex = cursor.getColumnIndex("minutes");
                if (cursor.moveToFirst()) {
                    do {
                        String min = cursor.getString(minIndex);
                        if (min != null && !phoneGoal.equals("0")) {
                            int progressPer = Integer.parseInt(min) * 100 / Integer.parseInt(phoneGoal);
                            phoneProgress.setProgress(progressPer);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            if (!stepGoal.equals("0")) {
                stepLimitText.setText(stepGoal);
                stepGoalLayout.setVisibility(View.VISIBLE);
                // Rows with 0 steps are skipped, leaving the bar where it was. Otherwise 7500
                // steps against a goal of 10000 gives 75.
                Cursor cursor = db.rawQuery("SELECT * FROM fitHistory WHERE date = '" + todayKey + "'", null);
                Integer stepIndex = cursor.getColumnIndex("steps");
                if (cursor.moveToFirst()) {
                    do {
                        int steps = cursor.getInt(stepIndex);
                        if (steps != 0) {
                            int progressPer = steps * 100 / Integer.parseInt(stepGoal);
                            stepProgress.setProgress(progressPer);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

            }
            if (!sleepGoal.equals("0")) {
                sleepLimitText.setText(sleepGoal);
                sleepGoalLayout.setVisibility(View.VISIBLE);
                // Sleep progress reads yesterday's row rather than today's.
                Cursor cursor = db.rawQuery("SELECT * FROM sleepTimeHistory WHERE date = '" + yesterdayKey + "'", null);
                Integer minIndex = cursor.getColumnIndex("minutes");
                if (cursor.moveToFirst()) {
                    do {
                        // The Cursor is now set to the right position
                        float seconds = cursor.getInt(minIndex);
                        if (seconds != 0) {
                            // The column holds seconds, and dividing by 3600 gives hours, so the
                            // goal is compared as hours. For example, 27000 seconds is 7.5 hours,
                            // which against a goal of 8 gives 93.75 and is truncated to 93.
                            float sleepPer = ((seconds / 3600) * 100) / Integer.parseInt(sleepGoal);
                            sleepProgress.setProgress((int) sleepPer);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

            }
        }

    }

    /**
     * Fills the sleep fields for today and yesterday from the seven most recent sleep rows by _id.
     * Any exception, such as a non-numeric value, is printed and leaves the fields as they were at
     * that point.
     */
    private void loadSleepHistory() {
        try {
            Calendar calendar = Calendar.getInstance();
            // The key is recomputed here instead of reusing the todayKey field.
            String todayKey1 = MyInstant.dateFormat.format(calendar.getTimeInMillis());

            Cursor cursorSleeps = db.rawQuery("SELECT * FROM sleepTimeHistory ORDER BY _id DESC LIMIT 7", null);
            try {
            Integer minIndex = cursorSleeps.getColumnIndex("minutes");
            Integer dateIndex = cursorSleeps.getColumnIndex("date");
            // Reset first so that a day without a row shows 0 minutes.
            todaySleepMinutes = 0;
            if (cursorSleeps.getCount() > 0 && cursorSleeps.moveToFirst()) {
                do {
                    int historySeconds = (cursorSleeps.getString(minIndex) != null) ? Integer.parseInt(cursorSleeps.getString(minIndex)) : 0;
                    // Integer division gives whole minutes, for example 450 becomes 7. A null value
                    // yields 0 minutes but leaves todaySleep and yesterdaySleep unchanged.
                    int min = historySeconds / 60;
                    // Rows are visited newest first, so if several rows share a date, the oldest
                    // of the seven is the last one assigned and wins. Dates are compared without
                    // regard to case.
                    if (todayKey1.equalsIgnoreCase(cursorSleeps.getString(dateIndex))) {
                        todaySleepMinutes = min;
                        if (cursorSleeps.getString(minIndex)!=null) {
                            todaySleep = todaySleepMinutes;
                        }
                    }
                    if (yesterdayKey.equalsIgnoreCase(cursorSleeps.getString(dateIndex))) {
                        yesterdaySleepMinutes = min;
                        if (cursorSleeps.getString(minIndex)!=null) {
                            yesterdaySleep = yesterdaySleepMinutes;
                        }
                    }
                } while (cursorSleeps.moveToNext());
            }
            } finally {
                cursorSleeps.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Also opens the database used by the other loaders.
    private void loadYesterdayPhoneMinutes() {
        try {
            dbHelper = TrackerDatabase.getInstance(context);
            db = dbHelper.getWritableDatabase();

            // SQLite table names ignore case, so this reads the same table that updateGoals
            // queries as HistoryRecord.
            String SELECT_QUERY = "SELECT * from historyrecord WHERE date = '" + yesterdayKey + "'";
            Cursor cursor = db.rawQuery(SELECT_QUERY, null);
            try {
            Integer minIndex = cursor.getColumnIndex("minutes");
            if (cursor.moveToFirst()) {
                do {
                    // The Cursor is now set to the right position
                    yesterdayPhoneMinutes = Long.parseLong(cursor.getString(minIndex));
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the walking and traveling columns of the seven most recent fitness rows and turns them
     * into whole minutes for today and yesterday. A null column leaves its field unchanged.
     */
    private void loadFitHistory() {
        try {
            Calendar calendar = Calendar.getInstance();
            String todayKey1 = MyInstant.dateFormat.format(calendar.getTimeInMillis());

            Cursor cursor = db.rawQuery("SELECT * FROM fitHistory ORDER BY _id DESC LIMIT 7", null);
            try {
            Integer walkingIndex = cursor.getColumnIndex("walking_time");
            Integer travelIndex = cursor.getColumnIndex("traveling_time");
            Integer dateIndex = cursor.getColumnIndex("date");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    if (todayKey1.equalsIgnoreCase(cursor.getString(dateIndex))) {

                        if (cursor.getString(walkingIndex) != null) {
                            // Seconds are turned into minutes with integer division before being
                            // stored as a double, so 1830 becomes 30.
                            todayWalking = Integer.parseInt(cursor.getString(walkingIndex)) / 60;

                        }
                        if (cursor.getString(travelIndex) != null) {
                            todayTraveling = Integer.parseInt(cursor.getString(travelIndex)) / 60;

                        }
                    }
                    if (yesterdayKey.equalsIgnoreCase(cursor.getString(dateIndex))) {

                        if (cursor.getString(walkingIndex) != null) {
                            yesterdayWalking = Integer.parseInt(cursor.getString(walkingIndex)) / 60;
                        }
                        if (cursor.getString(travelIndex) != null) {
                            yesterdayTraveling = Integer.parseInt(cursor.getString(travelIndex)) / 60;

                        }
                    }
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initViews() {
        mainLayout = rootView.findViewById(R.id.ll_insight_main);
        setGoalsLayout = rootView.findViewById(R.id.ll_insight_set_goals);
        goalsLayout = rootView.findViewById(R.id.ll_goals);
        dashboardList = rootView.findViewById(R.id.rv_insight_dashboard_fitness);
        placesCountText = rootView.findViewById(R.id.txt_insight_today_places_count);
        phoneGoalLayout = rootView.findViewById(R.id.ll_phone_goal);
        stepGoalLayout = rootView.findViewById(R.id.ll_step_goal);
        sleepGoalLayout = rootView.findViewById(R.id.ll_sleep_goal);
        phoneProgress = rootView.findViewById(R.id.progressPhone);
        stepProgress = rootView.findViewById(R.id.progressBike);
        sleepProgress = rootView.findViewById(R.id.progressSleep);
        phoneLimitText = rootView.findViewById(R.id.txt_phone_limit);
        phoneUnitText = rootView.findViewById(R.id.txt_phone_unit);
        stepLimitText = rootView.findViewById(R.id.txt_Step_limit);
        stepUnitText = rootView.findViewById(R.id.txt_step_unit);
        sleepLimitText = rootView.findViewById(R.id.txt_sleep_limit);
        sleepUnitText = rootView.findViewById(R.id.txt_sleep_unit);

        TextView inAppCardTitle = rootView.findViewById(R.id.txt_in_app_title);
        TextView inAppCardSubTitle = rootView.findViewById(R.id.txt_in_app_sub_title);

        TextView setGoalCardTitle = rootView.findViewById(R.id.txt_insight_set_up_goals_title);
        TextView setGoalCardSubTitle = rootView.findViewById(R.id.txt_insight_set_up_goals_sub_title);

        // Fixed size and a vertical LinearLayoutManager must be set before setUpDashboard attaches
        // the adapter.
        dashboardList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dashboardList.setLayoutManager(layoutManager);

        inAppCard = rootView.findViewById(R.id.cv_insight_today_set_up_goals_in_app);
        // Both cards send their taps to onClick, which tells them apart by view id.
        inAppCard.setOnClickListener(this);
        setUpGoalsCard = rootView.findViewById(R.id.cv_dashboard_insight_set_up_goals);
        setUpGoalsCard.setOnClickListener(this);

        // Light is used for the place text and subtitles, and regular for goal values, units and
        // titles.
        Typeface tf_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Light.ttf");
        Typeface tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Regular.ttf");
        Typeface.create(Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Light.ttf"), Typeface.NORMAL);
        placesCountText.setTypeface(tf_light);
        phoneLimitText.setTypeface(tf_regular);
        phoneUnitText.setTypeface(tf_regular);
        stepLimitText.setTypeface(tf_regular);
        stepUnitText.setTypeface(tf_regular);
        sleepLimitText.setTypeface(tf_regular);
        sleepUnitText.setTypeface(tf_regular);
        inAppCardTitle.setTypeface(tf_regular);
        inAppCardSubTitle.setTypeface(tf_light);
        setGoalCardTitle.setTypeface(tf_regular);
        setGoalCardSubTitle.setTypeface(tf_light);

    }
    /**
     * getActivity returns null once the fragment is detached, so the request is silently dropped
     * in that case.
     */
    private void openSetUpGoals() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.showSetUpGoals();
        }
    }

    /**
     * Builds three index-aligned lists for the adapter, in the fixed row order phone, sleep,
     * walking, traveling: the label text, the icon, and the percent change against yesterday. The
     * lists are cleared first so that a repeated call does not append a second set of rows.
     */
    private void setUpDashboard() {

        chartLabels.clear();
        iconIds.clear();
        progressPercents.clear();
        // Labels are truncated to whole numbers, so 42.9 minutes shows as 42.
        chartLabels.add(String.valueOf((int) todayPhoneMinutes));
        chartLabels.add(String.valueOf((int)todaySleep));
        chartLabels.add(String.valueOf((int)todayWalking));
        chartLabels.add(String.valueOf((int)todayTraveling));
        iconIds.add(R.drawable.ic_phone);
        iconIds.add(R.drawable.ic_moon);
        iconIds.add(R.drawable.fit_walking);
        iconIds.add(R.drawable.fit_tarveling);
        try {

            // The change is today minus yesterday, divided by one percent of yesterday. For
            // example, today 90 and yesterday 60 gives 30 / 0.6 = 50, and today 30 gives -50.
            // Negative values are kept, values above 100 are capped at 100, and 100 is used when
            // yesterday is 0.
            if (yesterdayPhoneMinutes != 0 && yesterdayPhoneMinutes / 100 != 0) {
                long diffrence = (long) ((todayPhoneMinutes - yesterdayPhoneMinutes) / (yesterdayPhoneMinutes / 100));
                if (diffrence <= 100)
                    progressPercents.add(diffrence);
                else
                    progressPercents.add(100L);
            } else
                progressPercents.add(100L);

            if (yesterdaySleep != 0 && yesterdaySleep / 100 != 0) {
                long diffrence = (long) ((todaySleep - yesterdaySleep) / (yesterdaySleep / 100));
                if (diffrence <= 100)
                    progressPercents.add(diffrence);
                else
                    progressPercents.add(100L);
            } else
                progressPercents.add(100L);

            if (yesterdayWalking != 0 && yesterdayWalking / 100 != 0) {
                long diffrence = (long) ((todayWalking - yesterdayWalking) / (yesterdayWalking / 100));
                if (diffrence <= 100)
                    progressPercents.add(diffrence);
                else
                    progressPercents.add(100L);
            } else
                progressPercents.add(100L);


            if (yesterdayTraveling != 0 && yesterdayTraveling / 100 != 0) {
                long diffrence = (long) ((todayTraveling - yesterdayTraveling) / (yesterdayTraveling / 100));
                if (diffrence <= 100)
                    progressPercents.add(diffrence);
                else
                    progressPercents.add(100L);
            } else
                progressPercents.add(100L);

        } catch (ArithmeticException e) {
            e.printStackTrace();
        }

        // This is handed to the adapter as the scale for the rows. It starts from yesterday's
        // phone minutes and is raised to today's sleep or yesterday's walking or traveling value
        // when one is larger.
        long maxValue = (long) yesterdayPhoneMinutes;
        if (todaySleep > maxValue)
            maxValue = (long) todaySleep;

        if (yesterdayWalking > maxValue)
            maxValue = (long) yesterdayWalking;

        if (yesterdayTraveling > maxValue)
            maxValue = (long) yesterdayTraveling;
        // The fragment is not laid out yet during onCreateView, so the measured width is normally
        // 0 and the fallback below uses half of the display width in pixels.
        int measuredWidth = (int) (mainLayout.getMeasuredWidth() * 0.5);
        // The adapter is only created and attached while the fragment has an activity, so a
        // detached fragment gets no dashboard rows.
        if (getActivity() != null) {
            if (measuredWidth == 0) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                int width = Math.round(metrics.widthPixels);
                measuredWidth = (int) (width * 0.5);
            }
            // The "today" tag, the half width and maxValue are passed along with the three lists,
            // which must have the same length and order.
            adapter = new InsightAdapter(context, chartLabels, iconIds, progressPercents, measuredWidth, maxValue,"today");
            dashboardList.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two card ids registered in initViews are handled; any other view is ignored.
        switch (v.getId()) {
            case R.id.cv_insight_today_set_up_goals_in_app:
                // The billing screen is started from the host activity's context.
                Intent inAppIntent = new Intent(context, InAppBillingActivity.class);
                context.startActivity(inAppIntent);
                break;
            case R.id.cv_dashboard_insight_set_up_goals:
                openSetUpGoals();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Both the handle and the helper are closed here, and the null checks cover a view that
        // was never created.
        super.onDestroy();
        if(db != null){
            db.close();
        }
        if(dbHelper != null){
            dbHelper.close();
        }
    }
}

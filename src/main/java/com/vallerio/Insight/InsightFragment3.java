/*
 * Builds a weekly insight screen: a summary of how many distinct places were visited and where the
 * most time was spent, plus a four-row chart comparing this week's phone activity, sleep, walking
 * and traveling totals with the week before. Each resume starts a background task that picks the
 * week start, runs seven-day date queries against tables of the local SQLite database, and stores
 * the totals in shared fields. On the main thread it then writes the place summary and calls
 * refreshChart. refreshChart turns those fields into chart rows, change percentages and a scale,
 * and installs a new adapter. Stopping the fragment clears the chosen week, so the next load falls
 * back to the current week.
 */
package com.vallerio.Insight;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.report.ReportHistoryActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("ALL")
public class InsightFragment3 extends Fragment implements View.OnClickListener {
    private TextView todayPlacesCount;
    private Context context;
    private View rootView;
    private RecyclerView dashboardRecycler;
    /**
     * Largest of the four current totals, handed to the adapter as the chart scale; it holds 1
     * only until the first refreshChart runs.
     */
    private long maxValue = 1;

    /**
     * Pixel width for the chart bars, set in refreshChart; the first adapter built in onCreateView
     * receives 0 because nothing has measured it yet.
     */
    private int chartWidth;

    private SharedPrefs preferences;
    private CardView setUpGoalsCard, setUpGoalsInAppCard;

    /**
     * Every query matches the date column against strings in this English pattern, so rows only
     * count if their stored date text has exactly this form.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy",
            Locale.ENGLISH);

    private InsightAdapter adapter;

    /**
     * Opened in onCreateView and closed in onDestroy; queryFitnessMinutes and querySleepSeconds
     * reopen both if the database is missing or closed.
     */
    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Set by loadWeekRange; each query covers this day and the six after it, and previousWeekStart
     * is seven days earlier.
     */
    private Date weekStart;
    private Date previousWeekStart;

    /**
     * After doInBackground this holds the summed seconds of the longest-stay place; onPostExecute
     * divides it by 60 before formatting.
     */
    private int topPlaceMinutes;
    private String topPlaceName;
    /**
     * These totals are written on the background thread and only read by refreshChart on the main
     * thread after the task finishes.
     */
    private double activityMinutes = 0;
    private double previousActivityMinutes = 0;
    private double sleepMinutes = 0;
    private double previousSleepMinutes = 0;
    private double walkingMinutes = 0;
    private double previousWalkingMinutes = 0;
    private double travelingMinutes = 0;
    private double previousTravelingMinutes = 0;
    private int placeCount = 0;
    private int sleepDays;
    /**
     * The three chart lists are parallel by index: 0 activity, 1 sleep, 2 walking, 3 traveling.
     * Every adapter receives these same list instances.
     */
    private List<String> chartLabels = new ArrayList<String>();
    private List<Integer> chartIconIds = new ArrayList<Integer>();
    private List<Long> chartPercents = new ArrayList<Long>();
    /**
     * Maps a place name to its summed seconds, stored as a decimal string and parsed back whenever
     * it is added to or compared.
     */
    private HashMap<String, String> placeSeconds = new HashMap<>();
    private LoadInsightsTask loadTask;
    private LinearLayout mainLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_today_insight, container,
                false);

        context = getActivity();
        preferences = new SharedPrefs();
        // Every helper in this class opens the same database name and version, so all queries read
        // one shared store.
        dbHelper = new TrackerDatabase(getActivity(), "MyDB", null, 1);
        database = dbHelper.getWritableDatabase();
        setHasOptionsMenu(true);
        bindViews();
        // SET THE ADAPTER
        adapter = new InsightAdapter(context, chartLabels, chartIconIds,
                chartPercents, chartWidth, maxValue, "week");
        dashboardRecycler.setAdapter(adapter);

        // Subscribers never see the in-app purchase card; everyone else sees it and can tap
        // through to the billing screen.
        if (preferences.getBoolean2(context, "PREF_USER_SUBSCRIPTION", false)) {
            setUpGoalsInAppCard.setVisibility(View.GONE);
        } else {
            setUpGoalsInAppCard.setVisibility(View.VISIBLE);
        }

        // Draws the chart from whatever the total fields hold at this point, zeros on first
        // creation, until the load task started in onResume replaces them.
        refreshChart();

        return rootView;

    }

    /**
     * In this method the views are bound and styled
     */
    private void bindViews() {

        mainLayout = (LinearLayout) rootView.findViewById(R.id.ll_insight_main);
        dashboardRecycler = (RecyclerView) rootView
                .findViewById(R.id.rv_insight_dashboard_fitness);
        todayPlacesCount = (TextView) rootView.findViewById(R.id.txt_insight_today_places_count);
        dashboardRecycler.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        dashboardRecycler.setLayoutManager(llm);
        setUpGoalsInAppCard = (CardView) rootView.findViewById(R.id.cv_insight_today_set_up_goals_in_app);
        setUpGoalsInAppCard.setOnClickListener(this);

        setUpGoalsCard = (CardView) rootView.findViewById(R.id.cv_dashboard_insight_set_up_goals);
        setUpGoalsCard.setVisibility(android.view.View.GONE);

        TextView appSubSubTitle = (TextView) rootView.findViewById(R.id.txt_in_app_title);
        TextView appSubTitle = (TextView) rootView.findViewById(R.id.txt_in_app_sub_title);


        Typeface application_font = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Light.ttf");
        Typeface application_font1 = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Regular.ttf");
        todayPlacesCount.setTypeface(application_font);
        appSubSubTitle.setTypeface(application_font1);
        appSubTitle.setTypeface(application_font);
    }

    /**
     * Reloads the insights whenever the fragment resumes
     */

    @Override
    public void onResume() {
        super.onResume();
        // A new task is created on each resume because an AsyncTask instance can be executed only
        // once.
        loadTask = new LoadInsightsTask();
        loadTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_insight_history) {
            Intent intent = new Intent(getActivity(), ReportHistoryActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_item_insight_history);
        menuItem.setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the stored week to 0 makes loadWeekRange fall back to the current week on the
        // next load.
        MyInstant.selectedWeekPosition = -1;
        preferences.putLong(context,"PREF_INSIGHTS_SELECTED_WEEK", 0);
        // Cancelling with interruption stops a load still running when the screen leaves view; a
        // cancelled task skips onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The database is closed before its helper; loadTask is cancelled afterwards so a late
        // task cannot keep querying it.
        if (database != null) {
            database.close();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cv_insight_today_set_up_goals_in_app) {
            Intent intent = new Intent(context, InAppBillingActivity.class);
            context.startActivity(intent);
        }
    }

    private class LoadInsightsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Must run first: every query below reads weekStart or previousWeekStart, which this
            // sets.
            loadWeekRange();
            activityMinutes = queryActivityMinutes(weekStart);
            previousActivityMinutes = queryActivityMinutes(previousWeekStart);
            // querySleepSeconds returns seconds. Dividing by 60.0 keeps fractional minutes, so 450
            // seconds become 7.5, although the chart label later truncates this to 7.
            sleepMinutes = querySleepSeconds(weekStart);
            sleepMinutes = sleepMinutes / 60.0;
            previousSleepMinutes = querySleepSeconds(previousWeekStart);
            previousSleepMinutes = previousSleepMinutes / 60.0;
            // Index 0 of the returned list is walking and index 1 is traveling, both already in
            // whole minutes.
            ArrayList<Integer> fitminutes = queryFitnessMinutes(weekStart);
            walkingMinutes = fitminutes.get(0);
            travelingMinutes = fitminutes.get(1);

            fitminutes = queryFitnessMinutes(previousWeekStart);
            previousWalkingMinutes = fitminutes.get(0);
            previousTravelingMinutes = fitminutes.get(1);

            // Fills placeSeconds for the current week only; the previous week's places are never
            // queried.
            queryPlaceSeconds(weekStart);
            // This counts distinct place names and replaces the row count that queryPlaceSeconds
            // stored, because rows for the same name in both tables are merged into one entry.
            placeCount = placeSeconds.size();

            // the maximum is searched anew on every load
            topPlaceMinutes = 0;
            if (placeSeconds.size() > 0) {

                // The comparison is strict, so among equal totals the first entry met in HashMap
                // iteration order stays the top place.
                for (Map.Entry<String, String> map : placeSeconds.entrySet()) {
                    if (Integer.parseInt(map.getValue()) > topPlaceMinutes) {
                        topPlaceMinutes = Integer.parseInt(map.getValue());
                        topPlaceName = map.getKey();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (placeCount > 0) {
                // Seconds become whole minutes here. For example, 5400 seconds give 90 minutes:
                // days 0, hours 1, minutes 90 − 60 = 30, so the hour-and-minute branch builds "1"
                // + hour + " 30" + min.
                topPlaceMinutes = topPlaceMinutes / 60;
                int days = (int) TimeUnit.MINUTES.toDays(topPlaceMinutes);
                long hours = TimeUnit.MINUTES.toHours(topPlaceMinutes) - (days * 24);
                long minutes = topPlaceMinutes - (TimeUnit.MINUTES.toHours(topPlaceMinutes) * 60);
                String time;
                // The longer format is chosen only when there is at least one whole day; under an
                // hour only minutes are shown, using the separate minute string.
                if (days > 0) {
                    time = days + context.getResources().getString(R.string.day) + " " +
                            hours + context.getResources().getString(R.string.hour) + " " + minutes + context.getResources().getString(R.string.min);
                } else {
                    if (hours > 0) {
                        time = hours + context.getResources().getString(R.string.hour) + " " +
                                minutes + context.getResources().getString(R.string.min);
                    } else {
                        time = minutes + context.getResources().getString(R.string.minute);
                    }
                }

                if (todayPlacesCount != null) {
                    String message;
                    // Exactly one place takes the singular "place this week" text; any larger
                    // count uses the plural text.
                    if (placeCount == 1) {
                        message = placeCount + " " + getResources().getString(R.string.insight_place_this_week) + '\n' + time + " " + getResources().getString(R.string.insight_places_spent_at) + " " + topPlaceName;

                    } else {

                        message = placeCount + " " + getResources().getString(R.string.insight_places_this_week) + '\n' + time + " " + getResources().getString(R.string.insight_places_spent_at) + " " + topPlaceName;

                    }
                    todayPlacesCount.setText(message);
                }
            } else {
                // With no places found for the week, only the no-places message is shown and no
                // top place is named.
                todayPlacesCount.setText(getResources().getString(R.string.insight_no_places));
            }

            // Redraws the chart with the totals just loaded; the place summary above does not
            // depend on it.
            refreshChart();
        }
    }

    /**
     * In this method chart is loaded based on the week time period
     */
    private void refreshChart() {
        // The lists are cleared and refilled in place, so every adapter holding them sees the new
        // contents.
        chartLabels.clear();
        chartIconIds.clear();
        chartPercents.clear();

        // Labels truncate toward zero; 7.9 sleep minutes show as 7.
        chartLabels.add(String.valueOf((int) activityMinutes));
        chartLabels.add(String.valueOf((int) sleepMinutes));
        chartLabels.add(String.valueOf((int) walkingMinutes));
        chartLabels.add(String.valueOf((int) travelingMinutes));

        chartIconIds.add(R.drawable.ic_phone);
        chartIconIds.add(R.drawable.ic_moon);
        chartIconIds.add(R.drawable.fit_walking);
        chartIconIds.add(R.drawable.fit_tarveling);

        try {
            // Each row's percent is the change against last week: (current − previous) / (previous
            // / 100), capped at 100 only from above. Previous 200 and current 250 give 50 / 2 =
            // 25; current 500 gives 150, capped to 100; current 100 gives −50. A previous total of
            // 0 leaves the row at 100.
            long percent = 100;

            if (this.previousActivityMinutes != 0 && this.previousActivityMinutes / 100 != 0) {
                percent = (long) ((this.activityMinutes - this.previousActivityMinutes) / (this.previousActivityMinutes / 100));
                if (percent > 100)
                    percent = 100;
            }
            chartPercents.add(percent);

            percent = 100;
            if (this.previousSleepMinutes != 0 && this.previousSleepMinutes / 100 != 0) {
                percent = (long) ((this.sleepMinutes - this.previousSleepMinutes) / (this.previousSleepMinutes / 100));
                if (percent > 100)
                    percent = 100;
            }
            chartPercents.add(percent);

            percent = 100;
            if (this.previousWalkingMinutes != 0 && this.previousWalkingMinutes / 100 != 0) {
                percent = (long) ((this.walkingMinutes - this.previousWalkingMinutes) / (this.previousWalkingMinutes / 100));
                if (percent > 100)
                    percent = 100;
            }
            chartPercents.add(percent);


            percent = 100;
            if (this.previousTravelingMinutes != 0 && this.previousTravelingMinutes / 100 != 0) {
                percent = (long) ((this.travelingMinutes - this.previousTravelingMinutes) / (this.previousTravelingMinutes / 100));
                if (percent > 100)
                    percent = 100;
            }
            chartPercents.add(percent);

        } catch (ArithmeticException e) {
            e.printStackTrace();
        }

        // maxValue is the largest of the four current values, truncated to whole units. Sleep is
        // in minutes, as are the others.
        maxValue = (long) this.activityMinutes;
        maxValue = this.sleepMinutes > maxValue ? (long) this.sleepMinutes
                : maxValue;
        maxValue = this.walkingMinutes > maxValue ? (long) this.walkingMinutes
                : maxValue;
        maxValue = this.travelingMinutes > maxValue ? (long) this.travelingMinutes
                : maxValue;

        if (mainLayout != null) {

            // Half the main layout's measured width; before layout has run this measures 0, so
            // half the screen width from the display metrics is used instead.
            chartWidth = (int) (mainLayout.getMeasuredWidth() * 0.5);
            if (this.getActivity() != null && chartWidth == 0) {

                Display display = this.getActivity().getWindowManager()
                        .getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                int screenWidth = Math.round(outMetrics.widthPixels);
                chartWidth = (int) (screenWidth * 0.5);
            }
        }

        // A new adapter is installed, not just notified, so the fresh chartWidth and maxValue
        // reach it.
        if (adapter != null) {
            adapter = new InsightAdapter(context, chartLabels, chartIconIds,
                    chartPercents, chartWidth, maxValue, "week");
            dashboardRecycler.setAdapter(adapter);
        }
    }

    /**
     * this method called to calculate place seconds
     */
    private int queryPlaceSeconds(Date date) {
        int count;
        placeCount = 0;
        // Clearing first means this week's totals never mix with those of a previous load.
        placeSeconds.clear();
        String dateListQuery = "";
        Calendar cal = Calendar.getInstance();

        // Builds seven OR-ed "date like" terms, one for each day from the start date through six
        // days later, using the English date pattern.
        for (int i = 0; i <= 6; i++) {
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_YEAR, i);
            String sDate = dateFormat.format(cal.getTimeInMillis());

            if (i == 0) {
                dateListQuery += "date like '" + sDate + "'";
            } else {
                dateListQuery += " or date like '" + sDate + "'";
            }
        }

        // Geofence rows are read first, keyed by loc_name; the active-location rows below are
        // merged into the same map.
        String selectQuery = "SELECT * FROM GeofenceInfo WHERE " + dateListQuery;
        Cursor cursor = null;
        try {

            cursor = database.rawQuery(selectQuery, null);
            Integer locationIndex = cursor.getColumnIndex("loc_name");
            Integer minutesIndex = cursor.getColumnIndex("minutes");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // A value that is not a whole number makes Integer.parseInt throw. The catch
                    // below then skips the rest of both queries, leaving placeSeconds with the
                    // rows read so far.
                    addPlaceSeconds(cursor.getString(locationIndex),
                            cursor.getString(minutesIndex));
                } while (cursor.moveToNext());
            }

            // placeCount briefly holds raw row counts; doInBackground overwrites it with the
            // number of distinct names afterwards.
            count = cursor.getCount();
            placeCount = count;
            cursor.close();

            selectQuery = "SELECT * FROM ActiveLocationInfo WHERE " + dateListQuery;
            cursor = database.rawQuery(selectQuery, null);
            locationIndex = cursor.getColumnIndex("address");
            minutesIndex = cursor.getColumnIndex("minutes");

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String address = cursor.getString(locationIndex);
                    String seconds = cursor.getString(minutesIndex);

                    // Rows with a null or empty address are grouped under the localized "unknown"
                    // name, so all of them add up to one entry.
                    if (cursor.getString(locationIndex) == null || cursor.getString(locationIndex).equals("")) {

                        address = context.getResources().getString(R.string.unknown);
                    }
                    addPlaceSeconds(address, seconds);
                } while (cursor.moveToNext());
            }

            // The returned count is the combined row count of both tables, not the number of
            // distinct places.
            count += cursor.getCount();
            placeCount = count;
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return placeCount;
    }

    /**
     * this method called to add place seconds
     */
    private void addPlaceSeconds(String location, String seconds) {
        // Seconds are kept as strings and summed when a name repeats. For example, "30" then "45"
        // for the same location gives "75".
        if (placeSeconds.size() == 0) {
            placeSeconds.put(location, seconds);
        } else if (placeSeconds.containsKey(location)) {
            // When a key repeats, the loop finds its entry, parses both strings, and writes the
            // sum back as text.
            for (Map.Entry<String, String> map : placeSeconds.entrySet()) {
                if (map.getKey().equals(location)) {
                    int total = Integer.parseInt(map.getValue());
                    total += Integer.parseInt(seconds);
                    map.setValue(total + "");
                }
            }
        } else
            placeSeconds.put(location, seconds);
    }

    /**
     * query fitness minutes from local data base
     */
    private ArrayList<Integer> queryFitnessMinutes(Date date) {

        int date_walking_time = 0, date_traveling_time = 0;
        String dateListQuery = "";
        Calendar cal = Calendar.getInstance();

        for (int i = 0; i <= 6; i++) {
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_YEAR, i);
            String sDate = dateFormat.format(cal.getTimeInMillis());

            if (i == 0) {
                dateListQuery += "date like '" + sDate + "'";
            } else {
                dateListQuery += " or date like '" + sDate + "'";
            }
        }

        String selectFitness = "SELECT * from fitHistory WHERE " + dateListQuery + ";";
        SleepTracker.debugLog("fitness", dateListQuery);
        Cursor cursorFitness = null;
        try {
            // Reopens the database when onDestroy or anything else has closed it, replacing the
            // helper as well.
            if (database == null || !database.isOpen()) {
                dbHelper = new TrackerDatabase(getActivity(),
                        "MyDB", null, 1);
                database = dbHelper.getWritableDatabase();
            }

            cursorFitness = database.rawQuery(selectFitness, null);

            Integer walking_time = cursorFitness.getColumnIndex("walking_time");
            Integer traveling_time = cursorFitness
                    .getColumnIndex("traveling_time");

            if (cursorFitness.getCount() > 0
                    && cursorFitness.moveToFirst()) {
                do {
                    // Each row is divided by 60 with integer division before adding, so rows of 90
                    // and 150 contribute 1 and 2, giving 3 rather than 4.
                    date_walking_time += Integer.parseInt(cursorFitness
                            .getString(walking_time)) / 60;
                    date_traveling_time += Integer.parseInt(cursorFitness
                            .getString(traveling_time)) / 60;
                } while (cursorFitness.moveToNext());
            }

            cursorFitness.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorFitness != null) cursorFitness.close();
        }

        // Always returns two elements, zeros when no rows match or a query fails, so the fixed
        // indexes in doInBackground stay valid.
        ArrayList<Integer> creationList = new ArrayList<Integer>();

        creationList.add(date_walking_time);
        creationList.add(date_traveling_time);

        return creationList;
    }

    /**
     * query activity minutes
     */
    private int queryActivityMinutes(Date date) {
        int date_minutes = 0;
        String dateListQuery = "";
        Calendar cal = Calendar.getInstance();

        for (int i = 0; i <= 6; i++) {
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_YEAR, i);
            String sDate = dateFormat.format(cal.getTimeInMillis());

            if (i == 0) {
                dateListQuery += "date like '" + sDate + "'";
            } else {
                dateListQuery += " or date like '" + sDate + "'";
            }
        }

        String selectApp = "SELECT * from historyrecord WHERE " + dateListQuery + ";";

        Cursor cursorApp = null;
        try {
            cursorApp = database.rawQuery(selectApp, null);
            Integer time = cursorApp.getColumnIndex("minutes");
            if (cursorApp.getCount() > 0 && cursorApp.moveToFirst()) {
                do {
                    // The minutes column is added as it is, with no unit conversion; a value that
                    // does not parse ends the loop with the sum reached so far.
                    date_minutes += Integer.parseInt(cursorApp.getString(time));
                } while (cursorApp.moveToNext());
            }
            cursorApp.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorApp != null) cursorApp.close();
        }
        return date_minutes;
    }

    /**
     * query sleep seconds from local data base
     */
    private int querySleepSeconds(Date date) {
        int seconds = 0;
        // Reset on every call, so after doInBackground it counts nights in the previous week, the
        // last range queried.
        sleepDays = 0;

        String dateListQuery = "";
        Calendar cal = Calendar.getInstance();

        for (int i = 0; i <= 6; i++) {
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_YEAR, i);
            String sDate = dateFormat.format(cal.getTimeInMillis());

            if (i == 0) {
                dateListQuery += "date like '" + sDate + "'";
            } else {
                dateListQuery += " or date like '" + sDate + "'";
            }
        }

        String selectGeofenceInfo = "SELECT * from sleepTimeHistory WHERE " + dateListQuery + ";";

        Cursor cursor = null;
        try {
            if (database == null || !database.isOpen()) {
                dbHelper = new TrackerDatabase(getActivity(),
                        "MyDB", null, 1);
                database = dbHelper.getWritableDatabase();
            }

            cursor = database.rawQuery(selectGeofenceInfo, null);
            Integer time = cursor.getColumnIndex("minutes");
            Integer nightSeconds = 0;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // A null value counts as 0, and only positive values add to the total and to
                    // sleepDays, so empty nights are skipped.
                    if (cursor.getString(time) != null) {
                        nightSeconds = Integer.parseInt(cursor.getString(time));
                    } else nightSeconds = 0;
                    if (nightSeconds > 0) {
                        sleepDays += 1;
                        seconds += nightSeconds;
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return seconds;
    }

    /**
     * set week range by taking selected date from shared preference and
     * previous week based on selected week
     */
    private void loadWeekRange() {
        Calendar cal = Calendar.getInstance();
        // A positive stored time, written elsewhere when a week is picked, fixes the week start; 0
        // means no week has been chosen.
        Long weekTime = preferences.getLong2(context, "PREF_INSIGHTS_SELECTED_WEEK", 0L);
        if (weekTime > 0) {
            cal.setTimeInMillis(weekTime);
        } else {
            String date = MyInstant.dateFormat.format(cal.getTimeInMillis());
            int firstDay = cal.getFirstDayOfWeek();
            // This moves to the locale's first day of the current week and, unless that is already
            // Monday, one day on. With a Sunday-first locale it lands on Monday.
            cal.set(Calendar.DAY_OF_WEEK, firstDay);
            if (firstDay != Calendar.MONDAY)
                cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        weekStart = cal.getTime();
        cal = Calendar.getInstance();
        cal.setTime(weekStart);
        // The comparison week is always exactly seven days before weekStart, whichever branch set
        // it.
        cal.add(Calendar.DAY_OF_YEAR, -7);
        previousWeekStart = cal.getTime();
    }
}

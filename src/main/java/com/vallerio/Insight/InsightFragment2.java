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
import android.util.Log;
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
import java.util.concurrent.TimeUnit;

/**
 * Monthly insight screen. It compares history, sleep, walking and traveling totals for the
 * selected month against the previous month, and summarises the places visited and where the most
 * time was spent.
 */
public class InsightFragment2 extends Fragment implements View.OnClickListener {

    private TextView todayPlacesCount;
    /**
     * Fixed to English so the month abbreviations in the query text stay the same whatever the
     * device language is.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
    private List<String> chartLabels = new ArrayList<>();
    private List<Integer> chartIcons = new ArrayList<>();
    private List<Long> chartPercents = new ArrayList<>();
    private HashMap<String, String> placeSeconds = new HashMap<>();
    private SQLiteDatabase database;
    /**
     * Totals for the selected month and the month before it, in minutes.
     */
    private double totalMinutes = 0;
    private double previousTotalMinutes = 0;
    private double sleepMinutes = 0;
    private double previousSleepMinutes = 0;
    private double walkingMinutes = 0;
    private double travelingMinutes = 0;
    private double previousWalkingMinutes = 0;
    private double previousTravelingMinutes = 0;
    private SQLiteOpenHelper dbHelper;
    private Context context;
    private String topPlaceName;
    /**
     * Day counts come from getActualMaximum, so they are always between 28 and 31.
     */
    private int maxDaysThisMonth;
    private int maxDaysLastMonth;
    private RecyclerView dashboardRecycler;
    private InsightAdapter insightAdapter;
    private int topPlaceMinutes;
    private int placeCount;
    private LinearLayout mainLayout;
    private View rootView;
    private TextView inAppTitle, inAppSubTitle, setUpGoalsTitle, setUpGoalsSubTitle;
    private CardView goalsCard, goalsInAppCard;
    private int sleepSessionCount;
    private SharedPrefs prefs;
    private Date monthStart, previousMonthStart;

    public InsightFragment2() {

    }

    /**
     * This method is used to get the total walking and traveling time by the user from the walking and traveling database table.
     *
     * @param fromDate
     * @param totalDays
     */
    private ArrayList<Integer> queryFitnessMinutes(Date fromDate, int totalDays) {
        // Returns a two-element list with walking at index 0 and traveling at index 1. Callers
        // read it by position, and both values are 0 when nothing matches or the query fails.
        int walking = 0, traveling = 0;

        ArrayList<Integer> arrayList = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        String dateString = "";

        for (int recordNumber = 0; recordNumber < totalDays; recordNumber++) {
            // Resets to fromDate on every pass, so each add offsets from the start day rather than
            // piling up. Passes 0, 1 and 2 give the first three days, and the month rolls over on
            // its own if totalDays runs past month end.
            calendar.setTime(fromDate);
            calendar.add(Calendar.DAY_OF_YEAR, recordNumber);
            String dateCopy = dateFormat.format(calendar.getTimeInMillis());
            // Builds an OR chain with one "date like '<day>'" term per day, where each day is
            // formatted with dateFormat. LIKE without wildcards must match the whole stored text,
            // so only rows whose date column uses the same "MMM d, yyyy" English form are picked
            // up.
            dateString = (recordNumber == 0) ? dateString + "date like '" + dateCopy + "'" : dateString + " or date like '" + dateCopy + "'";// for selecting multiple dates of same month
        }

        Cursor c = null;
        try {

            c = database.rawQuery("SELECT * from fitHistory WHERE " + dateString + ";", null);

            Integer walkingTime = c.getColumnIndex("walking_time");
            Integer travelingTime = c.getColumnIndex("traveling_time");

            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    while (true) {
                        // Integer division per row drops each row's remainder. Rows of 150 and 150
                        // add 2 + 2 = 4, not 300 / 60 = 5. A null or non-numeric value throws,
                        // which ends the loop and keeps only the sums from earlier rows.
                        walking += (Integer.parseInt(c.getString(walkingTime)) / 60);
                        traveling += (Integer.parseInt(c.getString(travelingTime)) / 60);
                        if (!c.moveToNext())
                            break;
                    }
                }
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        arrayList.add(walking);
        arrayList.add(traveling);

        return arrayList;
    }

    /**
     * This method is used to get the starting date of month here
     * we are also getting the days count of current month and previous month.
     * The month is read from sharedPrefs and the results are kept in fields for use through out the class
     */
    private void initMonthRange() {

        Calendar calendar = Calendar.getInstance();
        // A stored value of 0 means no month is selected, and the calendar stays on the current
        // date.
        Long l = prefs.getLong2(context, "PREF_INSIGHTS_SELECTED_MONTH", 0L);
        if (l > 0)
            calendar.setTimeInMillis(l);
        MyInstant.dateFormat.format(calendar.getTimeInMillis());

        maxDaysThisMonth = calendar.getActualMaximum(Calendar.DATE);
        // The day is set to 1 before the month is stepped back, so previousMonthStart is the first
        // of the prior month. The time of day is kept, but only the date part is ever formatted.
        calendar.set(Calendar.DATE, 1);
        monthStart = calendar.getTime();
        // previous month range
        calendar.add(Calendar.MONTH, -1);
        maxDaysLastMonth = calendar.getActualMaximum(Calendar.DATE);
        calendar.set(Calendar.DATE, 1);
        previousMonthStart = calendar.getTime();

    }

    /**
     * This method is helpful for putting key value pairs in locations map
     * if locations map does not have any key values then we are directly putting
     * new locations in it if locations map has location values and we have
     * location update for any existing location then we are updating seconds
     * spend at that particular location.
     *
     * @param locationName
     * @param seconds
     */
    private void addPlaceSeconds(String locationName, String seconds) {
        // Seconds are kept as decimal strings and summed on repeat names. For example, "30" then
        // "45" for the same name leaves "75". A first value is stored unparsed, so a non-numeric
        // one only fails when the same name appears again. Names are matched exactly and
        // case-sensitively.
        if (placeSeconds.size() != 0 && placeSeconds.containsKey(locationName)) {
            for (HashMap.Entry<String, String> entry : placeSeconds.entrySet()) {
                if (entry.getKey().equals(locationName)) {
                    entry.setValue(String.valueOf(Integer.parseInt(entry.getValue()) + Integer.parseInt(seconds)));
                }
            }
        } else {
            placeSeconds.put(locationName, seconds);
        }
    }

    /**
     * method is used to get total minutes stored in the usage history.
     *
     * @param fromDate
     * @param totalDays
     * @return
     */
    private int queryHistoryMinutes(Date fromDate, int totalDays) {
        int minutesCount = 0;
        Calendar calendar = Calendar.getInstance();
        String dateString = "";
        for (int recordNumber = 0; recordNumber < totalDays; recordNumber++) {
            calendar.setTime(fromDate);
            calendar.add(Calendar.DAY_OF_YEAR, recordNumber);
            String dateCopy = dateFormat.format(calendar.getTimeInMillis());
            dateString = (recordNumber == 0) ? dateString + "date like '" + dateCopy + "'" : dateString + " or date like '" + dateCopy + "'";// for selectiong multiple dates of same month
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * from historyrecord WHERE " + dateString + ";", null);
            Integer minutes_column = cursor.getColumnIndex("minutes");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (true) {
                        minutesCount += Integer.parseInt(cursor.getString(minutes_column));
                        if (!cursor.moveToNext()) break;
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return minutesCount;
    }

    /**
     * This method is used to get layout views from the XML layout
     */
    private void initViews() {
        mainLayout = (LinearLayout) rootView.findViewById(R.id.ll_insight_main);
        dashboardRecycler = (RecyclerView) rootView.findViewById(R.id.rv_insight_dashboard_fitness);

        todayPlacesCount = (TextView) rootView.findViewById(R.id.txt_insight_today_places_count);
        inAppTitle = (TextView) this.rootView.findViewById(R.id.txt_in_app_title);
        inAppSubTitle = (TextView) rootView.findViewById(R.id.txt_in_app_sub_title);
        setUpGoalsTitle = (TextView) rootView.findViewById(R.id.txt_insight_set_up_goals_title);
        setUpGoalsSubTitle = (TextView) rootView.findViewById(R.id.txt_insight_set_up_goals_sub_title);

        dashboardRecycler.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        dashboardRecycler.setLayoutManager(linearLayoutManager);

        goalsInAppCard = (CardView) this.rootView.findViewById(R.id.cv_insight_today_set_up_goals_in_app);
        goalsInAppCard.setOnClickListener(this);
        goalsCard = (CardView) rootView.findViewById(R.id.cv_dashboard_insight_set_up_goals);
        // The goals card is always hidden on this screen.
        goalsCard.setVisibility(View.GONE);
        Typeface lightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Light.ttf");
        Typeface regularTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Regular.ttf");
        inAppTitle.setTypeface(regularTypeFace);
        inAppSubTitle.setTypeface(lightTypeFace);
        setUpGoalsTitle.setTypeface(regularTypeFace);
        setUpGoalsSubTitle.setTypeface(lightTypeFace);
        todayPlacesCount.setTypeface(lightTypeFace);
    }

    /**
     * This method is used to get all unique places users has visited
     * with seconds spend at that particular place
     *
     * @param fromDate
     * @param totalDays
     * @return
     */
    private int loadPlaces(Date fromDate, int totalDays) {
        placeSeconds.clear();
        Calendar calendar = Calendar.getInstance();
        String whereClause = "";
        int locationSwipeCount = 0;
        for (int recordNumber = 0; recordNumber < totalDays; recordNumber++) {
            calendar.setTime(fromDate);
            calendar.add(Calendar.DAY_OF_YEAR, recordNumber);
            String dateCopy = dateFormat.format(calendar.getTimeInMillis());
            // for selecting multiple dates of same month
            whereClause = (recordNumber == 0) ? whereClause + "date like '" + dateCopy + "'" : whereClause + " or date like '" + dateCopy + "'";
        }
        // If the GeofenceInfo query or any row parse throws, the ActiveLocationInfo query is
        // skipped and the places gathered so far remain.
        Cursor cursor = null;
        Cursor cursor1 = null;
        try {
            cursor = database.rawQuery("SELECT * FROM GeofenceInfo WHERE " + whereClause + " ORDER BY minutes DESC", null);
            Integer locationNameOrder = cursor.getColumnIndex("loc_name");
            Integer minutesOrder = cursor.getColumnIndex("minutes");
            Integer dateOrder = cursor.getColumnIndex("date");
            if (cursor.getCount() > 0) {//check if there are any cases
                if (cursor.moveToFirst()) {
                    while (true) {
                        cursor.getString(dateOrder);
                        addPlaceSeconds(cursor.getString(locationNameOrder), cursor.getString(minutesOrder));
                        if (!cursor.moveToNext())
                            break;
                    }
                }
            }
            // get total count of geofence location records
            locationSwipeCount = cursor.getCount();
            cursor.close();
            cursor1 = database.rawQuery("SELECT * FROM ActiveLocationInfo WHERE " + whereClause, null);
            Integer locationNameOrder1 = cursor1.getColumnIndex("address");
            Integer minutesOrder1 = cursor1.getColumnIndex("minutes");
            Integer dateOrder1 = cursor1.getColumnIndex("date");
            String loc_name = "";
            if (cursor1.getCount() > 0) {//check if there are any cases
                if (cursor1.moveToFirst()) {
                    while (true) {
                        cursor1.getString(dateOrder1);
                        loc_name = cursor1.getString(locationNameOrder1);
                        String seconds = cursor1.getString(minutesOrder1);
                        // Rows with a null or empty address are all merged under the single
                        // "unknown" label.
                        if (cursor1.getString(locationNameOrder1) == null || cursor1.getString(locationNameOrder1).equals("")) {
                            loc_name = context.getResources().getString(R.string.unknown);
                        }
                        addPlaceSeconds(loc_name, seconds);
                        if (!cursor1.moveToNext()) break;
                    }
                }
            }
            // adding geofence location and active location counts
            locationSwipeCount += cursor1.getCount();
            Log.e("InsightTotalPlaces", locationSwipeCount + "");
            cursor1.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (cursor1 != null) cursor1.close();
        }
        return locationSwipeCount;
    }

    /**
     * This method is used to display data received from particular methods
     * on Insight CardViews
     */
    private void refreshCards() {
        chartLabels.clear();
        chartIcons.clear();
        chartPercents.clear();

        // Labels, percents and icons are filled in the same order (history, sleep, walking,
        // traveling), and each index must line up across the three lists. Casting to int
        // truncates, so 7.9 sleep minutes shows as "7".
        chartLabels.add(String.valueOf((int) totalMinutes));
        chartLabels.add(String.valueOf((int) sleepMinutes));
        chartLabels.add(String.valueOf((int) walkingMinutes));
        chartLabels.add(String.valueOf((int) travelingMinutes));
        try {
            // calculating percentage from previous minutes
            Long tempVal = (previousTotalMinutes == 0) ? 100 : (long) ((totalMinutes - previousTotalMinutes) / (previousTotalMinutes / 100));
            tempVal = (tempVal > 100) ? 100 : tempVal;
            chartPercents.add(tempVal);

            tempVal = (previousSleepMinutes == 0) ? 100 : (long) ((sleepMinutes - previousSleepMinutes) / (previousSleepMinutes / 100));
            tempVal = (tempVal > 100) ? 100 : tempVal;
            chartPercents.add(tempVal);

            tempVal = (previousWalkingMinutes == 0) ? 100 : (long) ((walkingMinutes - previousWalkingMinutes) / (previousWalkingMinutes / 100));
            tempVal = (tempVal > 100) ? 100 : tempVal;
            chartPercents.add(tempVal);

            tempVal = (previousTravelingMinutes == 0) ? 100 : (long) ((travelingMinutes - previousTravelingMinutes) / (previousTravelingMinutes / 100));
            tempVal = (tempVal > 100) ? 100 : tempVal;
            chartPercents.add(tempVal);
        } catch (ArithmeticException exception) {
            exception.printStackTrace();
        }
        chartIcons.add(R.drawable.ic_phone);
        chartIcons.add(R.drawable.ic_moon);
        chartIcons.add(R.drawable.fit_walking);
        chartIcons.add(R.drawable.fit_tarveling);
        // The scale takes the largest of the four raw values, all in minutes.
        long maxValue = (long) totalMinutes;
        if (sleepMinutes > maxValue)
            maxValue = (long) sleepMinutes;
        if (walkingMinutes > maxValue)
            maxValue = (long) walkingMinutes;
        if (travelingMinutes > maxValue)
            maxValue = (long) travelingMinutes;
        // Bar space is half the main layout's width. The width is 0 before the first layout pass,
        // so the code falls back to half the screen width, for example 1080 px gives 540.
        int sp = (int) (mainLayout.getMeasuredWidth() * 0.5);
        // A new adapter is made only while attached to an activity. Otherwise the existing
        // adapter, if any, is reused with the current lists.
        if (getActivity() != null) {
            if (sp == 0) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                sp = (int) (Math.round(metrics.widthPixels) * 0.5);
            }
            insightAdapter = new InsightAdapter(context, chartLabels, chartIcons, chartPercents, sp, maxValue, "month");
            dashboardRecycler.setAdapter(insightAdapter);
        }
        if (null != insightAdapter) {
            insightAdapter.notifyDataSetChanged();
        }
    }

    /**
     * this method is used to get sleep seconds of user
     *
     * @param fromDate
     * @param totalDays
     * @return
     */
    private int querySleepSeconds(Date fromDate, int totalDays) {
        int seconds = 0;
        // Reset on every call, so after the background task the count reflects the previous-month
        // query, which runs last.
        sleepSessionCount = 0;
        Calendar calendar = Calendar.getInstance();
        String dateSLeep = "";
        for (int recordNumber = 0; recordNumber < totalDays; recordNumber++) {
            calendar.setTime(fromDate);
            calendar.add(Calendar.DAY_OF_YEAR, recordNumber);
            String date = dateFormat.format(calendar.getTimeInMillis());
            dateSLeep = (recordNumber == 0) ? dateSLeep + "date like '" + date + "'" : dateSLeep + " or date like '" + date + "'";// for selectiong multiple dates of same month
        }

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * from sleepTimeHistory WHERE " + dateSLeep + ";", null);
            Integer minutesColumn = cursor.getColumnIndex("minutes");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (true) {
                        // A null minutes value counts as 0, and only positive values add to the
                        // total and the session count.
                        int time = (cursor.getString(minutesColumn) != null) ? Integer.parseInt(cursor.getString(minutesColumn)) : 0;
                        if (time > 0) {
                            sleepSessionCount++;
                            seconds += time;
                        }
                        if (!cursor.moveToNext())
                            break;
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return seconds;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cv_insight_today_set_up_goals_in_app:
                Intent i = new Intent(context, InAppBillingActivity.class);
                context.startActivity(i);
                break;
            default:
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_today_insight, container, false);
        // context must be set before initViews, which uses it for the layout manager and the
        // fonts.
        context = getActivity();
        prefs = new SharedPrefs();
        dbHelper = new TrackerDatabase(getActivity(), "MyDB", null, 1);
        database = dbHelper.getWritableDatabase();

        setHasOptionsMenu(true);
        initViews();
        // Subscribers do not see the upgrade card.
        if (prefs.getBoolean2(context, "PREF_USER_SUBSCRIPTION", false)) {
            goalsInAppCard.setVisibility(View.GONE);
        } else {
            goalsInAppCard.setVisibility(View.VISIBLE);
        }
        // The first draw uses the initial zero values. Real figures replace them when the
        // background task finishes.
        refreshCards();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != database) {
            database.close();
        }
        if (null != dbHelper) {
            dbHelper.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_insight_history) {
            Intent intent = new Intent(getActivity(), ReportHistoryActivity.class);
            intent.putExtra("month", true);
            startActivity(intent);

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_item_insight_history);
        item.setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * Async class for loading locations, metrics etc
         */
        new LoadInsightsTask().execute();

    }

    @Override
    public void onStop() {
        super.onStop();
        MyInstant.selectedMonthIndex = -1;
        // Clearing the selection makes the next load fall back to the current month.
        prefs.putLong(context, "PREF_INSIGHTS_SELECTED_MONTH", 0L);
    }


    /**
     * When background operations required they must go on asynchronous threads.
     * To promote the pattern, Android has a class call AsyncTask.
     * Designed for short-running background operations.
     * <p/>
     * NOTE:
     * we cant do background work directly on the UI element/object/thread, so it needs to
     * get on a separate thread. AsyncTask does that for us and also provides us with a way
     * to update the progress/completion of the background work.
     */
    private class LoadInsightsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Entry point for background operation
         * This is called automagically / behind the scenes.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Must run first because it sets the month starts and day counts that every query
            // below uses.
            initMonthRange();
            totalMinutes = queryHistoryMinutes(monthStart, maxDaysThisMonth);
            previousTotalMinutes = queryHistoryMinutes(previousMonthStart, maxDaysLastMonth);
            sleepMinutes = querySleepSeconds(monthStart, maxDaysThisMonth);
            // Sleep is queried in seconds and kept as fractional minutes, so 450 seconds gives 7.5.
            sleepMinutes /= 60;
            previousSleepMinutes = querySleepSeconds(previousMonthStart, maxDaysLastMonth);
            previousSleepMinutes /= 60;
            ArrayList<Integer> fitList = queryFitnessMinutes(monthStart, maxDaysThisMonth);
            walkingMinutes = fitList.get(0);
            travelingMinutes = fitList.get(1);
            fitList = queryFitnessMinutes(previousMonthStart, maxDaysLastMonth);
            previousWalkingMinutes = fitList.get(0);
            previousTravelingMinutes = fitList.get(1);
            loadPlaces(monthStart, maxDaysThisMonth);
            placeCount = placeSeconds.size();
            topPlaceMinutes = 0;
            if (placeSeconds.size() > 0) {
                for (HashMap.Entry<String, String> entry : placeSeconds.entrySet()) {
                    // Only a strictly greater value replaces the leader. Among equal totals, the
                    // one met first in HashMap iteration order wins.
                    if (Integer.parseInt(entry.getValue()) > topPlaceMinutes) {
                        topPlaceMinutes = Integer.parseInt(entry.getValue());
                        topPlaceName = entry.getKey();
                    }
                }
            }
            return null;
        }

        /**
         * Once the background operation has finished, this occurs on the UI thread.
         * This method is called automagically / behind the scenes.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The load is not cancelled when the screen closes, so a result that arrives after the
            // fragment is detached is dropped.
            if (!isAdded()) {
                return;
            }
            if (placeCount > 0) {
                // Divides the stored total by 60 in place before the split. For example, 90000
                // becomes 1500.
                topPlaceMinutes = topPlaceMinutes / 60;
                // Splits the value into days, remaining hours and remaining minutes. For example,
                // 1500 gives 1 day (1440), hours = 25 - 24 = 1 and minute = 1500 - 25 * 60 = 0.
                int days = (int) TimeUnit.MINUTES.toDays(topPlaceMinutes);
                long hours = TimeUnit.MINUTES.toHours(topPlaceMinutes) - (days * 24);
                long minute = topPlaceMinutes - (TimeUnit.MINUTES.toHours(topPlaceMinutes) * 60);
                String timeSpent = "";
                if (days > 0) {
                    timeSpent = days + context.getResources().getString(R.string.day) + " " + hours + context.getResources().getString(R.string.hour) + " " + minute + context.getResources().getString(R.string.min);
                } else if (hours > 0) {
                    timeSpent = hours + context.getResources().getString(R.string.hour) + " " + minute + context.getResources().getString(R.string.min);
                } else {
                    timeSpent = minute + context.getResources().getString(R.string.minute);
                }
                // The singular text is used only when there is exactly one place.
                String placeCountTxt = placeCount == 1 ? placeCount + " " + getResources().getString(R.string.insight_place_this_month) : placeCount + " " + getResources().getString(R.string.insight_places_this_month);
                String placesCountDetailText = placeCountTxt + "\n" + timeSpent + " " + getResources().getString(R.string.insight_places_spent_at) + " " + topPlaceName;
                todayPlacesCount.setText(placesCountDetailText);
            } else {
                todayPlacesCount.setText(getResources().getString(R.string.insight_no_places));
            }
            refreshCards();
        }
    }
}

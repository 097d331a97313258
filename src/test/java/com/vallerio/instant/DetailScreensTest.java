/*
 * Opens View_Activity with its integer "className" extra, 0 for phone usage, 1 for app usage, 3
 * for fitness and 5 for sleep. It checks what each screen builds from rows put straight into
 * TrackerDatabase and from SharedPrefs, then follows links into sleep detail and sleep settings.
 * setUp gives every test a fresh database and makes AsyncTask work run inline, so loads finish
 * before the assertions; tests that need late loads queue them instead. insert writes alternating
 * column/value pairs as strings. find walks the fragment tree, child managers included, to reach
 * nested fragments.
 */
package com.vallerio.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.db.chart.model.ChartSet;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.db.chart.view.ChartView;
import com.vallerio.dashboard.HealthChartFragment;
import com.vallerio.dashboard.HourlyChartFragment;
import com.vallerio.sleep.SleepDetailActivity;
import com.vallerio.sleep.SleepHistoryFragment;
import com.vallerio.sleep.SleepSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

/** The detail screens that the dashboard cards open through View_Activity's "className". */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPrefs prefs = new SharedPrefs();
    /**
     * The writable database from setUp, used both for inserts and for direct queries.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The helper's singleton would still hold the previous test's application.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        db = TrackerDatabase.getInstance(app).getWritableDatabase();
        // Every AsyncTask runs at once on the calling thread, until a test overrides the executor
        // again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Date string n days back, in the same format as the date columns; day(0) is today.
     */
    private static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return MyInstant.dateFormat.format(c.getTime());
    }

    private static String weekday(Application app, int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week_name is indexed from
        // Sunday at 0.
        return app.getResources().getStringArray(R.array.week_name)[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Arguments alternate column name and value, and each value goes in through String.valueOf, so
     * insert("t", "a", 1) stores a = "1". An odd count throws ArrayIndexOutOfBoundsException.
     * Returns the new row id, or -1 if the insert fails.
     */
    private long insert(String table, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return db.insert(table, null, v);
    }

    private static FragmentActivity open(int className) {
        FragmentActivity activity = Robolectric.buildActivity(View_Activity.class,
                new Intent().putExtra("className", className)).setup().get();
        // Idles the main looper so that work the screen posts while opening has run.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return (T) f;
            T child = find(f.getChildFragmentManager().getFragments(), type);
            if (child != null) return child;
        }
        return null;
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneUsageShowsTodayEarlierDaysAndTheLatestHours() {
        // Today has 95 minutes and 42 unlocks, both in prefs and in today's row; yesterday has 130
        // minutes and 17 unlocks.
        prefs.putLong(app, "PREF_TOTAL_MINUTES", 95L);
        prefs.putString(app, "SCREEN_UNLOCK_COUNT", "42");
        insert("HistoryRecord", "date", day(0), "minutes", 95, "percent", 40, "unlock_count", 42);
        insert("HistoryRecord", "date", day(1), "minutes", 130, "percent", 54, "unlock_count", 17);
        for (int hour = 0; hour < 10; hour++) {
            // Ten hours of today, where hour h has h * 60 minutes and h unlocks.
            insert("HourlyTracking", "hour", hour, "minutes", hour * 60, "unlockCount", hour, "date", day(0));
        }

        FragmentActivity activity = open(0);

        DeviceUsageFragment usage = find(activity, DeviceUsageFragment.class);
        assertEquals("95", text(usage, R.id.txt1));
        assertEquals("95", text(usage, R.id.day_one_minutes));
        assertEquals(weekday(app, 1), text(usage, R.id.day_two));
        assertEquals("130", text(usage, R.id.day_two_minutes));
        // Only two days have rows, so the third day's row is hidden.
        assertEquals(View.GONE, usage.getView().findViewById(R.id.layoutDays3).getVisibility());

        UnlockCountFragment unlocks = find(activity, UnlockCountFragment.class);
        assertEquals("42", text(unlocks, R.id.txt1));
        assertEquals("42", text(unlocks, R.id.day_one_minutes));
        assertEquals("17", text(unlocks, R.id.day_two_minutes));

        // Of the ten hours kept, the chart shows the latest seven (3..9) between its zero ends.
        ChartSet unlockLine = ((ChartView) find(usage.getChildFragmentManager().getFragments(),
                HourlyChartFragment.class).getView().findViewById(R.id.linechart)).getData().get(0);
        // Index 0 is a zero end, so index 1 holds hour 3 and index 7 holds hour 9.
        assertEquals(3f, unlockLine.getValue(1), 0f);
        assertEquals(9f, unlockLine.getValue(7), 0f);

        // The share item hands today's summary on to a chooser.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // The started intent is a chooser, and the shared intent rides in its EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String summary = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the day's summary from SleepTracker with " via Instant" added.
        assertEquals(SleepTracker.buildDailySummary(app, day(0), app.getString(R.string.today)) + " via Instant", summary);
        assertTrue(summary.contains(app.getString(R.string.phone_time)));
    }

    @Test
    public void appUsageListsTodaysAppsAndTheirHistory() {
        String pkg = app.getPackageName();
        // Both rows are for this app's own package, one yesterday and one today.
        insert("AppUsedHistory", "app_name", pkg, "date", day(1), "minutes", 600, "percent", 4);
        insert("AppUsedHistory", "app_name", pkg, "date", day(0), "minutes", 5400, "percent", 37);

        FragmentActivity activity = open(1);

        AppUsageFragment2 today = find(activity, AppUsageFragment2.class);
        ListView list = today.getView().findViewById(R.id.list);
        // Only one app has use, so the list has one row.
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 opens that app's detail in the fragment; 6000 seconds is 100 minutes,
        // shown as 1 h 40 min.
        list.performItemClick(null, 0, 0);
        // The detail sums every day of the app: 5400 + 600 seconds.
        assertEquals("1" + app.getString(R.string.hour) + " 40" + app.getString(R.string.min),
                text(today, R.id.txtAppUsagesTime));
        ListView history = today.getView().findViewById(R.id.list_app_history);
        // One history row for each day that has use.
        assertEquals(2, history.getAdapter().getCount());
        // The detail takes the chart's place above the list, its rows on screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The height is only meaningful after the idle above has let layout run.
        assertTrue(today.getView().findViewById(R.id.relativeLatyout).getHeight() > 0);
        assertEquals(2, history.getChildCount());

        AppUsageFragment all = find(activity, AppUsageFragment.class);
        // The all-apps fragment lists the same single app.
        assertEquals(1, ((ListView) all.getView().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void withNoUsageTodayTheForegroundAppIsListedOnlyWhileTracked() {
        String pkg = app.getPackageName();
        long now = System.currentTimeMillis();
        // The database holds no usage rows; the only use is one minute of this app, reported by
        // UsageStatsManager over the weekly interval.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_WEEKLY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());

        ActivityController<View_Activity> screen = Robolectric.buildActivity(View_Activity.class,
                new Intent().putExtra("className", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView today = find(screen.get(), AppUsageFragment2.class).getView().findViewById(R.id.list);
        ListView all = find(screen.get(), AppUsageFragment.class).getView().findViewById(R.id.list);
        // Both lists show the app from those stats alone.
        assertEquals(1, today.getAdapter().getCount());
        assertEquals(1, all.getAdapter().getCount());

        // Putting the package into AppNotTrackList and then pausing and resuming makes both lists
        // reload without it.
        insert("AppNotTrackList", "app_name", pkg);
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, today.getAdapter().getCount());
        assertEquals(0, all.getAdapter().getCount());
        // The reload replaces each top-apps graph instead of stacking another on it.
        assertEquals(1, find(screen.get(), AppUsageFragment2.class).getChildFragmentManager().getFragments().size());
        assertEquals(1, find(screen.get(), AppUsageFragment.class).getChildFragmentManager().getFragments().size());
    }

    @Test
    public void appUsageLoadsFinishingAfterTheScreenClosesDrawNoGraph() {
        // One app row for today gives the screen loads to start.
        insert("AppUsedHistory", "app_name", app.getPackageName(), "date", day(0), "minutes", 5400, "percent", 37);
        List<Runnable> loads = new ArrayList<>();
        // Loads are queued, not run, so they can finish after the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<View_Activity> screen = Robolectric.buildActivity(View_Activity.class,
                new Intent().putExtra("className", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is torn down before any queued load has run.
        screen.pause().stop().destroy();
        assertTrue(loads.size() >= 2);
        // Running the loads after destroy must not throw; the test makes no other check.
        for (Runnable load : loads) load.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fitnessShowsTodaysTotalsAndChartsEachDayInMinutes() {
        // With the login pref at "0" and S Health connected, the screen shows the fitHistory rows
        // inserted below.
        prefs.putString(app, "PREF_FITNESS_LOGIN", "0");
        prefs.putBoolean(app, "PREF_S_HEALTH_CONNECTED", true);
        // Times are in seconds: 1200 s is 20 minutes and 600 s is 10 minutes.
        insert("fitHistory", "walking_time", 1200, "running_time", 0, "cycling_time", 0,
                "traveling_time", 600, "steps", 2000, "date", day(1));
        // Today has 2700 s walking (45 min), 600 s running (10 min) and 1800 s traveling (30 min);
        // the row id is kept for the query after the edit.
        long today = insert("fitHistory", "walking_time", 2700, "running_time", 600, "cycling_time", 300,
                "traveling_time", 1800, "steps", 5000, "date", day(0));

        FragmentActivity activity = open(3);

        HealthFragment health = find(activity, HealthFragment.class);
        String minute = " " + app.getString(R.string.minute);
        assertEquals("45" + minute, text(health, R.id.txt_walking_time_minutes));
        assertEquals("10" + minute, text(health, R.id.txt_running_time));
        assertEquals("5000", text(health, R.id.txt_steps_count));
        // The walking time shown is also saved in minutes.
        assertEquals(45L, prefs.getLong2(app, "PREF_WALKING_TIME", 0L));

        // Newest day first after the zero slot: walking solid, traveling dashed.
        ChartView chart = find(activity, HealthChartFragment.class).getView().findViewById(R.id.healthLineChart);
        // Index 1 is today, with walking at 45 and traveling at 30; index 2 is yesterday's 20
        // minutes of walking.
        assertEquals(45f, chart.getData().get(0).getValue(1), 0f);
        assertEquals(30f, chart.getData().get(1).getValue(1), 0f);
        assertEquals(20f, chart.getData().get(0).getValue(2), 0f);
        // Each point's label is its date.
        assertEquals(day(0), chart.getData().get(0).getLabel(1));

        // Edit today's walking time through the history list's dialogs.
        health.getView().findViewById(R.id.rlayout_walking).performClick();
        // Tapping the walking row brought up this history list, whose row 0 is today.
        ListView history = health.getView().findViewById(R.id.list_fit_history);
        history.performItemClick(null, 0, 0);
        // The first dialog's btn_delete_all button opens the edit dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_all).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("45", text(edit, R.id.dailo_edi_txt_minutes));
        ((EditText) edit.findViewById(R.id.dailo_edi_txt_minutes)).setText("50");
        // 50 minutes is saved as 50 * 60 = 3000 seconds, and the pref follows in minutes.
        edit.findViewById(R.id.btn_save).performClick();

        Cursor c = db.rawQuery("SELECT walking_time FROM fitHistory WHERE _id=?", new String[]{"" + today});
        c.moveToFirst();
        assertEquals(3000, c.getInt(0));
        c.close();
        assertEquals(50L, prefs.getLong2(app, "PREF_WALKING_TIME", 0L));
    }

    @Test
    public void fitnessDayWithoutWalkingIsChartedAsZeroAndTheOlderDaysStay() {
        prefs.putString(app, "PREF_FITNESS_LOGIN", "0");
        prefs.putBoolean(app, "PREF_S_HEALTH_CONNECTED", true);
        // Yesterday has walking time, but today's row has no walking_time value at all.
        insert("fitHistory", "walking_time", 1200, "traveling_time", 600, "steps", 2000, "date", day(1));
        insert("fitHistory", "running_time", 600, "steps", 800, "date", day(0));

        FragmentActivity activity = open(3);

        ChartView chart = find(activity, HealthChartFragment.class).getView().findViewById(R.id.healthLineChart);
        // The missing value is charted as 0 for today, and yesterday's 1200 s stays at 20.
        assertEquals(0f, chart.getData().get(0).getValue(1), 0f);
        assertEquals(20f, chart.getData().get(0).getValue(2), 0f);
        HealthFragment health = find(activity, HealthFragment.class);
        health.getView().findViewById(R.id.rlayout_walking).performClick();
        // Both days are still in the walking history.
        assertEquals(2, ((ListView) health.getView().findViewById(R.id.list_fit_history)).getAdapter().getCount());
    }

    @Test
    public void fitnessAddsUpTheRunningKindsThatGoogleFitReportsApart() {
        PackageInfo fitApp = new PackageInfo();
        fitApp.packageName = "com.google.android.apps.fitness";
        // The Google Fit package is installed and BODY_SENSORS granted, and the login pref is "1".
        shadowOf(app.getPackageManager()).installPackage(fitApp);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        prefs.putString(app, "PREF_FITNESS_LOGIN", "1");
        Calendar start = Calendar.getInstance();
        // Segments start at 1 o'clock today; only the hour is set.
        start.set(Calendar.HOUR_OF_DAY, 1);
        DataSet runs = DataSet.create(new DataSource.Builder().setDataType(DataType.TYPE_ACTIVITY_SEGMENT).build());
        String[] kinds = {"running.jogging", "running.treadmill"};
        for (int i = 0; i < kinds.length; i++) {
            // Each kind gets its own segment, one hour after the last, each 600 000 ms (10
            // minutes) long.
            long from = start.getTimeInMillis() + i * 3_600_000L;
            runs.add(runs.createDataPoint().setTimeInterval(from, from + 600_000L, TimeUnit.MILLISECONDS));
            runs.getDataPoints().get(i).getValue(Field.FIELD_ACTIVITY).setActivity(kinds[i]);
        }
        Fitness.HistoryApi.insertData(new GoogleApiClient.Builder(app).addApi(Fitness.HISTORY_API).build(), runs);

        HealthFragment health = find(open(3), HealthFragment.class);
        // Both running kinds count as running: 10 + 10 = 20 minutes.
        assertEquals("20 " + app.getString(R.string.minute), text(health, R.id.txt_running_time));
    }

    @Test
    public void sleepShowsTheNightsTheirAverageAndOneNightInDetail() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -2);
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 0);
        // night1 begins at 23:00 two days ago and lasts 28800 s (8 h); its wake-up is 28 800 000
        // ms later, and it is dated yesterday.
        long night1 = start.getTimeInMillis();
        insert("sleepTimeHistory", "minutes", 28800, "sleep_start_time", night1,
                "wakeup_time", night1 + 28800000L, "date", day(1));
        // night2 begins a day later, lasts 27000 s (7.5 h) and is dated today.
        long night2 = night1 + 86400000L;
        long id2 = insert("sleepTimeHistory", "minutes", 27000, "sleep_start_time", night2,
                "wakeup_time", night2 + 27000000L, "date", day(0));

        FragmentActivity activity = open(5);

        SleepHistoryFragment sleep = find(activity, SleepHistoryFragment.class);
        // The average of 480 and 450 minutes is 465.
        assertEquals(SleepTracker.formatMinutesLong(app, 465), text(sleep, R.id.txt_sleep_avg_time));
        ListView list = sleep.getView().findViewById(R.id.lv_sleep_time);
        assertEquals(2, list.getAdapter().getCount());

        // Row 0 is the newest night, night2, whose id is passed on as a string.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SleepDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("" + id2, detail.getStringExtra("SLEEP_SELECTED_ID"));
        SleepDetailActivity night = Robolectric.buildActivity(SleepDetailActivity.class, detail).setup().get();
        // 27000 s shows as 450 minutes, and the start line is night2's start in timeFormat.
        assertEquals(SleepTracker.formatMinutesLong(app, 450),
                ((TextView) night.findViewById(R.id.txt_sleep_detail_total)).getText().toString());
        assertEquals(app.getString(R.string.sleep_detail_start, MyInstant.timeFormat.format(night2)),
                ((TextView) night.findViewById(R.id.txt_sleep_detail_start)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_sleep_setting);
        assertEquals(SleepSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingANightClearsItsBarInTheWeekChart() {
        // Today's night began 10 h ago (36 000 000 ms) and lasts 27000 s; yesterday's began a day
        // earlier and ended 8 h later, 57 600 000 ms before today's start.
        long start = System.currentTimeMillis() - 36_000_000L;
        insert("sleepTimeHistory", "minutes", 28800, "sleep_start_time", start - 86_400_000L,
                "wakeup_time", start - 57_600_000L, "date", day(1));
        insert("sleepTimeHistory", "minutes", 27000, "sleep_start_time", start,
                "wakeup_time", start + 27_000_000L, "date", day(0));
        // Bars are indexed from Sunday at 0, the same as DAY_OF_WEEK − 1.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        SleepHistoryFragment sleep = find(open(5), SleepHistoryFragment.class);
        ChartView chart = sleep.getView().findViewById(R.id.barchart_sleep_time);
        // 27000 s is 7.5 h, and today's bar holds 7.
        assertEquals(7f, chart.getData().get(0).getValue(today), 0f);
        ListView list = sleep.getView().findViewById(R.id.lv_sleep_time);
        // Long-clicking row 0, today's night, opens the dialog with the delete button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();

        assertEquals(1, list.getAdapter().getCount());
        // After the delete, today's bar reads 0 and one night is left in the list.
        assertEquals(0f, chart.getData().get(0).getValue(today), 0f);
    }

    private static void pickSleepAfter(SleepSettingActivity settings, int hour, int minute) {
        // Tapping the row opens a TimePickerDialog; the helper sets the time and presses its
        // positive button.
        settings.findViewById(R.id.ll_sleep_after_stng).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sleepSettingsKeepTheWindowAtLeastTwoHours() {
        prefs.putString(app, "PREF_WAKE_UP_BEFORE_TIME", "07:00 AM");
        SleepSettingActivity settings = Robolectric.buildActivity(SleepSettingActivity.class).setup().get();

        // 08:00 against a 07:00 wake-up is refused, and nothing is stored.
        pickSleepAfter(settings, 8, 0);
        assertNull(prefs.getString2(app, "PREF_SLEEP_AFTER_TIME", null));

        pickSleepAfter(settings, 22, 0);
        // 22:00 is stored and shown as "10:00 PM", nine hours before the wake-up.
        assertEquals("10:00 PM", prefs.getString2(app, "PREF_SLEEP_AFTER_TIME", null));
        assertEquals("10:00 PM", ((TextView) settings.findViewById(R.id.sub_txt_sleep_after_stng)).getText().toString());
    }

    @Test
    public void aSleepWindowShorterThanTwoHoursAcrossMidnightIsRefused() {
        prefs.putString(app, "PREF_WAKE_UP_BEFORE_TIME", "12:30 AM");
        SleepSettingActivity settings = Robolectric.buildActivity(SleepSettingActivity.class).setup().get();

        // 23:30 to 12:30 AM spans one hour across midnight, under the two-hour minimum.
        pickSleepAfter(settings, 23, 30);
        assertNull(prefs.getString2(app, "PREF_SLEEP_AFTER_TIME", null));
        // Neither the time string nor the hour value is saved, so -1 comes back as the default.
        assertEquals(-1L, prefs.getLong2(app, "PREF_SLEEP_AFTER_HR", -1L));
    }
}

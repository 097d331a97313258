/*
 * Checks the classic dashboard cards under Robolectric by seeding the tracker database and
 * SharedPrefs, hosting one card fragment in a bare AppCompatActivity (or View_Activity for the
 * full-screen graph), then reading texts, list adapters, map markers, chart bars and the intents
 * that clicks start. setUp resets the database singleton, keeps one writable handle for insert and
 * runs AsyncTask work inline, so each card has loaded by the time the looper idles. tearDown takes
 * the host activity down before closing that handle.
 */
package com.vallerio.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.db.chart.model.ChartSet;
import com.db.chart.view.BarChartView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.vallerio.map.AddPlaceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The classic dashboard cards show what the database and preferences hold. */
@RunWith(RobolectricTestRunner.class)
public class ClassicDashboardCardsTest {
    private final SharedPrefs prefs = new SharedPrefs();
    private Context ctx;
    private SQLiteDatabase db;
    /**
     * Set by show; tearDown uses it to take the activity through pause, stop and destroy.
     */
    private ActivityController<? extends AppCompatActivity> host;
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        // This handle backs insert for the whole test and is closed in tearDown.
        db = TrackerDatabase.getInstance(ctx).getWritableDatabase();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The cards' receivers stay with the process-wide LocalBroadcastManager until they stop.
        if (host != null) host.pause().stop().destroy();
        db.close();
    }

    private void host(Fragment card) {
        show(Robolectric.buildActivity(AppCompatActivity.class));
        // commitNow attaches the card to the content view synchronously; the idle that follows
        // runs whatever the card posted while starting.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(ActivityController<? extends AppCompatActivity> controller) {
        host = controller.setup();
        activity = host.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // Returns the next intent the activity started, or null when the click started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Today shifted by offset days, in the app's own date format.
     */
    private String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, offset);
        return MyInstant.dateFormat.format(cal.getTime());
    }

    private void insert(String table, Object... pairs) {
        ContentValues row = new ContentValues();
        // Arguments alternate column name and value; every value goes through String.valueOf, so
        // numbers are stored as text.
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insert(table, null, row);
    }

    private void install(String... packageNames) {
        for (String packageName : packageNames) {
            // Each name becomes an installed package in the shadow package manager, with an
            // ApplicationInfo carrying the same name.
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            shadowOf(ctx.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void deviceCardShowsMinutesAndUnlocksAndOpensPhoneUsage() {
        prefs.putLong(ctx, "PREF_TOTAL_MINUTES", 125L);
        // The unlock count is kept as a string preference, while total minutes is a long.
        prefs.putString(ctx, "SCREEN_UNLOCK_COUNT", "42");
        host(new DeviceUsageFragment());
        assertEquals("125", text(R.id.device_txt_hour_dash));
        assertEquals("42 " + ctx.getString(R.string.unlocks_today), text(R.id.txt_dashboard_unlock_count));
        Intent open = click(R.id.deviceUsageLayout1);
        assertEquals(View_Activity.class.getName(), open.getComponent().getClassName());
        // className 0 selects phone usage in View_Activity; the other cards use 1 for apps, 2 for
        // places and 4 for the graph.
        assertEquals(0, open.getIntExtra("className", -1));
    }

    @Test
    public void appCardListsTodaysTopThreeApps() {
        install("app.a", "app.b", "app.c", "app.d");
        insert("AppUsedHistory", "app_name", "app.a", "minutes", 600, "date", day(0));
        insert("AppUsedHistory", "app_name", "app.b", "minutes", 1800, "date", day(0));
        insert("AppUsedHistory", "app_name", "app.c", "minutes", 300, "date", day(0));
        insert("AppUsedHistory", "app_name", "app.d", "minutes", 60, "date", day(0));
        // Today's seconds rank app.b (1800), app.a (600), app.c (300) and app.d (60), and only
        // three show; yesterday's 9000 for app.a would put it first if other dates counted.
        insert("AppUsedHistory", "app_name", "app.a", "minutes", 9000, "date", day(-1));
        host(new DashBoardAppUsageFragment());
        ListView list = activity.findViewById(R.id.list1);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals(SleepTracker.getAppShortName(ctx, "app.b"), ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        // The row's time is expected to equal formatSecondsText of the stored 1800, so the minutes
        // column holds seconds here.
        assertEquals(SleepTracker.formatSecondsText(ctx, "1800"), ((TextView) first.findViewById(R.id.txt_minutes)).getText().toString());
    }

    @Test
    public void appCardOpensAppUsageOnlyForSubscribers() {
        install("app.a");
        insert("AppUsedHistory", "app_name", "app.a", "minutes", 600, "date", day(0));
        host(new DashBoardAppUsageFragment());
        assertEquals(ctx.getString(R.string.upgrade_for_history), text(R.id.txt_appusages_view_history));
        // Without PREF_USER_SUBSCRIPTION the history text asks for the upgrade and a click starts
        // InAppBillingActivity.
        assertEquals(InAppBillingActivity.class.getName(), click(R.id.appUsageLayout).getComponent().getClassName());

        // Setting the preference after the card is shown still changes the next click, so the
        // click reads it at that moment.
        prefs.putBoolean(ctx, "PREF_USER_SUBSCRIPTION", true);
        Intent open = click(R.id.appUsageLayout);
        assertEquals(View_Activity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("className", -1));
    }

    @Test
    public void inAppCardOpensUpgradeScreen() {
        host(new DashboardInAppFragment());
        assertEquals(InAppBillingActivity.class.getName(), click(R.id.in_app_card).getComponent().getClassName());
    }

    @Test
    public void fitnessCardShowsTodaysFitHistory() {
        // The test sets the health-connected preference before the card loads today's fitHistory
        // row.
        prefs.putBoolean(ctx, "PREF_S_HEALTH_CONNECTED", true);
        // Times are in seconds: 5400 walking is 1h 30m, 1500 running is 25 minutes and 600
        // traveling is 10 minutes.
        insert("fitHistory", "walking_time", 5400, "running_time", 1500, "traveling_time", 600, "steps", 4321, "date", day(0));
        host(new FitnessFragment());
        assertEquals("1" + ctx.getString(R.string.hour) + " 30" + ctx.getString(R.string.min), text(R.id.txt_walking_time_minutes1));
        assertEquals("25 " + ctx.getString(R.string.minute), text(R.id.txt_running_time_minutes1));
        assertEquals("10 " + ctx.getString(R.string.minute), text(R.id.txt_traveling_time_minutes1));
        assertEquals("4321", text(R.id.txt_steps_count1));
        // The card also stores walking time in PREF_WALKING_TIME, in minutes: 5400 / 60 = 90.
        assertEquals(90L, prefs.getLong(ctx, "PREF_WALKING_TIME", 0L));
    }

    @Test
    public void fitnessCardAsksAgainWhenThePermissionRequestIsInterrupted() {
        FitnessFragment card = new FitnessFragment();
        host(card);
        // Request code 102 with empty permission and result arrays is how an interrupted request
        // arrives; the card answers with a dialog carrying fitness_permission_msg.
        card.onRequestPermissionsResult(102, new String[0], new int[0]);
        assertEquals(ctx.getString(R.string.fitness_permission_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sleepCardShowsLastNightAndWeeklyAverage() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -1);
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 15);
        // Last night runs from 23:15 yesterday for 450 minutes, ending at 06:45 today.
        long wake = start.getTimeInMillis() + 450 * 60000L;
        // An earlier night two days ago, 21600 s = 360 minutes, has zero times; only the latest
        // night's times are shown.
        insert("sleepTimeHistory", "minutes", 21600, "sleep_start_time", 0, "wakeup_time", 0, "date", day(-2));
        insert("sleepTimeHistory", "minutes", 27000, "sleep_start_time", start.getTimeInMillis(), "wakeup_time", wake, "date", day(-1));
        host(new SleepFragment());
        assertEquals(SleepTracker.formatMinutesLong(ctx, 450), text(R.id.txt_total_sleep_time));
        assertEquals(MyInstant.timeFormat.format(start.getTime()), text(R.id.txt_sleep_time));
        assertEquals(MyInstant.timeFormat.format(wake), text(R.id.txt_wakeup_time));
        // The weekly average is (450 + 360) / 2 = 405 minutes.
        assertEquals(SleepTracker.formatMinutesLong(ctx, 405), text(R.id.sleep_txt_weekly_avg_time));
    }

    @Test
    public void placeCardShowsTodaysTwoLongestPlacesAndOpensPlaces() {
        // Both location permissions are granted before the card is hosted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 12);
        at.set(Calendar.MINUTE, 5);
        // now is 90 minutes after 12:05, so Home's stay runs from 12:05 to 13:35.
        long in = at.getTimeInMillis(), now = in + 5400000L;
        insert("GeofenceInfo", "lat_long", "12.97,77.59", "loc_name", "Home", "address", "", "in_time", in, "out_time", now, "minutes", 5400, "date", day(0));
        insert("GeofenceInfo", "lat_long", "12.90,77.50", "loc_name", "Work", "address", "", "in_time", now - 600000L, "out_time", now, "minutes", 600, "date", day(0));
        // Beside the two geofence rows, an active location row adds MG Road with 1200 s; by
        // seconds Home (5400) and MG Road rank above Work (600), which is left out.
        insert("ActiveLocationInfo", "lat", "13.0", "lang", "77.6", "address", "MG Road", "minutes", 1200, "date", day(0));
        DashboardPlaceFragment card = new DashboardPlaceFragment();
        host(card);

        ListView list = activity.findViewById(R.id.map_list_view);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Home", ((TextView) first.findViewById(R.id.txt_geofence_place_title)).getText().toString());
        assertEquals(SleepTracker.formatSecondsText(ctx, "5400"), ((TextView) first.findViewById(R.id.txt_geofence_minutes)).getText().toString());
        assertEquals("MG Road", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txt_geofence_place_title)).getText().toString());
        SupportMapFragment map = (SupportMapFragment) card.getChildFragmentManager().findFragmentById(R.id.map);
        List<Marker> markers = new ArrayList<>();
        // getMapAsync hands over the map through a callback; idling the looper lets it run before
        // the markers are counted.
        map.getMapAsync(googleMap -> markers.addAll(googleMap.getMarkers()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, markers.size());
        // The first marker's title gives Home's 5400 s as 90 minutes, and its snippet gives the
        // 12-hour in and out times.
        assertEquals("90 " + ctx.getString(R.string.minutes).toLowerCase(), markers.get(0).getTitle());
        assertEquals("12:05" + ctx.getString(R.string.PM) + "-1:35" + ctx.getString(R.string.PM), markers.get(0).getSnippet());

        Intent open = click(R.id.geoUsageLayout);
        assertEquals(View_Activity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("className", -1));
    }

    @Test
    public void placeCardWithoutPlacesOpensAddPlace() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With active location off and no GeofenceInfo rows, the card offers place setup and a
        // click starts AddPlaceActivity.
        prefs.putBoolean(ctx, "PREF_ACTIVE_LOCATION", false);
        host(new DashboardPlaceFragment());
        assertEquals(ctx.getString(R.string.setup_places), text(R.id.txt_place_view_history));
        assertEquals(AddPlaceActivity.class.getName(), click(R.id.geoUsageLayout).getComponent().getClassName());
    }

    @Test
    public void fullScreenGraphShowsTodaysPhoneAppAndFitnessMinutes() {
        install("app.a", "app.b");
        prefs.putLong(ctx, "PREF_TOTAL_MINUTES", 200L);
        prefs.putLong(ctx, "PREF_WALKING_TIME", 30L);
        prefs.putLong(ctx, "PREF_TRAVELING_TIME", 15L);
        insert("AppUsedHistory", "app_name", "app.a", "minutes", 3600, "date", day(0));
        insert("AppUsedHistory", "app_name", "app.b", "minutes", 1200, "date", day(0));
        insert("HistoryRecord", "minutes", 90, "date", day(0));
        // className 4 opens the full-screen graph of today's figures.
        show(Robolectric.buildActivity(View_Activity.class, new Intent(ctx, View_Activity.class).putExtra("className", 4)));

        assertEquals(View.GONE, activity.findViewById(R.id.graph_usage_title).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.graphUsageLayout).getVisibility());
        ChartSet bars = ((BarChartView) activity.findViewById(R.id.barchart)).getData().get(0);
        String[] labels = {ctx.getString(R.string.menu_phone), "app.a", "app.b", ctx.getString(R.string.walk), ctx.getString(R.string.travel)};
        // Expected bars: phone minutes from the preference, each app's seconds in minutes (3600
        // gives 60, 1200 gives 20), then walking and traveling from their preferences.
        float[] values = {200, 60, 20, 30, 15};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], bars.getLabel(i));
            assertEquals(values[i], bars.getValue(i), 0f);
        }

        // Week 0.5 s in, while the bars grow; at 30 fps the old animation's 20 ms step precedes the next pre-draw.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(33));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so today's bar index is 0 to 6; its value is the
        // 90 minutes in HistoryRecord.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        bars = ((BarChartView) activity.findViewById(R.id.barchart)).getData().get(0);
        assertEquals(ctx.getResources().getStringArray(R.array.graph_week_name)[today], bars.getLabel(today));
        assertEquals(90f, bars.getValue(today), 0f);

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((android.widget.GridView) activity.findViewById(R.id.gv_appusage_graph)).getAdapter().getCount());
    }
}

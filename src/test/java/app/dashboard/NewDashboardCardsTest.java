/*
 * Robolectric tests that seed the tracker database and preferences, start MainActivity and read
 * back one dashboard card fragment by its tag. setUp gives each test a fresh database and runs
 * AsyncTask work on the calling thread. open drives the activity to resumed and drains the main
 * looper, so the card has loaded before any assertion. Each test covers one card (app usage,
 * fitness, sleep or places), including which data source a preference selects and where the
 * view-more link leads.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MainActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The new dashboard cards, as the main screen shows them, hold what the database and preferences hold. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h6000dp")
public class NewDashboardCardsTest {
    /**
     * Preferences helper used to seed flags and to read back the values the cards write.
     */
    private final SharedPrefs prefs = new SharedPrefs();
    private Context ctx;
    private SQLiteDatabase db;
    /**
     * Set by open. tearDown winds it down, so every test must call open.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private View card;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // A fresh database per test, and the cards' background loads run inline.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        db = TrackerDatabase.getInstance(ctx).getWritableDatabase();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the activity so its fragments finish their lifecycle after
        // each test.
        main.pause().stop().destroy();
    }

    /** Opens the main screen, whose dashboard shows the new cards, and keeps the card's view. */
    private void open(String tag) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the main looper runs work posted to the main thread, such as fragment
        // transactions, before the card is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        activity = main.get();
        // findFragmentByTag gives null for an unknown tag, which fails here with a
        // NullPointerException.
        card = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private String text(int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Uses the same date format as the date columns, so day(0) is today's key and day(-1) is
     * yesterday's.
     */
    private String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, offset);
        return MyInstant.dateFormat.format(cal.getTime());
    }

    private void insert(String table, Object... pairs) {
        ContentValues row = new ContentValues();
        // Arguments alternate column and value. Every value is stored as its String form, so 600
        // goes in as "600".
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insert(table, null, row);
    }

    /**
     * Registers the package with the shadow package manager so the app sees it as installed. A
     * package not registered here counts as uninstalled, as app.gone does below.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /**
     * Five apps are used today. The uninstalled app.gone has the most minutes but is excluded,
     * leaving four counted. The list holds three rows with app.b (1800) first, and app.gone's rows
     * are deleted from AppUsedHistory.
     */
    @Test
    public void appUsageCardShowsTopThreeInstalledAppsAndDropsUninstalledOnes() {
        String today = day(0);
        for (String app : new String[]{"app.a", "app.b", "app.c", "app.d"}) install(app);
        insert("AppUsedHistory", "app_name", "app.a", "minutes", 600, "date", today);
        insert("AppUsedHistory", "app_name", "app.b", "minutes", 1800, "date", today);
        insert("AppUsedHistory", "app_name", "app.c", "minutes", 300, "date", today);
        insert("AppUsedHistory", "app_name", "app.d", "minutes", 60, "date", today);
        insert("AppUsedHistory", "app_name", "app.gone", "minutes", 3000, "date", today);
        open("newDashboardAppsFragment");

        assertEquals("4", text(R.id.txt_app_usage_count));
        RecyclerView list = card.findViewById(R.id.rv_dashboard_app_usage);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.txt_app_usage_time);
        // The stored value 1800 is formatted through formatSecondsText, so the card treats that
        // column as seconds.
        assertEquals(SleepTracker.formatSecondsText(ctx, "1800"), first.getText().toString());
        assertEquals(0, db.rawQuery("SELECT * FROM AppUsedHistory WHERE app_name='app.gone'", null).getCount());
    }

    /**
     * The same card view is clicked twice without reopening, so the link reads the subscription
     * flag at click time. The first click leads to the billing screen, the second to View_Activity
     * with className 1, its app usage screen.
     */
    @Test
    public void appUsageHistoryIsForSubscribersOnly() {
        open("newDashboardAppsFragment");
        assertEquals(ctx.getString(R.string.upgrade_for_history), text(R.id.txt_view_more));
        card.findViewById(R.id.ll_view_more).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), next.getComponent().getClassName());

        prefs.putBoolean(ctx, "PREF_USER_SUBSCRIPTION", true);
        card.findViewById(R.id.ll_view_more).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(View_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("className", -1));
    }

    /**
     * With a Fitbit user ID set, the card reads today's fitHistory row: 4321 steps, and three
     * non-zero activity columns giving three rows. It also stores walking as minutes (1800 s
     * becomes 30) and the step count in preferences.
     */
    @Test
    public void fitnessCardShowsTodaysFitbitHistory() {
        prefs.putString(ctx, "PREF_FITBIT_USER_ID", "fitbit-user");
        insert("fitHistory", "steps", 4321, "walking_time", 1800, "running_time", 600,
                "traveling_time", 1200, "date", day(0));
        open("newDashboardHealthFragment");

        assertEquals("4321", text(R.id.txt_steps_count));
        assertEquals(3, ((RecyclerView) card.findViewById(R.id.rv_dashboard_fitness)).getAdapter().getItemCount());
        assertEquals(30L, prefs.getLong2(ctx, "PREF_WALKING_TIME", 0L));
        assertEquals(4321L, prefs.getLong2(ctx, "PREF_STEPS_COUNT", 0L));
    }

    /**
     * Google Fit path: a login flag of "1" and BODY_SENSORS granted. A 30 minute walking segment
     * (1800000 ms) and 5000 steps placed early today must show as 5000 steps and 30 walking
     * minutes.
     */
    @Test
    public void fitnessCardReadsGoogleFitWhenSignedIn() {
        prefs.putString(ctx, "PREF_FITNESS_LOGIN", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BODY_SENSORS);
        Calendar cal = Calendar.getInstance();
        // Only the hour is set and the current minutes remain, which still lands early today.
        cal.set(Calendar.HOUR_OF_DAY, 1);
        long start = cal.getTimeInMillis();
        GoogleApiClient fit = new GoogleApiClient.Builder(ctx).addApi(Fitness.HISTORY_API).build();
        DataSet walk = DataSet.create(new DataSource.Builder().setDataType(DataType.TYPE_ACTIVITY_SEGMENT).build());
        walk.add(walk.createDataPoint().setTimeInterval(start, start + 1_800_000L, TimeUnit.MILLISECONDS));
        walk.getDataPoints().get(0).getValue(Field.FIELD_ACTIVITY).setActivity("walking");
        DataSet steps = DataSet.create(new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).build());
        steps.add(steps.createDataPoint().setTimeInterval(start, start + 60_000L, TimeUnit.MILLISECONDS));
        steps.getDataPoints().get(0).getValue(Field.FIELD_STEPS).setInt(5000);
        Fitness.HistoryApi.insertData(fit, walk);
        Fitness.HistoryApi.insertData(fit, steps);
        open("newDashboardHealthFragment");

        assertEquals("5000", text(R.id.txt_steps_count));
        assertEquals(30L, prefs.getLong2(ctx, "PREF_WALKING_TIME", 0L));
    }

    /**
     * Request code 102 arriving with empty permission and result arrays must leave a dialog
     * showing.
     */
    @Test
    public void fitnessCardAsksAgainAfterAnInterruptedPermissionRequest() {
        open("newDashboardHealthFragment");
        // An interrupted request hands back empty arrays.
        activity.getSupportFragmentManager().findFragmentByTag("newDashboardHealthFragment")
                .onRequestPermissionsResult(102, new String[0], new int[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Row dated yesterday: 27000 s shows as 450 minutes. The start is 10 hours (36000000 ms) ago
     * and the wake-up 7.5 hours (27000000 ms) later, and both are shown as start - wake-up.
     */
    @Test
    public void sleepCardShowsLastNight() {
        long start = new Date().getTime() - 36_000_000L;
        insert("sleepTimeHistory", "minutes", 27000, "sleep_start_time", start,
                "wakeup_time", start + 27_000_000L, "date", day(-1));
        open("newDashboardSleepFragment");

        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_main).getVisibility());
        assertEquals(SleepTracker.formatMinutesLong(ctx, 450), text(R.id.txt_sleep_time));
        assertEquals(MyInstant.timeFormat.format(new Date(start)) + " - "
                + MyInstant.timeFormat.format(new Date(start + 27_000_000L)), text(R.id.txt_sleep_wakeup_time));
    }

    /**
     * With a Fitbit user ID, the sleep card reads today's row rather than yesterday's: 25200 s
     * shows as 420 minutes.
     */
    @Test
    public void fitbitSleepIsReadFromTodaysRow() {
        prefs.putString(ctx, "PREF_FITBIT_USER_ID", "fitbit-user");
        insert("sleepTimeHistory", "minutes", 25200, "date", day(0));
        open("newDashboardSleepFragment");

        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_main).getVisibility());
        assertEquals(SleepTracker.formatMinutesLong(ctx, 420), text(R.id.txt_sleep_time));
    }

    /**
     * With the read-Fit-sleep switch on and Fit signed in, a 7 hour "sleep.deep" segment from
     * 23:00 yesterday shows as 420 minutes with its start and end times.
     */
    @Test
    public void sleepCardReadsLastNightFromGoogleFitWhenSwitchedOn() {
        prefs.putBoolean(ctx, "SWITCH_READ_FIT_SLEEP_STATE", true);
        prefs.putString(ctx, "PREF_FITNESS_LOGIN", "1");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        long start = cal.getTimeInMillis();
        GoogleApiClient fit = new GoogleApiClient.Builder(ctx).addApi(Fitness.HISTORY_API).build();
        DataSet sleep = DataSet.create(new DataSource.Builder().setDataType(DataType.TYPE_ACTIVITY_SEGMENT).build());
        sleep.add(sleep.createDataPoint().setTimeInterval(start, start + 25_200_000L, TimeUnit.MILLISECONDS));
        sleep.getDataPoints().get(0).getValue(Field.FIELD_ACTIVITY).setActivity("sleep.deep");
        Fitness.HistoryApi.insertData(fit, sleep);
        open("newDashboardSleepFragment");

        assertEquals(SleepTracker.formatMinutesLong(ctx, 420), text(R.id.txt_sleep_time));
        assertEquals(MyInstant.timeFormat.format(new Date(start)) + " - "
                + MyInstant.timeFormat.format(new Date(start + 25_200_000L)), text(R.id.txt_sleep_wakeup_time));
    }

    /**
     * Today has two geofences and one active location, and yesterday's "Old" place is left out, so
     * the count is 3. The expected order follows minutes across both tables: Home (7200) comes
     * first, then the active location (5400, empty address) shown as the unknown text. The map
     * page must carry both a geofence LatLng and the active location's lat/lng.
     */
    @Test
    public void placeCardCountsTodaysPlacesAndMapsThem() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String today = day(0);
        insert("GeofenceInfo", "lat_long", "52.1,4.3", "loc_name", "Home", "minutes", 7200, "date", today);
        insert("GeofenceInfo", "lat_long", "52.2,4.4", "loc_name", "Work", "minutes", 3600, "date", today);
        insert("ActiveLocationInfo", "lat", "52.3", "lang", "4.5", "address", "", "minutes", 5400, "date", today);
        insert("GeofenceInfo", "lat_long", "50.0,4.0", "loc_name", "Old", "minutes", 9000, "date", day(-1));
        open("newDashboardPlaceFragment");

        assertEquals("3", text(R.id.txt_place_count));
        assertEquals("Home", text(R.id.txt_place_first_txt));
        assertEquals(ctx.getString(R.string.unknown), text(R.id.txt_place_second_txt));
        String page = shadowOf((WebView) card.findViewById(R.id.dashboard_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("new google.maps.LatLng(52.1,4.3)"));
        assertTrue(page.contains("\"lat\":52.3,\"lng\":4.5"));
    }

    /**
     * Location is granted, but active location is off and no places exist, so the card prompts for
     * adding places and its view-more link opens AddPlaceActivity.
     */
    @Test
    public void placeCardWithoutPlacesLeadsToAddingOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs.putBoolean(ctx, "PREF_ACTIVE_LOCATION", false);
        open("newDashboardPlaceFragment");

        assertEquals(ctx.getString(R.string.add_places_to_track), text(R.id.txt_no_place_permission));
        card.findViewById(R.id.ll_view_more).performClick();
        assertEquals(AddPlaceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

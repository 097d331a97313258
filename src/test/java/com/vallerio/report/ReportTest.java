/*
 * Robolectric tests of the report tab in MainActivity. setUp clears the database singleton,
 * installs one package, and seeds two full Monday–Sunday weeks before the current one. The week
 * before last is scaled by 2 and last week by 3, so every change reads +50%. Tests open the tab
 * through the bottom navigation, flip the ViewPager, and read texts from views, list rows and
 * recycler rows. Further tests cover the subscription gate, the history picker feeding the pages,
 * adapter row reuse, sharing and report notifications.
 */
package com.vallerio.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.receiver.NotificationBroadcastReciverDailyLimit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The report section: its period, the six pages' figures against the week before, the history and the banner. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Date weekBeforeLast;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        db = TrackerDatabase.getInstance(ctx).getWritableDatabase();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // reportMode is static, so it is set before each test rather than left from an earlier
        // one.
        MyInstant.reportMode = -1;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.maps";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Installing the package lets app rows resolve it; "com.example.removed" in a later test
        // is never installed.
        shadowOf(ctx.getPackageManager()).installPackage(info);
        // Two full Monday-Sunday weeks before this one; last week has 1.5 times the week before's figures.
        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 is the number of days
        // since Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6. Going back 14
        // more days lands on the Monday two weeks before this week's Monday.
        cal.add(Calendar.DAY_OF_YEAR, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) - 14);
        weekBeforeLast = cal.getTime();
        // f = 2 fills the week before last and f = 3 fills last week. Weekly tables get one row on
        // the Monday; HistoryRecord gets one row per day.
        for (int f = 2; f <= 3; f++) {
            String monday = MyInstant.dateFormat.format(cal.getTime());
            // Last week: 9000 walking → "2h 30m", 5400 traveling → "1h 30m".
            insert("fitHistory", "date", monday, "walking_time", 3000 * f, "traveling_time", 1800 * f, "steps", 2000 * f);
            // Last week's 60 appears as "1h" against 40 the week before, which is +50%.
            insert("AppUsedHistory", "date", monday, "app_name", info.packageName, "minutes", 20 * f);
            // 10800 last week → "3h 0m" at Home.
            insert("GeofenceInfo", "date", monday, "loc_name", "Home", "minutes", 3600 * f, "lat_long", "52.5,13.4", "address", "");
            // 28800 last week → "8h 0m" of sleep.
            insert("sleepTimeHistory", "date", monday, "minutes", 9600 * f);
            for (int day = 0; day < 7; day++) {
                // Last week is 150 minutes a day, so 7 × 150 = 1050 → "17h 30m", with 7 × 15 = 105
                // unlocks. The week before is 100 a day, 700 → "11h 40m", with 70 unlocks.
                insert("HistoryRecord", "date", MyInstant.dateFormat.format(cal.getTime()), "minutes", 50 * f, "percent", 50, "unlock_count", 5 * f);
                // After seven days the calendar sits on the next Monday, so the second pass starts
                // exactly one week later.
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    private void insert(String table, Object... pairs) {
        ContentValues row = new ContentValues();
        // Every value is put as a string; the table reads them back as numbers on the report side.
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insert(table, null, row);
    }

    private void openReport() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_report);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void page(int position) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The text of view id in row position of the list or recycler view listId. */
    private String row(int listId, int position, int id) {
        View list = main.findViewById(listId);
        View row;
        if (list instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) list).getAdapter();
            // A fresh holder is bound, so any position can be read whether or not it is laid out
            // on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) list, 0);
            adapter.bindViewHolder(holder, position);
            row = holder.itemView;
        } else {
            row = ((ListView) list).getAdapter().getView(position, null, (ViewGroup) list);
        }
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        Menu menu = new PopupMenu(main, main.findViewById(R.id.container)).getMenu();
        // The activity fills a blank PopupMenu's Menu as its options panel, which lets the test
        // see which items it adds.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    @Test
    public void eachPageShowsLastWeekAgainstTheWeekBeforeAndUnpaidUsersSeeTheBanner() {
        openReport();
        assertEquals(ctx.getString(R.string.report_last_week), main.getTitle().toString());
        // Row 0 shows one day's 150 minutes and row 3 shows the 1050-minute week.
        assertEquals("2h 30m", row(R.id.rv_week_summary_mapbox, 0, R.id.txt_bar_min));
        assertEquals("17h 30m", row(R.id.rv_week_summary_mapbox, 3, R.id.txt_bar_min));
        assertEquals(View.GONE, main.findViewById(R.id.rl_report_inapp).getVisibility());
        // Without a subscription the pages after the first show the banner, and the history item
        // is not in the menu.
        assertNull(menu().findItem(R.id.menu_item_report_history));

        page(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_report_inapp).getVisibility());
        assertTrue(text(R.id.txt_report_weekly_minutes).endsWith("17h 30m"));
        // (1050 − 700) / 700 = 50%.
        assertEquals("Up +50% on the week before", text(R.id.device_usage_up_status));
        assertTrue(text(R.id.txt_report_weekly_unlocks).matches(".* 105 .*\\(\\+50%\\)"));
        page(2);
        assertEquals("1h", row(R.id.lv_report_app_usage, 0, R.id.txt_report_time));
        assertEquals("+50%", row(R.id.lv_report_app_usage, 0, R.id.txt_report_percentage));
        page(3);
        assertEquals("You walked 2h 30m this week(+50%)", text(R.id.txt_walk_time_report));
        assertEquals("You travelled 1h 30m(+50%)", text(R.id.txt_trvel_time_report));
        page(4);
        assertEquals("You spent 3h 0m(+50%) at Home", text(R.id.txt_report_home_time));
        page(5);
        assertEquals("8h 0m", text(R.id.txt_sleep_report_time));
    }

    @Test
    public void aWeekChosenInTheHistoryIsWhatThePagesShow() {
        // With the subscription flag set, the banner stays hidden and the history item appears.
        new SharedPrefs().putBoolean(ctx, "PREF_USER_SUBSCRIPTION", true);
        openReport();
        page(1);
        assertEquals(View.GONE, main.findViewById(R.id.rl_report_inapp).getVisibility());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.menu_item_report_history));
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportHistoryActivity.class.getName(), history.getComponent().getClassName());
        // The report is paused and stopped as if covered by the picker, then resumed once a week
        // is chosen.
        controller.pause().stop();

        ReportHistoryActivity picker = Robolectric.buildActivity(ReportHistoryActivity.class, history).setup().get();
        ListView weeks = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        weeks.performItemClick(null, 2, 2); // this week, last week, the week before last
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The title becomes that week's Monday in "MMM d" form followed by " Week".
        assertEquals(new SimpleDateFormat("MMM d", Locale.ENGLISH).format(weekBeforeLast) + " Week", main.getTitle().toString());
        assertEquals("1h 40m", row(R.id.rv_week_summary_mapbox, 0, R.id.txt_bar_min));
        page(1);
        assertTrue(text(R.id.txt_report_weekly_minutes).endsWith("11h 40m"));
        // The chosen week's 100 minutes a day show as "1h 40m". No rows exist for the week before
        // it, and the change reads +0%.
        assertEquals("Up +0% on the week before", text(R.id.device_usage_up_status));
    }

    @Test
    public void aRecycledAppRowShowsNoTimeOfThePreviousApp() {
        // The third row is an app with no minutes; the second an app no longer installed.
        AppUsageAdapter apps = new AppUsageAdapter(ctx, Arrays.asList("com.example.maps", "com.example.removed", "com.example.maps"),
                Arrays.asList(60, 30, 0), Arrays.asList(50, 10, 0));
        // One view is reused for every row, as a list does when it recycles.
        View row = apps.getView(0, null, null);
        // Row 2 has zero minutes, so its time stays blank instead of showing row 0's.
        assertEquals("", ((TextView) apps.getView(2, row, null).findViewById(R.id.txt_report_time)).getText().toString());
        apps.getView(0, row, null);
        // Row 1's package is not installed, so after row 0 both its time and its percentage come
        // out blank.
        apps.getView(1, row, null);
        assertEquals("", ((TextView) row.findViewById(R.id.txt_report_time)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.txt_report_percentage)).getText().toString());
    }

    @Test
    public void theSummaryIsSharedAsAPicture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Facebook SDK is initialised by its provider before the share button is pressed.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.vallerio.instant.FacebookInitProvider");
        openReport();
        main.findViewById(R.id.tr_share_summary).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and the image Uri is that intent's
        // stream extra.
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.vallerio.instant/images/instant_week.png", image.toString());
        main.findViewById(R.id.tr_share_fb).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theReportNotificationsOpenTheReportTheMidWeeklyOneOnThisWeek() {
        // Each pair holds the notification extra and the title the report should then show.
        String[][] notifications = {{"weekly_report", ctx.getString(R.string.report_last_week)},
                {"mid_weekly_report", ctx.getString(R.string.report_this_week)}};
        for (String[] notification : notifications) {
            ctx.sendBroadcast(new Intent(ctx, NotificationBroadcastReciverDailyLimit.class).putExtra("notification", notification[0]));
            shadowOf(Looper.getMainLooper()).idle();
            // The notification posted under id 1000 is read, and its PendingIntent's saved intent
            // is used to launch a new MainActivity.
            Intent tap = shadowOf(shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(1000).contentIntent).getSavedIntent();
            main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.id.navigation_report, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
            assertEquals(notification[1], main.getTitle().toString());
        }
    }
}

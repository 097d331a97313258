/*
 * Drives MainActivity into the Insights section under Robolectric, seeds HistoryRecord rows and
 * preferences, and reads the phone row's time and percent text from the chosen tab's fragment.
 * setUp resets the database singleton and runs AsyncTask work inline, so loading finishes while
 * the looper idles; one test collects that work instead and runs it after leaving the tab.
 * phoneRow builds the activity on first use and reuses it afterwards, which the history test
 * relies on to come back to the month tab. The month tests also cover the upgrade banner and the
 * history month picker.
 */
package com.vallerio.Insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.report.ReportHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

/** Each Insights tab compares its period's phone minutes with the period before. */
@RunWith(RobolectricTestRunner.class)
public class InsightsTest {
    private Context context;
    /**
     * Both stay null until phoneRow first builds the activity; JUnit makes a new test object for
     * each test, so nothing carries over.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The open helper is a static singleton; each test has its own database file.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        // Each AsyncTask body runs at once on the submitting thread instead of on a background
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts one HistoryRecord row; the date uses the app's own format and the minutes are stored
     * as text.
     */
    private void phoneMinutes(Calendar day, int minutes) {
        ContentValues values = new ContentValues();
        values.put("date", MyInstant.dateFormat.format(day.getTime()));
        values.put("minutes", String.valueOf(minutes));
        TrackerDatabase.getInstance(context).getWritableDatabase().insert("HistoryRecord", null, values);
    }

    /**
     * Works on a clone so the caller's calendar stays put; a negative count moves forward, as
     * daysAgo(weekStart, -6) does.
     */
    private static Calendar daysAgo(Calendar from, int days) {
        Calendar day = (Calendar) from.clone();
        day.add(Calendar.DAY_OF_YEAR, -days);
        return day;
    }

    /** Opens the Insights section on the given tab and returns the phone row (time, percent). */
    private String[] phoneRow(int tab, Class<? extends Fragment> page) {
        // Only the first call builds the activity and selects the tab; later calls ignore the tab
        // argument and read whatever page is showing.
        if (activity == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_insights);
            shadowOf(Looper.getMainLooper()).idle();
            ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        }
        // Idling through a simulated second also runs work posted with a delay before the row is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment insights = activity.getSupportFragmentManager().findFragmentById(R.id.myframe1);
        View view = null;
        // Picks the child fragment of the requested class; if none matches, view stays null.
        for (Fragment fragment : insights.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) view = fragment.getView();
        }
        View row = ((RecyclerView) view.findViewById(R.id.rv_insight_dashboard_fitness)).getChildAt(0);
        return new String[]{((TextView) row.findViewById(R.id.insight_txt_time)).getText().toString(),
                ((TextView) row.findViewById(R.id.txt_compared_percent)).getText().toString()};
    }

    private String hours(int h, int m) {
        // For example hours(2, 30) gives 2, the hour string, a space, 30 and the minute string,
        // the same shape as the row's time text.
        return h + context.getString(R.string.hour) + " " + m + context.getString(R.string.min);
    }

    @Test
    public void todayComparesWithYesterday() {
        // Today's figure comes from the PREF_TOTAL_MINUTES preference, not a row: 150 against
        // yesterday's 120 is +30/120 = +25%.
        new SharedPrefs().putLong(context, "PREF_TOTAL_MINUTES", 150);
        phoneMinutes(daysAgo(Calendar.getInstance(), 1), 120);
        String[] row = phoneRow(0, TodayFragment.class);
        assertEquals(hours(2, 30), row[0]);
        assertEquals("+25%", row[1]);
    }

    @Test
    public void yesterdayComparesWithTheDayBefore() {
        phoneMinutes(daysAgo(Calendar.getInstance(), 1), 120);
        phoneMinutes(daysAgo(Calendar.getInstance(), 2), 150);
        String[] row = phoneRow(1, InsightFragment4.class);
        assertEquals(hours(2, 0), row[0]);
        // 120 against 150 is -30/150 = -20%; the negative text carries a leading space.
        assertEquals(" -20%", row[1]);
    }

    /**
     * 300 minutes in the week from weekStart against 200 in the week before (the 500 a day
     * earlier lies outside it): 5h 0m, +50%.
     */
    private void assertWeekComparesFrom(Calendar weekStart) {
        phoneMinutes(weekStart, 200);
        // The negative count moves six days forward to the week's last day, so the week sums 200 +
        // 100 = 300 minutes.
        phoneMinutes(daysAgo(weekStart, -6), 100);
        phoneMinutes(daysAgo(weekStart, 7), 200);
        phoneMinutes(daysAgo(weekStart, 8), 500);
        String[] row = phoneRow(2, InsightFragment3.class);
        assertEquals(hours(5, 0), row[0]);
        assertEquals("+50%", row[1]);
    }

    @Test
    public void weekComparesWithThePreviousWeek() {
        // The tab's week starts on the day after the locale's first day of the week.
        Calendar weekStart = Calendar.getInstance();
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        weekStart.add(Calendar.DAY_OF_YEAR, 1);
        assertWeekComparesFrom(weekStart);
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void weekStartsOnMondayWhereTheLocaleWeekDoes() {
        Calendar weekStart = Calendar.getInstance();
        // Under the en-GB qualifier the locale week starts on Monday, and the tab's week is
        // expected to start on that Monday itself.
        assertEquals(Calendar.MONDAY, weekStart.getFirstDayOfWeek());
        weekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        assertWeekComparesFrom(weekStart);
    }

    @Test
    public void monthComparesWithThePreviousMonthAndOffersTheUpgrade() {
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DATE, 1);
        phoneMinutes(monthStart, 400);
        // One day before the first of this month is the last day of the previous month; setting
        // DATE to 1 then moves to that month's first day, so last month totals 200.
        Calendar lastMonth = daysAgo(monthStart, 1);
        phoneMinutes(lastMonth, 100);
        lastMonth.set(Calendar.DATE, 1);
        phoneMinutes(lastMonth, 100);
        String[] row = phoneRow(3, InsightFragment2.class);
        // 400 minutes is 6h 40m, and 400 against 200 is +100%.
        assertEquals(hours(6, 40), row[0]);
        assertEquals("+100%", row[1]);

        View banner = activity.findViewById(R.id.rl_report_inapp);
        // No subscription preference is set, and the banner is expected visible; its button starts
        // InAppBillingActivity.
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.findViewById(R.id.btn_report_inapp).performClick();
        assertEquals(InAppBillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheMonthTabBeforeItsFiguresLoadDrawsNothing() {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask bodies are queued here instead of run, so the month tab's load is still
        // pending when the section changes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        phoneRow(3, InsightFragment2.class);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the queued loads after the Insights fragments are gone; the index loop also reaches
        // loads queued while earlier ones run. The test passes if nothing throws.
        for (int i = 0; i < loads.size(); i++) loads.get(i).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMonthPickedInTheHistoryShowsOnTheMonthTab() {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DATE, 1);
        month.add(Calendar.MONTH, -2);
        phoneMinutes(month, 60);
        month.add(Calendar.MONTH, 1);
        phoneMinutes(month, 90);
        phoneRow(3, InsightFragment2.class);

        // The history menu item is expected to start exactly one activity, flagged with month set
        // to true.
        shadowOf(activity).clickMenuItem(R.id.menu_item_insight_history);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(true, intent.getBooleanExtra("month", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Pausing and stopping MainActivity mimics leaving it while the history screen is in
        // front.
        controller.pause().stop();
        ReportHistoryActivity history = Robolectric.buildActivity(ReportHistoryActivity.class, intent).setup().get();
        ListView months = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        // This month, last month and the month of the first record, newest first.
        assertEquals(3, months.getCount());
        // Position 1 is last month, which holds 90 minutes.
        shadowOf(months).performItemClick(1);
        // Restarting MainActivity returns to it; phoneRow then reuses it without reselecting the
        // tab.
        controller.restart().resume();

        String[] row = phoneRow(3, InsightFragment2.class);
        // The picked month shows its 90 minutes as 1h 30m, and 90 against the 60 of the month
        // before is +50%.
        assertEquals(hours(1, 30), row[0]);
        assertEquals("+50%", row[1]);
    }
}

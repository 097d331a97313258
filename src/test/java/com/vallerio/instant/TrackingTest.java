/*
 * Tests the background tracking. MainActivity starts ScreenService, and screen broadcasts update
 * time and unlock totals in SharedPrefs and in the hourly and daily tables. SleepTracker alarms
 * are covered: the ten-minute limit check and the 8pm-to-10am sleep window. The daily summary's
 * copy action is checked, as is a fitness figure edited the day before. Every test starts from a
 * fresh TrackerDatabase singleton. Alarms are fired through ShadowAlarmManager by matching an
 * extra of their saved intent, and the main looper is idled so that receivers and services handle
 * their work before the asserts.
 */
package com.vallerio.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.database.TrackerDatabase;
import app.notification.DailySummaryNotifier;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefs prefs = new SharedPrefs();
    /**
     * The shadow of the alarm manager is kept so that fire can list and trigger the scheduled
     * alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Before
    public void freshDatabase() {
        // Resets the singleton before each test, so every test's queries see only the rows that
        // test wrote.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
    }

    /**
     * The SQL must take exactly one argument, today's date in MyInstant.dateFormat, and select two
     * columns. Only the first row is read, which suits aggregates that always return one row.
     */
    private long[] today(String sql) {
        Cursor c = TrackerDatabase.getInstance(context).getReadableDatabase()
                .rawQuery(sql, new String[]{MyInstant.dateFormat.format(new Date())});
        c.moveToFirst();
        long[] row = {c.getLong(0), c.getLong(1)};
        c.close();
        return row;
    }

    /**
     * When several scheduled alarms carry the same extra value, the last match in the list is
     * fired; idling afterwards lets the receiver run.
     */
    private void fire(String extra, String value) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (value.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(extra))) {
                found = alarm;
            }
        }
        alarms.fireAlarm(found);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dashboardStartsTheTrackingService() {
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> started = new ArrayList<>();
        // Drains the started-service queue one intent at a time until it returns null, collecting
        // class names.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(ScreenService.class.getName()));
    }

    @Test
    public void screenBroadcastsRaiseMinutesUnlocksAndTheHour() {
        // startCommand with flags 0 and start id 1; the service must have shown a foreground
        // notification by then.
        ScreenService service = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The screen came on ten minutes ago (time before midnight belongs to yesterday).
        long start = System.currentTimeMillis() - 600000L;
        prefs.putLong(context, "PREF_START_TIMER", start);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Time before midnight is cut off. For example, at 00:04 a start at 23:54 is clamped to
        // midnight, giving 240 seconds instead of 600.
        long expected = (System.currentTimeMillis() - Math.max(start, midnight.getTimeInMillis())) / 1000;

        // The order is screen off, then on, then user present, which counts as one unlock.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        long seconds = prefs.getLong2(context, "PREF_TOTAL_ALL_MINUTES", 0L);
        assertEquals(expected, seconds, 2);
        // PREF_TOTAL_MINUTES is the seconds total divided by 60 with integer division, so 600
        // seconds becomes 10.
        assertEquals(seconds / 60, prefs.getLong2(context, "PREF_TOTAL_MINUTES", -1L));
        assertEquals("1", prefs.getString2(context, "SCREEN_UNLOCK_COUNT", "0"));
        // Summing over all of today's hourly rows gives the same seconds and one unlock, however
        // the time is split across hours.
        long[] hours = today("SELECT SUM(minutes), SUM(unlockCount) FROM HourlyTracking WHERE date=?");
        assertEquals(seconds, hours[0], 2);
        assertEquals(1, hours[1]);
        // The daily HistoryRecord row holds whole minutes, not seconds.
        long[] day = today("SELECT minutes, unlock_count FROM HistoryRecord WHERE date=?");
        assertEquals(seconds / 60, day[0]);
        assertEquals(1, day[1]);
    }

    @Test
    public void dailyLimitAlarmPostsTheLimitNotificationOnlyPastTheLimit() {
        SleepTracker.scheduleTenMinuteRepeat(context);
        // 600000 ms is the ten-minute repeat interval.
        assertEquals(600000L, alarms.peekNextScheduledAlarm().interval);
        // The limit is stored as the string "60". A total of 59 stays under it, so notification
        // 1555 is absent; a total of 61 is past it, so 1555 is posted.
        prefs.putString(context, "SPINNER_DAILY_LIMITE_SELECION_VALUE", "60");
        prefs.putLong(context, "PREF_TOTAL_MINUTES", 59L);
        fire("notification", "10_min_repeat");
        assertNull(shadowOf(notifications).getNotification(1555));

        prefs.putLong(context, "PREF_TOTAL_MINUTES", 61L);
        fire("notification", "10_min_repeat");
        assertNotNull(shadowOf(notifications).getNotification(1555));
    }

    @Test
    public void eightPmThenTenAmRecordOneNight() {
        SleepTracker.scheduleEightPmAlarm(context);
        SleepTracker.scheduleTenAmAlarm(context);
        // The 8pm alarm opens the sleep window before the start times are rewound.
        fire("alarm_time", "8pm");
        // As if the window had opened six hours ago with the screen going off then.
        long sixHoursAgo = System.currentTimeMillis() - 6 * 3600000L;
        // Both the sleep start and the still start are set six hours back, so the 10am alarm
        // records about 21600 seconds.
        prefs.putLong(context, "PREF_SLEEP_START_TIME", sixHoursAgo);
        prefs.putLong(context, "PREF_STILL_START_TIME", sixHoursAgo);
        fire("alarm_time", "10am");

        long[] night = today("SELECT COUNT(*), SUM(minutes) FROM sleepTimeHistory WHERE date=?");
        assertEquals(1, night[0]);
        // One row for today, with a 2-second tolerance for time passing during the test.
        assertEquals(6 * 3600, night[1], 2);
    }

    @Test
    public void copyActionPutsTheTextOnTheClipboard() throws Exception {
        DailySummaryNotifier.notifyDailySummary(context, "2 hr on the phone");
        // The summary is posted under id 1000, and its second action is the copy action.
        Notification summary = shadowOf(notifications).getNotification(1000);
        summary.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // The copied text is the summary with " via Instant" appended.
        assertEquals("2 hr on the phone via Instant", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aNewDayLetsGoogleFitUpdateAFigureEditedTheDayBefore() {
        String today = MyInstant.dateFormat.format(new Date());
        // A stale PREF_CURRENT_DATE together with PREF_WALKING_EDIT marks the 600 walking figure
        // as edited on a previous day.
        prefs.putString(context, "PREF_CURRENT_DATE", "Jan 1, 2020");
        prefs.putBoolean(context, "PREF_WALKING_EDIT", true);
        SleepTracker.saveFitnessHistory(context, 600, 0, 0, 0, 100, false, today);
        // The USER_PRESENT handled by a running ScreenService is where the new day is seen.
        Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        // After the new day, the save of 3000 is expected to replace the edited 600.
        SleepTracker.saveFitnessHistory(context, 3000, 0, 0, 0, 100, false, today);
        assertEquals(3000, today("SELECT walking_time, steps FROM fitHistory WHERE date=?")[0]);
    }
}

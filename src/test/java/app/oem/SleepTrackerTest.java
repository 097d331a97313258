/*
 * Exercises SleepTracker against a fresh tracker database: sleep seconds recorded per date and
 * read back, the minute and hour formatters, and the 7 PM coach broadcast, whose notification
 * depends on the recent HistoryRecord minutes.
 */
package app.oem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.vallerio.instant.MyInstant;
import com.vallerio.receiver.NotificationBroadcastReciverDailyLimit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.database.TrackerDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SleepTrackerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
    }

    @Test
    public void recordSleepSessionWritesANightAndAddsLaterPieces() {
        // 25200 s is 7 hours; a second session on the same date adds its 600 s to the stored
        // night, giving 25800.
        SleepTracker.recordSleepSession(context, 25200, "Mar 5, 2019", 0, 0);
        assertEquals(25200, SleepTracker.getSleepSeconds(context, "Mar 5, 2019"));
        SleepTracker.recordSleepSession(context, 600, "Mar 5, 2019", 0, 0);
        assertEquals(25800, SleepTracker.getSleepSeconds(context, "Mar 5, 2019"));
        // The default window, 08:00 PM to 10:00 AM, holds 14 hours; more is not sleep.
        SleepTracker.recordSleepSession(context, 50400, "Mar 6, 2019", 0, 0);
        // A 50400 s (14 hour) session on a new date leaves getSleepSeconds at -1 for that date.
        assertEquals(-1, SleepTracker.getSleepSeconds(context, "Mar 6, 2019"));
    }

    @Test
    public void formattersGiveMinutesAndDecimalHours() {
        // formatMinutesRounded takes seconds: 3600 gives 60, and 5430 (90.5 minutes) rounds up to
        // 91.
        assertEquals("60", SleepTracker.formatMinutesRounded(context, "3600"));
        assertEquals("91", SleepTracker.formatMinutesRounded(context, "5430"));
        // formatHoursDecimal takes minutes: 65 is 1.083 hours, shown to one decimal as 1.1 hr;
        // below 60 it keeps minutes, as 45m.
        assertEquals("1.1 hr", SleepTracker.formatHoursDecimal("65"));
        assertEquals("1.5 hr", SleepTracker.formatHoursDecimal("90"));
        assertEquals("45m", SleepTracker.formatHoursDecimal("45"));
    }

    @Test
    public void theSevenPmCoachComparesTheLatestDaysWithTheOlderOnes() {
        SQLiteDatabase db = TrackerDatabase.getInstance(context).getWritableDatabase();
        // Daily phone minutes, oldest first, ending today: equal days, then +50 % on the latest two.
        for (int[] minutes : new int[][]{{120, 120, 120, 120, 120, 120, 120, 120}, {120, 120, 100, 100, 100, 100, 160, 160}}) {
            // Clearing HistoryRecord keeps the first round's days out of the second round.
            db.delete("HistoryRecord", null, null);
            Calendar day = Calendar.getInstance();
            // Starting as many days back as there are values and adding one day before each insert
            // puts the last value on today.
            day.add(Calendar.DAY_OF_YEAR, -minutes.length);
            for (int m : minutes) {
                day.add(Calendar.DAY_OF_YEAR, 1);
                ContentValues row = new ContentValues();
                row.put("date", MyInstant.dateFormat.format(day.getTime()));
                row.put("minutes", String.valueOf(m));
                db.insert("HistoryRecord", null, row);
            }
            // The notification extra names the 7 PM coach; idling the main looper lets the
            // receiver handle the broadcast before the check.
            context.sendBroadcast(new Intent(context, NotificationBroadcastReciverDailyLimit.class).putExtra("notification", "7pm_daily_coach"));
            shadowOf(Looper.getMainLooper()).idle();
            // Notification id 1000 is expected only in the second round, where the latest two days
            // (160) rise above the older ones; eight flat days post nothing.
            assertEquals(minutes[7] == 160, shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1000) != null);
        }
    }
}

/*
 * Robolectric test that puts step, exercise and sleep records into the health data store, runs the
 * step, exercise and sleep sync classes against it, and then checks the rows they wrote to the
 * tracker database. Helpers build records, compute local times relative to today, and read the
 * long columns of the single row matching a date. The main looper is idled after the syncs so that
 * any work posted to it runs before the queries.
 */
package lib.core.health;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.vallerio.instant.MyInstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

import app.database.TrackerDatabase;

@RunWith(RobolectricTestRunner.class)
public class HealthSyncTest {

    /**
     * Values map by position to start_time, end_time, count, exercise_type and duration, and a
     * negative value leaves that field unset; record(t, -1, 1200) sets only start_time and count.
     * More than five values would index past names and throw.
     */
    private static HealthData record(long... fieldValues) {
        String[] names = {"start_time", "end_time", "count", "exercise_type", "duration"};
        HealthData data = new HealthData();
        for (int i = 0; i < fieldValues.length; i++) {
            if (fieldValues[i] >= 0) data.putLong(names[i], fieldValues[i]);
        }
        return data;
    }

    /**
     * Shifts the current local date by dayOffset days, then sets the clock to hour:minute with
     * seconds and milliseconds zeroed; todayAt(-1, 23, 0) is 23:00 yesterday.
     */
    private static long todayAt(int dayOffset, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * The date is bound as the only query argument. The test fails unless exactly one row matches,
     * and the named columns come back as longs in the order given.
     */
    private static long[] row(Context context, String sql, String date, String... columns) {
        SQLiteDatabase db = TrackerDatabase.getInstance(context).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, new String[]{date})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            long[] values = new long[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = c.getLong(c.getColumnIndex(columns[i]));
            return values;
        }
    }

    @Before
    public void freshDatabase() {
        // The open helper is a static singleton; each test has its own database file.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
    }

    @Test
    public void syncsWriteTodaysFitnessAndLastNightsSleepFromTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        // Records stamped a few hundred milliseconds before now count as today unless the test
        // starts just after midnight.
        long now = System.currentTimeMillis();
        HealthDataStore.insert(HealthStepSync.STEP_COUNT, record(now - 1000, -1, 1200));
        HealthDataStore.insert(HealthStepSync.STEP_COUNT, record(now - 500, -1, 300));
        // Yesterday's steps stay out of today's total.
        HealthDataStore.insert(HealthStepSync.STEP_COUNT, record(todayAt(-1, 12, 0), -1, 9999));
        HealthDataStore.insert(HealthExerciseSync.EXERCISE, record(now - 1000, -1, -1, HealthExerciseSync.TYPE_WALKING, 20 * 60000));
        HealthDataStore.insert(HealthExerciseSync.EXERCISE, record(now - 900, -1, -1, HealthExerciseSync.TYPE_WALKING, 10 * 60000));
        HealthDataStore.insert(HealthExerciseSync.EXERCISE, record(now - 800, -1, -1, HealthExerciseSync.TYPE_CYCLING, 5 * 60000));
        // Two parts of last night: 23:00-03:00 and 03:30-06:30, seven hours asleep.
        HealthDataStore.insert(HealthSleepSync.SLEEP, record(todayAt(-1, 23, 0), todayAt(0, 3, 0)));
        HealthDataStore.insert(HealthSleepSync.SLEEP, record(todayAt(0, 3, 30), todayAt(0, 6, 30)));

        HealthDataStore store = new HealthDataStore(context, null);
        new HealthStepSync(context).sync(store, context);
        new HealthExerciseSync(context).sync(store, context);
        new HealthSleepSync(context).sync(store, context);
        shadowOf(Looper.getMainLooper()).idle();

        String today = MyInstant.dateFormat.format(new Date());
        long[] fit = row(context, "SELECT * FROM fitHistory WHERE date=?", today,
                "steps", "walking_time", "running_time", "cycling_time");
        // 1200 + 300 from today's two step records; yesterday's 9999 stays out.
        assertEquals(1500, fit[0]);
        // Walking records hold 20 and 10 minutes in milliseconds, and the column is in seconds: 30
        // * 60 = 1800.
        assertEquals(30 * 60, fit[1]);
        // No running record was inserted, so running time is zero.
        assertEquals(0, fit[2]);
        // The single cycling record of 5 minutes gives 300 seconds.
        assertEquals(5 * 60, fit[3]);
        // The sleep row is dated by the day the night began, yesterday, even though it ended this
        // morning.
        String yesterday = MyInstant.dateFormat.format(new Date(todayAt(-1, 12, 0)));
        long[] sleep = row(context, "SELECT * FROM sleepTimeHistory WHERE date=?", yesterday,
                "minutes", "sleep_start_time", "wakeup_time");
        // 4 hours (23:00-03:00) plus 3 hours (03:30-06:30) is 25200 seconds; the half-hour gap
        // between parts is not counted.
        assertEquals(7 * 3600, sleep[0]);
        // The start is the first part's start and the wake-up time is the last part's end.
        assertEquals(todayAt(-1, 23, 0), sleep[1]);
        assertEquals(todayAt(0, 6, 30), sleep[2]);
    }
}

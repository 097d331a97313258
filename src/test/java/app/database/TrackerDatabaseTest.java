/*
 * Checks the tracker database under Robolectric: hourly rows add up per hour and only the latest
 * 24 hours survive, and a file made with the version 7 schema gains the columns that sleep,
 * fitness and unlock records need. Each test nulls the static instance field first, so getInstance
 * builds a new helper against that test's fresh database.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.oem.SleepTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerDatabaseTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The singleton outlives Robolectric's per-test application; start each test afresh.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
    }

    @Test
    public void recordHourlyAddsToTheHourAndKeepsTheLatest24Hours() {
        TrackerDatabase db = TrackerDatabase.getInstance(context);
        // Two calls for hour 0 (5 then 7 minutes, 1 then 2 unlocks) go to the same hour; the
        // pruning below drops that hour, so only the later check on hour 29 shows the adding.
        db.recordHourly(0, 5, 1);
        db.recordHourly(0, 7, 2);
        // Hours 0 to 29 make 30 distinct hours; keeping the latest 24 leaves hours 6 to 29, so
        // MIN(hour) is 6 and COUNT is 24.
        for (int hour = 1; hour < 30; hour++) {
            db.recordHourly(hour, hour, 0);
        }
        Cursor c = TrackerDatabase.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT MIN(hour), COUNT(*) FROM HourlyTracking", null);
        c.moveToFirst();
        assertEquals(6, c.getInt(0));
        assertEquals(24, c.getInt(1));
        c.close();

        db = TrackerDatabase.getInstance(context);
        // Hour 29 already holds 29 minutes and 0 unlocks, so adding 3 and 4 gives 32 and 4: both
        // columns add to the stored values rather than replace them.
        db.recordHourly(29, 3, 4);
        c = db.getReadableDatabase().rawQuery("SELECT minutes, unlockCount FROM HourlyTracking WHERE hour=29", null);
        c.moveToFirst();
        assertEquals(32, c.getInt(0));
        assertEquals(4, c.getInt(1));
        c.close();
    }

    @Test
    public void upgradeFromTheVersion7SchemaLetsSleepBeRecorded() {
        // Builds MyDB at version 7 with the older tables, which lack sleep_start_time,
        // wakeup_time, cycling_time and unlock_count; onUpgrade stays empty because this helper
        // never moves past version 7.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, "MyDB", null, 7) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table HistoryRecord( _id INTEGER PRIMARY KEY AUTOINCREMENT, date text, minutes text , percent text);");
                db.execSQL("create table fitHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT,total_activity_time INTEGER, walking_time INTEGER, traveling_time INTEGER , steps INTEGER,date text);");
                db.execSQL("create table HourlyTracking( _id INTEGER PRIMARY KEY AUTOINCREMENT,hour INTEGER,minutes INTEGER,unlockCount INTEGER);");
                db.execSQL("create table sleepTimeHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT,minutes INTEGER,date text);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening the database writes the version 7 file, and closing it lets TrackerDatabase open
        // that same file next and run its own upgrade.
        old.getWritableDatabase();
        old.close();

        // 25200 s is 7 hours; the start and wake-up times 1000 and 2000 must come back unchanged
        // from the new columns.
        SleepTracker.recordSleepSession(context, 25200, "Mar 5, 2019", 1000L, 2000L);
        SleepTracker.saveFitnessHistory(context, 60, 0, 120, 0, 100, false, "Mar 5, 2019");

        SQLiteDatabase db = TrackerDatabase.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT minutes, sleep_start_time, wakeup_time FROM sleepTimeHistory WHERE date='Mar 5, 2019'", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(25200, c.getInt(0));
        assertEquals(1000L, c.getLong(1));
        assertEquals(2000L, c.getLong(2));
        c.close();
        c = db.rawQuery("SELECT cycling_time FROM fitHistory WHERE date='Mar 5, 2019'", null);
        c.moveToFirst();
        assertEquals(120, c.getInt(0));
        c.close();
        // rawQuery compiles the statement at once, so this throws if the upgrade did not add
        // unlock_count; no row needs reading.
        c = db.rawQuery("SELECT unlock_count FROM HistoryRecord", null);
        c.close();
    }
}

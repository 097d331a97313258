package app.oem;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.database.TrackerDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        SleepTracker.recordSleepSession(context, 25200, "Mar 5, 2019", 0, 0);
        assertEquals(25200, SleepTracker.getSleepMinutes(context, "Mar 5, 2019"));
        SleepTracker.recordSleepSession(context, 600, "Mar 5, 2019", 0, 0);
        assertEquals(25800, SleepTracker.getSleepMinutes(context, "Mar 5, 2019"));
        // The default window, 08:00 PM to 10:00 AM, holds 14 hours; more is not sleep.
        SleepTracker.recordSleepSession(context, 50400, "Mar 6, 2019", 0, 0);
        assertEquals(-1, SleepTracker.getSleepMinutes(context, "Mar 6, 2019"));
    }

    @Test
    public void formattersGiveMinutesAndDecimalHours() {
        assertEquals("60", SleepTracker.formatMinutesRounded(context, "3600"));
        assertEquals("91", SleepTracker.formatMinutesRounded(context, "5430"));
        assertEquals("1.1 hr", SleepTracker.formatHoursDecimal("65"));
        assertEquals("1.5 hr", SleepTracker.formatHoursDecimal("90"));
        assertEquals("45m", SleepTracker.formatHoursDecimal("45"));
    }
}

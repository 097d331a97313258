/*
 * Drives the phone and sleep goals through their screens, each test against a fresh
 * TrackerDatabase. A goal typed into TimeSetterActivity is checked and saved to SharedPrefs, and
 * the save opens GoalsHistoryActivity. MainActivity's goals section then reads the goal and the
 * day's usage back. setUp puts 45 minutes of phone use for today into HistoryRecord, so a goal of
 * 60 gives 45/60 and 75% wherever it shows. goalsSection and savePhoneGoal are the two ways in
 * that the tests share.
 */
package com.vallerio.goals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class GoalsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The open helper is a static singleton; each test has its own database file.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        // Today's row, dated in the same format the screens use, with 45 minutes of phone use.
        values.put("date", MyInstant.dateFormat.format(new Date()));
        values.put("minutes", "45");
        TrackerDatabase.getInstance(context).getWritableDatabase().insert("HistoryRecord", null, values);
    }

    private MainActivity goalsSection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_goals);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Saves the phone goal text in TimeSetterActivity and returns the history screen it opens. */
    private GoalsHistoryActivity savePhoneGoal(String text) {
        TimeSetterActivity setter = Robolectric.buildActivity(TimeSetterActivity.class,
                new Intent(context, TimeSetterActivity.class).putExtra("phone", true)).setup().get();
        ((EditText) setter.findViewById(R.id.edit_goal)).setText(text);
        setter.findViewById(R.id.btn_save_goal).performClick();
        // The save starts the history screen, which is then built from that same intent so it sees
        // the "phone" extra.
        Intent next = shadowOf(setter).getNextStartedActivity();
        assertEquals(true, next.getBooleanExtra("phone", false));
        return Robolectric.buildActivity(GoalsHistoryActivity.class, next).setup().get();
    }

    @Test
    public void phoneGoalShowsInGoalsAndInItsHistory() {
        ListView list = savePhoneGoal("60").findViewById(R.id.list_goals_history);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // 45 minutes against a goal of 60: 45 * 100 / 60 = 75.
        assertEquals("45/60", ((TextView) row.findViewById(R.id.goals_history_min)).getText().toString());
        assertEquals("75%", ((TextView) row.findViewById(R.id.goals_history_percent)).getText().toString());

        MainActivity activity = goalsSection();
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.progressPhone)).getProgress());
        assertEquals("45/60 " + context.getString(R.string.minutes_today),
                ((TextView) activity.findViewById(R.id.txtPhoneMax)).getText().toString());
    }

    @Test
    public void anEmptyGoalClearsTheGoal() {
        // A goal is set first, so that clearing it can be seen.
        new SharedPrefs().putString(context, "PREF_PHONE_GOAL", "60");
        ListView list = savePhoneGoal("").findViewById(R.id.list_goals_history);
        // The empty text is stored as "0", not removed.
        assertEquals("0", new SharedPrefs().getString2(context, "PREF_PHONE_GOAL", null));
        // A goal of 0 is no goal: no history row, and the card invites to set one.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.phone_usage_string_default),
                ((TextView) goalsSection().findViewById(R.id.txtPhoneMax)).getText().toString());
    }

    @Test
    public void aGoalThatIsNotANumberIsNotSaved() {
        new SharedPrefs().putString(context, "PREF_PHONE_GOAL", "60");
        TimeSetterActivity setter = Robolectric.buildActivity(TimeSetterActivity.class,
                new Intent(context, TimeSetterActivity.class).putExtra("phone", true)).setup().get();
        ((EditText) setter.findViewById(R.id.edit_goal)).setText("1a");
        setter.findViewById(R.id.btn_save_goal).performClick();
        assertEquals("60", new SharedPrefs().getString2(context, "PREF_PHONE_GOAL", null));
        assertNull(shadowOf(setter).getNextStartedActivity());
    }

    @Test
    public void aShortNightShowsInFractionalHours() {
        SharedPrefs prefs = new SharedPrefs();
        // The sleep card is checked with the subscription flag on and a goal of 8 hours.
        prefs.putBoolean(context, "PREF_USER_SUBSCRIPTION", true);
        prefs.putString(context, "PREF_SLEEP_GOAL", "8");
        // The night is dated yesterday, and the card is still expected to count it.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        ContentValues night = new ContentValues();
        night.put("date", MyInstant.dateFormat.format(yesterday.getTime()));
        // The minutes column is read as seconds here: 1800 shows as 0.5 of an hour, and 0.5 / 8 =
        // 6.25%, so the bar holds 6.
        night.put("minutes", 1800);
        TrackerDatabase.getInstance(context).getWritableDatabase().insert("sleepTimeHistory", null, night);

        MainActivity activity = goalsSection();
        assertEquals(6, ((ProgressBar) activity.findViewById(R.id.progressSleep)).getProgress());
        // Formatting 0.5f with the same "%.2f" keeps the expected decimal separator that of the
        // default locale.
        assertEquals(String.format("%.2f", 0.5f) + "/8 " + context.getString(R.string.hours_today),
                ((TextView) activity.findViewById(R.id.txtSleepMax)).getText().toString());
    }

    @Test
    public void anUnpaidUsersStepCardLeadsToBilling() {
        MainActivity activity = goalsSection();
        // No subscription flag is set in this test, so the step card opens InAppBillingActivity.
        activity.findViewById(R.id.bikeUsageCard).performClick();
        assertEquals(InAppBillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Lists saved goals, for the metric or metrics chosen by the boolean extras "phone", "steps" and
 * "sleep". onCreate reads all usage_goal rows, largest _id first. For each enabled metric with a
 * non-zero goal, it looks up the value recorded for the matching date in HistoryRecord, fitHistory
 * or sleepTimeHistory, stores it on a GoalHistory and adds the record. All database work runs
 * synchronously in onCreate. The cursors, database and helper are closed before GoalHistoryAdapter
 * is attached with the same three flags.
 */
package com.vallerio.goals;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.database.TrackerDatabase;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;

public class GoalsHistoryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ActionBar actionBar;
    private Intent intent;

    private ListView listView;
    private ArrayList<GoalHistory> records;
    private GoalHistoryAdapter adapter;
    private SQLiteOpenHelper dbHelper;
    /**
     * Opened and closed within onCreate, so it is not usable from other methods.
     */
    private SQLiteDatabase database;
    private Cursor cursor;
    /**
     * Reused for each per-metric lookup and closed right after each one.
     */
    private Cursor historyCursor;

    private Boolean trackPhone;
    private Boolean trackSteps;
    private Boolean trackSleep;

    /**
     * Kept as a String because HistoryRecord minutes are read as text and then parsed.
     */
    private String lastMinutes;
    private int lastSteps;
    private int lastSleep;

    @Override
    public void onBackPressed() {
        // Finishes directly without setting a result.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goals_history);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.list_goals_history);
        records = new ArrayList<>();

        // Retrieving values from intent
        intent = getIntent();
        // Missing extras default to false, and with all three false no record is added and the
        // list stays empty.
        trackPhone = intent.getBooleanExtra("phone", false);
        trackSteps = intent.getBooleanExtra("steps", false);
        trackSleep = intent.getBooleanExtra("sleep", false);

        // Getting all goals from database
        dbHelper = new TrackerDatabase(this, "MyDB", null, 1);
        database = dbHelper.getWritableDatabase();
        // Ordering by descending _id puts the row with the highest id at the top of the list.
        cursor = database.query("usage_goal", null, null, null, null, null, "_id DESC");
        Integer idIndex = cursor.getColumnIndex("_id");
        Integer dateIndex = cursor.getColumnIndex("date");
        Integer phoneIndex = cursor.getColumnIndex("phone_goal");
        Integer stepsIndex = cursor.getColumnIndex("steps_goal");
        Integer sleepIndex = cursor.getColumnIndex("sleep_goal");

        records.clear();
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(idIndex);
                String date = cursor.getString(dateIndex);
                int phone_goal = cursor.getInt(phoneIndex);
                int steps_goal = cursor.getInt(stepsIndex);
                int sleep_goal = cursor.getInt(sleepIndex);

                GoalHistory record = new GoalHistory();
                record.setId(id);
                record.setDate(date);

                if (trackPhone) {
                    // The title is set inside the loop, so it changes only when at least one goal
                    // row exists; otherwise the layout's default title remains.
                    actionBar.setTitle(R.string.phone_usage_history);
                    // A goal row with phone_goal equal to 0 is left out of the phone list.
                    if (phone_goal != 0) {
                        record.setPhoneGoal(phone_goal);
                        historyCursor = database.rawQuery("SELECT * FROM HistoryRecord WHERE date = ?",
                                new String[]{String.valueOf(date)});
                        Integer minutesIndex = historyCursor.getColumnIndex("minutes");
                        // If several history rows share the date, the loop keeps the last one's
                        // value. If none match, the usage is never set on the record.
                        if (historyCursor.moveToFirst()) {
                            do {
                                lastMinutes = historyCursor.getString(minutesIndex);
                                // Integer.parseInt throws NumberFormatException if a stored
                                // minutes value is not a whole number.
                                record.setPhoneUsage(Integer.parseInt(lastMinutes));
                            } while (historyCursor.moveToNext());
                        }
                        historyCursor.close();
                        records.add(record);
                    }
                }
                if (trackSteps) {
                    actionBar.setTitle(R.string.step_count_history);
                    if (steps_goal != 0) {
                        record.setStepsGoal(steps_goal);
                        historyCursor = database.rawQuery("SELECT * FROM fitHistory WHERE date = ?",
                                new String[]{String.valueOf(date)});
                        Integer stepIndex = historyCursor.getColumnIndex("steps");
                        if (historyCursor.moveToFirst()) {
                            do {
                                lastSteps = historyCursor.getInt(stepIndex);
                                record.setSteps(lastSteps);
                            } while (historyCursor.moveToNext());
                        }
                        historyCursor.close();
                        records.add(record);
                    }
                }
                if (trackSleep) {
                    actionBar.setTitle(R.string.sleep_time_goal);
                    // Sleep is recorded against the previous day's date (as GoalsFragment reads
                    // it), so each goal row is matched with the day before its own date.
                    Calendar c = Calendar.getInstance();
                    // The goal date must match MyInstant.dateFormat. Calendar.add moves back
                    // across month and year boundaries, so a goal dated the first of a month is
                    // matched with sleep stored for the last day of the previous month.
                    c.setTime(MyInstant.dateFormat.parse(date, new ParsePosition(0)));
                    c.add(Calendar.DAY_OF_YEAR, -1);
                    String sleepDate = MyInstant.dateFormat.format(c.getTimeInMillis());
                    if (sleep_goal != 0) {
                        record.setSleepGoal(sleep_goal);
                        historyCursor = database.rawQuery("SELECT * FROM sleepTimeHistory WHERE date = ?",
                                new String[]{sleepDate});
                        Integer sleepMinutesIndex = historyCursor.getColumnIndex("minutes");
                        // Logs, at error level, how many sleep rows match the previous day.
                        Log.e("GoalsHistoryActivity", String.valueOf(historyCursor.getCount()));
                        if (historyCursor.moveToFirst()) {
                            do {
                                lastSleep = historyCursor.getInt(sleepMinutesIndex);
                                record.setSleepTime(lastSleep);
                            } while (historyCursor.moveToNext());
                        }
                        historyCursor.close();
                        records.add(record);
                    }
                }

            } while (cursor.moveToNext());
        }
        // The goal cursor is closed before the database and then the helper, after all records
        // have been built.
        cursor.close();
        database.close();
        dbHelper.close();

        // The three flags are passed on so the adapter can tell which metric each row shows.
        adapter = new GoalHistoryAdapter(this, records, trackPhone, trackSteps, trackSleep);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed, which finishes the activity.
                onBackPressed();
                return true;
        }

        if (super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

}

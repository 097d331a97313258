/*
 * Edits one daily goal. onCreate picks the goal kind from the first true boolean extra, checking
 * "phone" then "steps" and falling back to sleep, and fills the field from that goal's preference.
 * Saving parses the field, stores it, rewrites today's usage_goal row with all three current goals
 * and then hands over to GoalsHistoryActivity.
 */
package com.vallerio.goals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

/**
 * Sets the goal named by the boolean extra "phone" (minutes), "steps" or "sleep" (hours). Saving
 * stores the preference ("0", also for an empty field, means no goal), records today's goals in
 * usage_goal and goes on to GoalsHistoryActivity with the same extra.
 */
public class TimeSetterActivity extends AppCompatActivity {
    /**
     * extra is passed on to GoalsHistoryActivity; prefKey is the one preference this screen reads
     * and writes.
     */
    private String extra, prefKey;
    private EditText goalText;
    private SharedPrefs prefs = new SharedPrefs();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setter);
        Intent intent = getIntent();
        TextView unitText = findViewById(R.id.txt_goal_unit);
        if (intent.getBooleanExtra("phone", false)) {
            extra = "phone";
            prefKey = "PREF_PHONE_GOAL";
            setTitle(R.string.phone_usage_goal);
            unitText.setText(R.string.mins);
        } else if (intent.getBooleanExtra("steps", false)) {
            extra = "steps";
            prefKey = "PREF_STEPS_GOAL";
            setTitle(R.string.step_count_goal);
            unitText.setText(R.string.steps);
        } else {
            extra = "sleep";
            prefKey = "PREF_SLEEP_GOAL";
            setTitle(R.string.sleep_time_goal);
            unitText.setText(R.string.hours);
        }
        goalText = findViewById(R.id.edit_goal);
        // A stored "0" means no goal, so the field is left empty rather than showing 0.
        String goal = prefs.getString2(this, prefKey, "0");
        if (!goal.equals("0")) {
            goalText.setText(goal);
        }
        findViewById(R.id.btn_save_goal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGoal();
            }
        });
    }

    private void saveGoal() {
        String text = goalText.getText().toString().trim();
        // Normalised so that "00" is stored as "0", the value every reader treats as no goal.
        String goal;
        try {
            // Example: " 045 " trims and parses to 45 and is stored as "45", and an empty field
            // stores "0"; "4.5", "abc" or a number too large for an int throws, so nothing is
            // saved and focus returns to the field.
            goal = String.valueOf(text.isEmpty() ? 0 : Integer.parseInt(text));
        } catch (NumberFormatException e) {
            goalText.requestFocus();
            return;
        }
        prefs.putString(this, prefKey, goal);

        long now = System.currentTimeMillis();
        String today = MyInstant.dateFormat.format(now);
        ContentValues values = new ContentValues();
        values.put("date", today);
        values.put("long_date", now);
        // All three goals are read back from preferences, including the one just saved, so the row
        // records every goal in force and not only the one edited here.
        values.put("phone_goal", Integer.parseInt(prefs.getString2(this, "PREF_PHONE_GOAL", "0")));
        values.put("steps_goal", Integer.parseInt(prefs.getString2(this, "PREF_STEPS_GOAL", "0")));
        values.put("sleep_goal", Integer.parseInt(prefs.getString2(this, "PREF_SLEEP_GOAL", "0")));
        SQLiteDatabase db = TrackerDatabase.getInstance(this).getWritableDatabase();
        // One row per day holds the goals in force that day.
        if (db.update("usage_goal", values, "date = ?", new String[]{today}) == 0) {
            // An update count of 0 means today has no row yet, and the insert creates it with the
            // same values.
            db.insert("usage_goal", null, values);
        }

        Intent history = new Intent(this, GoalsHistoryActivity.class);
        history.putExtra(extra, true);
        startActivity(history);
        // finish takes this screen off the back stack, so Back from the history does not return to
        // the editor.
        finish();
    }
}

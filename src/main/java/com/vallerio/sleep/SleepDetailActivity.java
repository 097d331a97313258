/*
 * Looks up one sleepTimeHistory row by _id and fills four text views. They show the date as
 * stored, the total converted from seconds to whole minutes, and the start and wake-up times
 * formatted from millisecond strings. Any missing value shows the not-tracked text instead.
 */
package com.vallerio.sleep;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import app.database.TrackerDatabase;
import app.oem.SleepTracker;

/**
 * Shows one night of sleepTimeHistory: the row whose _id is the String extra SLEEP_SELECTED_ID
 * (SleepHistoryFragment's list). "minutes" holds seconds; the start and wake-up times are ms.
 */
public class SleepDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Cursor cursor = TrackerDatabase.getInstance(this).getWritableDatabase().rawQuery(
                "SELECT * FROM sleepTimeHistory WHERE _id=?",
                new String[]{getIntent().getStringExtra("SLEEP_SELECTED_ID")});
        // With no matching row, the views keep whatever the layout gives them.
        if (cursor.moveToFirst()) {
            String notTracked = getString(R.string.not_tracked);
            // Columns are read as strings, so a SQL NULL comes back as null and can be told apart
            // from zero. 27000 seconds shows as 450 minutes, and integer division drops any
            // leftover seconds.
            String seconds = cursor.getString(cursor.getColumnIndex("minutes"));
            String start = cursor.getString(cursor.getColumnIndex("sleep_start_time"));
            String wakeup = cursor.getString(cursor.getColumnIndex("wakeup_time"));
            ((TextView) findViewById(R.id.txt_sleep_detail_date)).setText(cursor.getString(cursor.getColumnIndex("date")));
            ((TextView) findViewById(R.id.txt_sleep_detail_total)).setText(seconds == null ? notTracked
                    : SleepTracker.formatMinutesLong(this, Integer.parseInt(seconds) / 60));
            ((TextView) findViewById(R.id.txt_sleep_detail_start)).setText(getString(R.string.sleep_detail_start,
                    start == null ? notTracked : MyInstant.timeFormat.format(Long.parseLong(start))));
            ((TextView) findViewById(R.id.txt_sleep_detail_wakeup)).setText(getString(R.string.sleep_detail_wakeup,
                    wakeup == null ? notTracked : MyInstant.timeFormat.format(Long.parseLong(wakeup))));
        }
        cursor.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and only closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

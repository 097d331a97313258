/*
 * Lets the user set three sleep preferences, a sleep-after time, a wake-up-before time and the
 * minutes it takes to fall asleep, kept through SharedPrefs as "hh:mm a" strings or a bare minute
 * count. onCreate sets up the toolbar, initViews shows the stored values, and onClick opens a time
 * picker or a list dialog depending on the row tapped. Each time picker checks the chosen time
 * against the other stored time and saves only when they are at least 120 minutes apart around the
 * clock. A save also stores the hour and reschedules an alarm through SleepTracker, and then
 * refreshes the row's text.
 */
package com.vallerio.sleep;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.google.android.material.snackbar.Snackbar;

import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Sleep Setting Screen
 */

public class SleepSettingActivity extends AppCompatActivity implements View.OnClickListener{

    private SharedPrefs preferences = new SharedPrefs();
    private Toolbar toolbar;

    private LinearLayout sleepAfterLayout, wakeUpBeforeLayout, fallSleepLayout;
    private TextView sleepAfterText, wakeUpBeforeText, fallSleepText;
    /**
     * Set in onCreate and read inside the dialog listeners, so it is only valid after onCreate.
     */
    private Context context;


    /**
     * An English locale keeps the AM/PM markers identical when storing and parsing, whatever the
     * device language is.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

    private void initViews() {
        sleepAfterLayout = (LinearLayout) findViewById(R.id.ll_sleep_after_stng);
        wakeUpBeforeLayout = (LinearLayout) findViewById(R.id.ll_wake_up_before_stng);
        fallSleepLayout = (LinearLayout) findViewById(R.id.ll_time_to_fall_sleep_stng);

        sleepAfterText = (TextView) findViewById(R.id.sub_txt_sleep_after_stng);
        wakeUpBeforeText = (TextView) findViewById(R.id.sub_txt_wake_up_before_stng);
        fallSleepText = (TextView) findViewById(R.id.sub_txt_time_to_fall_sleep_stng);

        // The defaults from MyInstant show until a time has been saved.
        sleepAfterText.setText(preferences.getString2(this, "PREF_SLEEP_AFTER_TIME", MyInstant.defaultSleepAfterTime));
        wakeUpBeforeText.setText(preferences.getString2(this, "PREF_WAKE_UP_BEFORE_TIME", MyInstant.defaultWakeUpBeforeTime));
        // The stored value is a bare number, and the localized minute word is appended for
        // display.
        fallSleepText.setText(preferences.getString2(this,"PREF_TIME_FALL_SLEEP","10 ")+getResources().getString(R.string.minute));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sleep_after_stng:

                // The stored time seeds the picker; if parsing fails, the calendar stays at the
                // current time.
                String getTime = preferences.getString2(this, "PREF_SLEEP_AFTER_TIME", MyInstant.defaultSleepAfterTime);

                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTime(timeFormat.parse(getTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The picker takes 24-hour fields but is shown in 12-hour mode because of the
                // false argument.
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                TimePickerDialog mTimePicker = new TimePickerDialog(SleepSettingActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        // Both times in the check below are placed on today's date, and the gap
                        // is taken the shorter way round the clock, across midnight if needed.
                        Calendar updateTimeCal = Calendar.getInstance();
                        // Only hour and minute are changed, so the chosen time lands on today's
                        // date.
                        updateTimeCal.set(Calendar.HOUR_OF_DAY, selectedHour);
                        updateTimeCal.set(Calendar.MINUTE, selectedMinute);
                        // The hour is written together with the time string below, only when the
                        // gap check passes.

                        Calendar calendar1 = Calendar.getInstance();
                        Calendar calendar2 = Calendar.getInstance();

                        try
                        {
                            // The wake time is parsed only to copy its hour and minute onto
                            // today's date in calendar1.
                            calendar2.setTime(timeFormat.parse(preferences.getString2(context, "PREF_WAKE_UP_BEFORE_TIME", MyInstant.defaultWakeUpBeforeTime)));
                            calendar1.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
                            calendar1.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        // Gap in whole minutes, e.g. sleep 11:00 PM and wake 7:00 AM gives 480,
                        // while 8:30 AM against 7:00 AM gives 90.
                        long difference = updateTimeCal.getTimeInMillis() - calendar1.getTimeInMillis();
                        // Integer division gives whole minutes, and the absolute value ignores
                        // which time comes first.
                        difference = (Math.abs(difference/(1000 * 60)));
                        // Takes the shorter way round the clock: a raw gap of 960 minutes becomes
                        // 1440 - 960 = 480.
                        difference = Math.min(difference, 24 * 60 - difference);

                        // Saves only when the gap is at least 120 minutes; otherwise a snackbar
                        // explains the minimum.
                        if(difference > 119)
                        {
                            preferences.putLong(SleepSettingActivity.this,"PREF_SLEEP_AFTER_HR",updateTimeCal.get(Calendar.HOUR_OF_DAY));
                            preferences.putString(SleepSettingActivity.this,"PREF_SLEEP_AFTER_TIME", timeFormat.format(updateTimeCal.getTime()));
                            // Runs after both preferences are written, so the alarm is rescheduled
                            // once the new values are stored.
                            SleepTracker.scheduleEightPmAlarm(context);
                            sleepAfterText.setText(preferences.getString2(SleepSettingActivity.this, "PREF_SLEEP_AFTER_TIME", MyInstant.defaultSleepAfterTime));
                        }
                        else
                        {
                            Snackbar snackbar = Snackbar
                                    .make(v, getString(R.string.sleep_min_time), Snackbar.LENGTH_LONG);
                            // Colours the snackbar background.
                            snackbar.getView().setBackgroundColor(Color.parseColor("#00bcd4"));
                            snackbar.show();
                        }
                    }
                }, hour, minute, false);

                mTimePicker.show();
                break;
            // Mirrors the sleep-after case with the roles swapped: the new wake time is checked
            // against the stored sleep-after time.
            case R.id.ll_wake_up_before_stng:
                String getActiveTime = preferences.getString2(this, "PREF_WAKE_UP_BEFORE_TIME", MyInstant.defaultWakeUpBeforeTime);
                Calendar calendar1 = Calendar.getInstance();
                try {
                    calendar1.setTime(timeFormat.parse(getActiveTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                int hour1 = calendar1.get(Calendar.HOUR_OF_DAY);
                int minute1 = calendar1.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker1 = new TimePickerDialog(SleepSettingActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        Calendar updateTimeCal = Calendar.getInstance();
                        updateTimeCal.set(Calendar.HOUR_OF_DAY, selectedHour);
                        updateTimeCal.set(Calendar.MINUTE, selectedMinute);


                        Calendar calendar1 = Calendar.getInstance();
                        Calendar calendar2 = Calendar.getInstance();

                        try
                        {
                            calendar2.setTime(timeFormat.parse(preferences.getString2(context, "PREF_SLEEP_AFTER_TIME", MyInstant.defaultSleepAfterTime)));
                            calendar1.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
                            calendar1.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        long difference = updateTimeCal.getTimeInMillis() - calendar1.getTimeInMillis();
                        difference = (Math.abs(difference/(1000 * 60)));
                        // Same shortest-gap rule: 11:00 PM against 6:30 AM gives 450 minutes.
                        difference = Math.min(difference, 24 * 60 - difference);

                        if(difference > 119)
                        {
                            preferences.putLong(SleepSettingActivity.this,"PREF_WAKE_UP_BEFORE_HR",updateTimeCal.get(Calendar.HOUR_OF_DAY));
                            preferences.putString(SleepSettingActivity.this,"PREF_WAKE_UP_BEFORE_TIME", timeFormat.format(updateTimeCal.getTime()));
                            // A wake-time change reschedules the other SleepTracker alarm.
                            SleepTracker.scheduleTenAmAlarm(context);
                            wakeUpBeforeText.setText(preferences.getString2(SleepSettingActivity.this, "PREF_WAKE_UP_BEFORE_TIME", MyInstant.defaultWakeUpBeforeTime));
                        }
                        else
                        {
                            Snackbar snackbar = Snackbar
                                    .make(v, getString(R.string.sleep_min_time), Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(Color.parseColor("#00bcd4"));
                            snackbar.show();
                        }
                    }
                }, hour1, minute1, false);

                mTimePicker1.show();
                break;
            case R.id.ll_time_to_fall_sleep_stng:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The five choices map to 10 times (index + 1) minutes.
                builder.setItems(new String[]{"10 min","20 min","30 min","40 min","50 min"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Falls back to 10 if the index is outside the five cases.
                        int minute = 10;
                        switch (which)
                        {
                            case 0:
                                minute = 10;
                                break;
                            case 1:
                                minute = 20;
                                break;
                            case 2:
                                minute = 30;
                                break;
                            case 3:
                                minute = 40;
                                break;
                            case 4:
                                minute = 50;
                                break;
                        }
                        // Stored as a bare number string, the same form initViews reads.
                        preferences.putString(SleepSettingActivity.this,"PREF_TIME_FALL_SLEEP",""+minute);
                        // Changing the fall-asleep time reschedules the same alarm as a
                        // sleep-after change.
                        SleepTracker.scheduleEightPmAlarm(context);
                        fallSleepText.setText(preferences.getString2(SleepSettingActivity.this, "PREF_TIME_FALL_SLEEP", minute+"")+" min");
                    }
                });
                builder.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_setting);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getResources().getString(R.string.sleep_setting));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must be set before any listener runs, because the pickers read preferences and schedule
        // alarms through it.
        context = SleepSettingActivity.this;

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(this.getResources().getColor(R.color.actionbar_primary_color));
        }
        initViews();

        // The activity is the single click listener for all three rows and dispatches on view id.
        sleepAfterLayout.setOnClickListener(this);
        wakeUpBeforeLayout.setOnClickListener(this);
        fallSleepLayout.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button.
                onBackPressed();
                return true;
        }
        // Any other menu item is left unhandled.
        return false;
    }
}

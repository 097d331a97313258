package com.vallerio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallerio.instant.MyInstant;

import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.util.Date;

/**
 * SleepTracker's two daily alarms: "8pm" (one minute before the sleep-after time) opens the
 * night's sleep window, "10am" (the wake-up-before time) closes it. The night's sleep is the time
 * the screen stays off inside the window, added to sleepTimeHistory under the date the window
 * opened.
 */
public class SleepingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPrefs prefs = new SharedPrefs();
        String alarmTime = intent.getStringExtra("alarm_time");
        if ("8pm".equals(alarmTime)) {
            prefs.putString(context, "PREF_STILL_START_DATE", MyInstant.dateFormat.format(new Date()));
            prefs.putLong(context, "PREF_SLEEP_START_TIME", System.currentTimeMillis());
        } else if ("10am".equals(alarmTime)) {
            recordStillTime(context);
            prefs.putLong(context, "PREF_SLEEP_START_TIME", 0L);
        }
    }

    /**
     * Adds the screen-off time that ends now (since PREF_STILL_START_TIME, which ScreenService
     * sets when the screen goes off) to the open window's night.
     */
    public static void recordStillTime(Context context) {
        SharedPrefs prefs = new SharedPrefs();
        long windowStart = prefs.getLong2(context, "PREF_SLEEP_START_TIME", 0L);
        long stillStart = prefs.getLong2(context, "PREF_STILL_START_TIME", 0L);
        if (windowStart > 0L && stillStart > 0L) {
            int seconds = (int) ((System.currentTimeMillis() - Math.max(windowStart, stillStart)) / 1000);
            if (seconds > 0) {
                SleepTracker.recordSleepSession(context, seconds, "", 0L, 0L);
            }
        }
    }
}

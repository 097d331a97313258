/*
 * Runs as a foreground service that listens for screen-on, screen-off and unlock broadcasts.
 * Screen-on stores the start time in PREF_START_TIMER and starts a 20-second tick. Each tick and
 * the final screen-off call countScreenTime, which splits the interval since the timer across
 * clock hours into HourlyTracking and moves the timer forward. Unlocks go through countUnlock.
 * Both paths first roll the day over in startNewDay, then rewrite today's HistoryRecord row and
 * broadcast refreshes. onCreate also schedules the recurring alarms and a restart job.
 */
package com.vallerio.instant;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.vallerio.job_scheduler.InstantJobService;
import com.vallerio.receiver.NotificationBroadcastReciverDailyLimit;
import com.vallerio.receiver.SleepingBroadcastReceiver;
import com.vallerio.widget.WidgetProvider;

import app.database.TrackerDatabase;
import app.location.LocationTracker;
import app.notification.ForegroundNotifier;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;
import app.usage.AppUsageTracker;
import app.wear.WearDataSync;

import java.util.Calendar;
import java.util.Date;

/**
 * The tracking service. It counts screen-on time (from ACTION_SCREEN_ON to ACTION_SCREEN_OFF) and
 * unlocks (ACTION_USER_PRESENT) into the day's totals: PREF_TOTAL_ALL_MINUTES (seconds),
 * PREF_TOTAL_MINUTES (minutes), SCREEN_UNLOCK_COUNT, today's HistoryRecord row and HourlyTracking.
 * While the screen is on it samples app usage every 20 seconds. After each count it tells the open
 * screens (local broadcasts), and after a screen-off or unlock also the widget, the status
 * notification and the watch.
 */
public class ScreenService extends Service {

    /**
     * Screen-on seconds not yet written to HourlyTracking; MyInstant.hourlyCounter holds the
     * unlocks, which recordHourly resets.
     */
    public static int hourlyUsageCounter = 0;

    private final SharedPrefs prefs = new SharedPrefs();
    /**
     * Posting on the main looper puts ticks on the same thread as the receiver's onReceive, so
     * removeCallbacks there reliably cancels a pending tick before the screen-off count.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Connected in onCreate and disconnected in onDestroy; tell passes it to WearDataSync.
     */
    private GoogleApiClient wearClient;

    // AppUsageTracker counts 20 seconds for each sample of the foreground app.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            AppUsageTracker.startUsageCollection(ScreenService.this);
            // Counting with stillOn true moves PREF_START_TIMER to now, so the next tick or the
            // screen-off adds only the time after this one and nothing is counted twice.
            countScreenTime(true);
            // Re-posting itself keeps the tick going until screen-off or onDestroy removes it.
            handler.postDelayed(this, 20000L);
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // The still period started at the last screen-off (PREF_STILL_START_TIME); it is
                // recorded before that start is cleared to 0.
                SleepingBroadcastReceiver.recordStillTime(context);
                prefs.putLong(context, "PREF_STILL_START_TIME", 0L);
                prefs.putLong(context, "PREF_START_TIMER", System.currentTimeMillis());
                // Removing first means a repeated SCREEN_ON never leaves two ticks running.
                handler.removeCallbacks(tick);
                handler.postDelayed(tick, 20000L);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // The tick is cancelled first because after this count PREF_START_TIMER is 0, and
                // a later tick would clamp that 0 to midnight and count the whole day so far.
                handler.removeCallbacks(tick);
                countScreenTime(false);
                // The next SCREEN_ON hands this start to SleepingBroadcastReceiver as the
                // beginning of a still period.
                prefs.putLong(context, "PREF_STILL_START_TIME", System.currentTimeMillis());
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                countUnlock();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // ForegroundNotifier posts the summary (id 1); the same notification, or a plain one when it
        // is not listed, keeps this service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundNotifier.notifyUsageSummary(this);
            boolean inForeground = false;
            for (StatusBarNotification posted : getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (posted.getId() == ForegroundNotifier.notificationId) {
                    startForeground(posted.getId(), posted.getNotification());
                    inForeground = true;
                }
            }
            if (!inForeground) {
                startForeground(ForegroundNotifier.notificationId, trackingNotification());
            }
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // registration lives exactly as long as the service.
        registerReceiver(screenReceiver, filter);

        // When the service starts with the screen already on, no SCREEN_ON will arrive, so the
        // timer and the tick start here; with the screen off the timer stays 0 until the next
        // SCREEN_ON.
        boolean screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
        prefs.putLong(this, "PREF_START_TIMER", screenOn ? System.currentTimeMillis() : 0L);
        if (screenOn) {
            handler.postDelayed(tick, 20000L);
        }

        wearClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        wearClient.connect();
        scheduleAlarms();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sent when the active-location checkbox changes: tracking stops once the setting is off.
        if (intent != null && intent.hasExtra("stop_location_service")
                && !prefs.getBoolean2(this, "PREF_ACTIVE_LOCATION", true)) {
            LocationTracker.stopLocationTracking();
        }
        // START_STICKY has the system recreate the service after it is killed, which runs onCreate
        // again and registers everything anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        unregisterReceiver(screenReceiver);
        wearClient.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification trackingNotification() {
        // Creating a channel that already exists leaves it in place, so calling this on every
        // onCreate does not add channels.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("screen_tracking", "Screen tracking", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, "screen_tracking")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Screen tracking")
                .build();
    }

    // Each alarm and the restart job is scheduled once; the sleep window alarms are scheduled
    // again by SleepSettingActivity when their times change.
    private void scheduleAlarms() {
        // Each alarm is looked up by receiver class and request code. A code here must match the
        // one the paired SleepTracker call schedules with; otherwise that alarm is scheduled again
        // on every onCreate.
        if (!isScheduled(NotificationBroadcastReciverDailyLimit.class, 12)) SleepTracker.scheduleDailyNotification(this);
        if (!isScheduled(NotificationBroadcastReciverDailyLimit.class, 6)) SleepTracker.scheduleTenMinuteRepeat(this);
        if (!isScheduled(NotificationBroadcastReciverDailyLimit.class, 7)) SleepTracker.scheduleCoachAlarm(this);
        if (!isScheduled(NotificationBroadcastReciverDailyLimit.class, 9)) SleepTracker.scheduleWeeklyReport(this);
        if (!isScheduled(NotificationBroadcastReciverDailyLimit.class, 11)) SleepTracker.scheduleMidWeekReport(this);
        if (!isScheduled(SleepingBroadcastReceiver.class, 8)) SleepTracker.scheduleEightPmAlarm(this);
        if (!isScheduled(SleepingBroadcastReceiver.class, 10)) SleepTracker.scheduleTenAmAlarm(this);

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job has a fixed id, so scheduling again replaces the pending job instead of adding
        // one. It runs no sooner than fifteen minutes later, and setPersisted keeps it across
        // reboots.
        jobScheduler.schedule(new JobInfo.Builder(InstantJobService.notificationId, new ComponentName(this, InstantJobService.class))
                .setMinimumLatency(AlarmManager.INTERVAL_FIFTEEN_MINUTES)
                .setPersisted(true)
                .build());
    }

    private boolean isScheduled(Class<?> receiver, int requestCode) {
        // FLAG_NO_CREATE returns null instead of creating the PendingIntent when no matching one
        // exists, so this check itself schedules nothing.
        return PendingIntent.getBroadcast(this, requestCode, new Intent(this, receiver), PendingIntent.FLAG_NO_CREATE) != null;
    }

    // Adds the screen-on time since PREF_START_TIMER, split by hour; time from before midnight is
    // left out of the new day.
    private void countScreenTime(boolean stillOn) {
        long now = System.currentTimeMillis();
        // A value of 0 means no open interval; the clamp to midnight below turns it into the start
        // of the day.
        long start = prefs.getLong2(this, "PREF_START_TIMER", 0L);
        // The timer moves before anything else so the next call starts exactly where this one
        // ends.
        prefs.putLong(this, "PREF_START_TIMER", stillOn ? now : 0L);
        // Rolling the day over first makes the totals below add to the new day's zeroed values.
        startNewDay();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: screen on at 23:59:30 and a tick at 00:00:10. The start is clamped to 00:00:00,
        // so only 10 seconds go to the new day.
        start = Math.max(start, calendar.getTimeInMillis());
        // This also returns when the clock has moved back past the start, leaving all totals
        // untouched.
        if (start >= now) {
            return;
        }
        // Minutes are derived from the running seconds, so partial minutes carry over: 50 s and
        // then 20 s give 70 s and 1 minute.
        long total = prefs.getLong2(this, "PREF_TOTAL_ALL_MINUTES", 0L) + (now - start) / 1000;
        prefs.putLong(this, "PREF_TOTAL_ALL_MINUTES", total);
        prefs.putLong(this, "PREF_TOTAL_MINUTES", total / 60);
        // Example: start 10:50:00 and now 11:10:00. The first pass gives hour 10 the 600 s up to
        // 11:00, and the second gives hour 11 the remaining 600 s.
        while (start < now) {
            calendar.setTimeInMillis(start);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            long end = Math.min(now, calendar.getTimeInMillis());
            // writeHour sends these seconds, with any pending unlocks, to this hour's
            // HourlyTracking row and then zeroes the counter.
            hourlyUsageCounter += (int) ((end - start) / 1000);
            writeHour(hour);
            start = end;
        }
        saveDay();
        // A tick (stillOn) refreshes only the open screens; a screen-off also updates the widget,
        // the notification and the watch.
        tell(!stillOn);
    }

    private void countUnlock() {
        startNewDay();
        // Kept as a string; startNewDay puts it back to "0" at the first event of a day.
        int unlocks = Integer.parseInt(prefs.getString2(this, "SCREEN_UNLOCK_COUNT", "0")) + 1;
        prefs.putString(this, "SCREEN_UNLOCK_COUNT", String.valueOf(unlocks));
        MyInstant.hourlyCounter++;
        // The unlock goes into the current hour's row right away, together with any screen seconds
        // still pending.
        writeHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        saveDay();
        tell(true);
    }

    // On the first count of a day the totals, the goal notifications and the fitness edit flags
    // (HealthFragment's edits, which hold off the day's Fit figures) start again.
    private void startNewDay() {
        String today = MyInstant.dateFormat.format(new Date());
        // The stored date text is compared, so the first event after midnight, or on first run
        // when nothing is stored, resets the day.
        if (!today.equals(prefs.getString2(this, "PREF_CURRENT_DATE", ""))) {
            prefs.putString(this, "PREF_CURRENT_DATE", today);
            prefs.putLong(this, "PREF_TOTAL_ALL_MINUTES", 0L);
            prefs.putLong(this, "PREF_TOTAL_MINUTES", 0L);
            prefs.putString(this, "SCREEN_UNLOCK_COUNT", "0");
            prefs.putBoolean(this, "NOTIFICATION_NOTIFY_PHONE", false);
            prefs.putBoolean(this, "NOTIFICATION_NOTIFY_STEPS", false);
            prefs.putBoolean(this, "NOTIFICATION_NOTIFY_SLEEP", false);
            for (String edit : new String[]{"PREF_WALKING_EDIT", "PREF_RUNNING_EDIT", "PREF_CYCLING_EDIT", "PREF_TRAVELING_EDIT", "PREF_STEPS_EDIT"}) {
                prefs.putBoolean(this, edit, false);
            }
        }
    }

    private void writeHour(int hour) {
        // recordHourly gets the seconds and the unlock count for one hour; only the seconds
        // counter is zeroed here.
        TrackerDatabase.getInstance(this).recordHourly(hour, hourlyUsageCounter, MyInstant.hourlyCounter);
        hourlyUsageCounter = 0;
    }

    // Today's HistoryRecord row: minutes, percent of the daily limit (at most 100) and unlocks.
    private void saveDay() {
        long minutes = prefs.getLong2(this, "PREF_TOTAL_MINUTES", 0L);
        // The limit is in minutes. At the default 240, 60 minutes gives 25 percent and 300 minutes
        // is capped at 100.
        long limit = Long.parseLong(prefs.getString2(this, "SPINNER_DAILY_LIMITE_SELECION_VALUE", "240"));
        String today = MyInstant.dateFormat.format(new Date());
        ContentValues row = new ContentValues();
        row.put("minutes", String.valueOf(minutes));
        row.put("percent", String.valueOf(Math.min(100L, minutes * 100 / limit)));
        row.put("unlock_count", prefs.getString2(this, "SCREEN_UNLOCK_COUNT", "0"));
        SQLiteDatabase db = TrackerDatabase.getInstance(this).getWritableDatabase();
        // Update first and insert only when no row has today's date, so HistoryRecord keeps one
        // row per day. date is added only for the insert, because the update matches on it.
        if (db.update("HistoryRecord", row, "date=?", new String[]{today}) == 0) {
            row.put("date", today);
            db.insert("HistoryRecord", null, row);
        }
    }

    /**
     * all is true after a screen-off or an unlock, and false for the 20-second ticks.
     */
    private void tell(boolean all) {
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(this);
        // The action and message strings must match what each receiving screen checks for.
        local.sendBroadcast(new Intent("phone_usage_receiver").putExtra("message", "refresh__phone_dash"));
        local.sendBroadcast(new Intent("local_receiver").putExtra("message", "refresh_app_dash"));
        if (all) {
            local.sendBroadcast(new Intent("local_receiver").putExtra("message", "refresh_dash"));
            sendBroadcast(new Intent(this, WidgetProvider.class).setAction("UPDATE_SERVICE"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ForegroundNotifier.notifyUsageSummary(this);
            }
            new WearDataSync().sendDataToWearable(this, wearClient);
        }
    }
}

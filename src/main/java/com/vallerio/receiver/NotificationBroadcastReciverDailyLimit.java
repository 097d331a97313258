package com.vallerio.receiver;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import app.notification.DailySummaryNotifier;
import app.notification.UsageNotifier;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.util.Calendar;
import java.util.Date;

/**
 * SleepTracker's repeating alarms and the daily summary's copy action, told apart by the
 * "notification" extra. Each goal notification is posted once a day (its NOTIFICATION_NOTIFY_*
 * flag, which ScreenService clears on a new day). A tap on a weekly report opens MainActivity's
 * report section, on the mid-weekly one this week's ("mid_week_intent").
 */
public class NotificationBroadcastReciverDailyLimit extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String notification = intent.getStringExtra("notification");
        String today = MyInstant.dateFormat.format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = MyInstant.dateFormat.format(calendar.getTime());

        if ("copy_text_intent".equals(notification)) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), intent.getStringExtra("msg")));
        } else if ("10am_daily".equals(notification)) {
            notifySummary(context, SleepTracker.buildDailySummary(context, yesterday, context.getString(R.string.yesterday)));
        } else if ("7pm_daily_coach".equals(notification)) {
            if (SleepTracker.hasSignificantChange(context)) {
                notifySummary(context, SleepTracker.buildDailySummary(context, today, context.getString(R.string.today)));
            }
        } else if ("weekly_report".equals(notification)) {
            DailySummaryNotifier.notifyDailySummary(context, context.getString(R.string.notification_weekly_report),
                    new Intent(context, MainActivity.class).putExtra("mid_week_intent", false));
        } else if ("mid_weekly_report".equals(notification)) {
            DailySummaryNotifier.notifyDailySummary(context, context.getString(R.string.notification_mid_weekly_report),
                    new Intent(context, MainActivity.class).putExtra("mid_week_intent", true));
        } else if ("10_min_repeat".equals(notification)) {
            checkGoals(context, yesterday);
        }
    }

    private void notifySummary(Context context, String summary) {
        // buildDailySummary gives an empty text when nothing was recorded.
        if (!summary.isEmpty()) {
            DailySummaryNotifier.notifyDailySummary(context, summary);
        }
    }

    // Phone: today's minutes reach the daily limit. Steps: today's steps reach the goal. Sleep:
    // last night (seconds) reaches the goal in hours. A goal of "0" is not set.
    private void checkGoals(Context context, String yesterday) {
        SharedPrefs prefs = new SharedPrefs();
        long limit = Long.parseLong(prefs.getString2(context, "SPINNER_DAILY_LIMITE_SELECION_VALUE", "240"));
        if (!prefs.getBoolean2(context, "NOTIFICATION_NOTIFY_PHONE", false)
                && prefs.getLong2(context, "PREF_TOTAL_MINUTES", 0L) >= limit) {
            UsageNotifier.notifyPhoneUsage(context);
        }
        long stepsGoal = Long.parseLong(prefs.getString2(context, "PREF_STEPS_GOAL", "0"));
        if (stepsGoal > 0 && !prefs.getBoolean2(context, "NOTIFICATION_NOTIFY_STEPS", false)
                && prefs.getLong2(context, "PREF_STEPS_COUNT", 0L) >= stepsGoal) {
            UsageNotifier.notifyStepsUsage(context);
        }
        long sleepGoal = Long.parseLong(prefs.getString2(context, "PREF_SLEEP_GOAL", "0"));
        if (sleepGoal > 0 && !prefs.getBoolean2(context, "NOTIFICATION_NOTIFY_SLEEP", false)
                && SleepTracker.getSleepSeconds(context, yesterday) >= sleepGoal * 3600) {
            UsageNotifier.notifySleepUsage(context);
        }
    }
}

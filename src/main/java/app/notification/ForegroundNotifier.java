/*
 * Builds the ongoing usage-summary notification: today's screen time, walking and travelling time,
 * and last night's sleep, each with its emoji prefix. notifyUsageSummary gets the screen-time
 * figure from usage stats or a stored preference. It then calls getActivityTexts and
 * getSleepTexts, which read the tracker database and return ready-formatted strings, empty when
 * nothing usable is found. Finally it creates a minimal-importance channel, starts ScreenService
 * as a foreground service and posts under the public id 1, on Android O and later only.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.ScreenService;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.usage.AppUsageTracker;
import app.oem.SleepTracker;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class ForegroundNotifier {

    private static SharedPrefs prefs = new SharedPrefs();
    public static String phoneEmoji = new String(Character.toChars(0x1F4F1));
    public static String stepsEmoji = new String(Character.toChars(0x1F6B6));
    public static String travelEmoji = new String(Character.toChars(0x1F697));
    public static String sleepEmoji = new String(Character.toChars(0x1F634));

    /**
     * Public and mutable, so other classes can read it; the summary is reposted under this id,
     * replacing the previous one.
     */
    public static int notificationId = 1;

    /**
     * Reads today's fitHistory rows and returns {walking, traveling} as display strings, treating
     * stored values as seconds. For example, 5400 becomes 90 minutes, which is 1.5 hours and shows
     * as "1.5" plus the hour string. 2700 becomes 45 minutes, under one hour, and shows as "45"
     * plus the minute string. With several rows the last one wins; with none both strings stay
     * empty.
     */
    public static String[] getActivityTexts(Context c) {
        String walking = "";
        String traveling = "";
        String[] data = {walking, traveling};

        try {
            String todayDate = MyInstant.dateFormat.format(new Date());
            TrackerDatabase mDatabase = TrackerDatabase.getInstance(c);
            SQLiteDatabase db = mDatabase.getWritableDatabase();
            String sql = "SELECT * FROM fitHistory WHERE date='" + todayDate + "'";
            Cursor cursor = db.rawQuery(sql, null);

            Integer walkingSecs = cursor.getColumnIndex("walking_time");
            Integer travelingSecs = cursor.getColumnIndex("traveling_time");
            long wSecs = 0, tSecs = 0;

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    if (cursor.getString(walkingSecs) != null) {
                        // Integer division drops the remainder, so 59 seconds give 0 minutes and
                        // show as zero.
                        wSecs = Integer.parseInt(cursor.getString(walkingSecs)) / 60;//converting secs to mins
                    }
                    if (wSecs <= 0) {
                        walking = "0 " + c.getResources().getString(R.string.min);
                    } else {
                        float wHours = (float) (wSecs / 60.0);// minutes to hours
                        if (wHours >= 1) {
                            DecimalFormat df = new DecimalFormat(".#");
                            String h = c.getResources().getString(R.string.hour);
                            walking = df.format(wHours) + " " + h;
                        } else {
                            String m = c.getResources().getString(R.string.min);
                            walking = wSecs + " " + m;
                        }
                    }

                    if (cursor.getString(travelingSecs) != null) {
                        tSecs = Integer.parseInt(cursor.getString(travelingSecs)) / 60;//converting secs to mins
                    }
                    if (tSecs <= 0) {
                        traveling = "0 " + c.getResources().getString(R.string.min);
                    } else {
                        float tHours = (float) (tSecs / 60.0);// minutes to hours
                        if (tHours >= 1) {
                            DecimalFormat df = new DecimalFormat(".#");
                            String h = c.getResources().getString(R.string.hour);

                            // Unlike walking, the travelling text starts with a space, which
                            // separates it from the emoji the caller puts in front.
                            traveling = " " + df.format(tHours) + " " + h;
                        } else {
                            String m = c.getResources().getString(R.string.min);
                            traveling = " " + tSecs + " " + m;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            mDatabase.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        data[0] = walking;
        data[1] = traveling;
        return data;
    }

    /**
     * Returns a one-element array with the sleep text from the sleepTimeHistory row dated
     * yesterday. The code treats the "minutes" value as seconds: 27000 gives 7.5 hours, shown as "
     * 7.5" plus the short hour string, and 1800 gives " 30" plus the minute string. Values under
     * 60 are skipped, so the result can stay empty, and with several rows the last qualifying one
     * wins.
     */
    public static String[] getSleepTexts(Context c) {
        String sleep = "";
        try {
            Calendar calendar = Calendar.getInstance();
            // Subtracting one day from now gives yesterday's date, formatted the same way as in
            // getActivityTexts.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long prevDate = calendar.getTimeInMillis();
            String yesterdayDate = MyInstant.dateFormat.format(prevDate);

            TrackerDatabase mDatabase = TrackerDatabase.getInstance(c);
            SQLiteDatabase db = mDatabase.getWritableDatabase();
            String sql = "SELECT minutes FROM sleepTimeHistory WHERE date='" + yesterdayDate + "'";
            Cursor cursor = db.rawQuery(sql, null);

            Integer minSecs = cursor.getColumnIndex("minutes");

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(minSecs) != null && Integer.parseInt(cursor.getString(minSecs)) / 60 > 0) {
                        //converting secs to mins
                        int tSecs = Integer.parseInt(cursor.getString(minSecs)) / 60;
                        float tHours = (float) (Integer.parseInt(cursor.getString(minSecs)) / 3600.0);// seconds to hours
                        if (tHours >= 1) {
                            DecimalFormat df = new DecimalFormat(".#");
                            String h = c.getResources().getString(R.string.hr);
                            sleep = " " + df.format(tHours) + " " + h;
                        } else {
                            String m = c.getResources().getString(R.string.min);
                            sleep = " " + tSecs + " " + m;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            mDatabase.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return new String[]{sleep};
    }

    /**
     * Collects the three figures and posts them as one silent, low-visibility notification. Below
     * Android O nothing happens, not even the service start.
     */
    public static void notifyUsageSummary(Context c) {
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String mins = "";

            try {
                // On two named manufacturers, screen time comes live from usage stats when that
                // permission is granted. Elsewhere, or without the permission, the stored
                // PREF_TOTAL_MINUTES value is used. Either way the string then passes through
                // formatHoursDecimal.
                if (AppUsageTracker.getManufacturer().equalsIgnoreCase("HUAWEI") || AppUsageTracker.getManufacturer().equalsIgnoreCase("Xiaomi")) {
                    if (AppUsageTracker.hasUsageStatsPermission(c)) {
                        mins = SleepTracker.formatMinutesRounded(c, AppUsageTracker.getTotalSecondsToday(c));
                    } else {
                        mins = String.valueOf(prefs.getLong2(c, "PREF_TOTAL_MINUTES", 0L));
                    }
                } else {
                    mins = String.valueOf(prefs.getLong2(c, "PREF_TOTAL_MINUTES", 0L));
                }
                mins = SleepTracker.formatHoursDecimal(mins);

                String[] activityData = getActivityTexts(c);
                String walking = activityData[0];
                String traveling = activityData[1];
                String walkingText, travelingText;
                // An activity string that is empty or equal to "0 m" is left out, so its emoji
                // does not appear on its own.
                if (walking.isEmpty() || walking.equalsIgnoreCase("") || walking.equalsIgnoreCase("0 m")) {
                    walkingText = "";
                } else {
                    walkingText = " " + stepsEmoji + walking;
                }

                if (traveling.isEmpty() || traveling.equalsIgnoreCase("") || traveling.equalsIgnoreCase("0 m")) {
                    travelingText = "";
                } else {
                    travelingText = " " + travelEmoji + traveling;
                }

                String[] sleepData = getSleepTexts(c);
                String sleep = sleepData[0];
                String sleepText;
                // An empty sleep string, or one equal to the not_tracked text, is left out
                // together with its emoji.
                if (sleep.isEmpty() || sleep.equalsIgnoreCase("")) {
                    sleepText = "";
                } else if (sleep.equalsIgnoreCase(c.getResources().getString(R.string.not_tracked))) {
                    sleepText = "";
                } else {
                    sleepText = " " + sleepEmoji + " " + sleep;
                }

                String channelId = c.getString(R.string.app_name);

                NotificationChannel mChannel = new NotificationChannel("AppMainService", channelId, NotificationManager.IMPORTANCE_MIN);
                //IMPORTANCE_MIN (no sound, not shown in the status bar).
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                // Together with minimal importance and secret lock-screen visibility, this keeps
                // the ongoing summary silent and off the lock screen.
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
                // ScreenService is started on every refresh, after the channel has been created.
                c.startForegroundService(new Intent(c, ScreenService.class));

                NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(c, "AppMainService");
                myBuilder.setSmallIcon(R.drawable.instant_notification_logo); // the status icon
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                // The pieces join as phone emoji, screen time, walking, a space, travelling and
                // sleep; each optional piece brings its own leading space and emoji.
                bigText.bigText( " " + phoneEmoji + " " + mins + walkingText + " " + travelingText + sleepText);
                myBuilder.setStyle(bigText);
                myBuilder.setChannelId("AppMainService");
                myBuilder.setSound(null);
                myBuilder.setPriority(Notification.PRIORITY_MIN);
                // Not auto-cancelled, so a tap opens the app but leaves the summary in place.
                myBuilder.setAutoCancel(false);

                Intent notIntent2 = new Intent(c, MainActivity.class);
                // Request code 0 with a plain MainActivity intent, the same pending intent the
                // goal notifications build, so they share one.
                PendingIntent pendingIntent2 = PendingIntent.getActivity(c, 0, notIntent2, PendingIntent.FLAG_UPDATE_CURRENT);

                myBuilder.setContentIntent(pendingIntent2); // open activity
                notificationManager.notify(notificationId, myBuilder.build());
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Posts goal notifications for phone usage, sleep and steps. The three methods differ only in the
 * message string, its emoji, the notification id and the preference flag they set. Each one
 * creates the shared "PhoneUsage" channel, builds a tap-to-open notification in the "Goals" group
 * and posts it. After a successful post each sets its own flag to true; nothing here clears it.
 * Before Android O nothing is posted or recorded.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.vallerio.instant.MainActivity;
import com.vallerio.instant.R;

import app.oem.SharedPrefs;

public class UsageNotifier {

    /**
     * Three distinct ids let the phone, steps and sleep notifications show side by side; posting
     * the same kind again replaces only its own.
     */
    private static int phoneNotificationId = 1555;
    private static int stepsNotificationId = 2555;
    private static int sleepNotificationId = 3555;
    public static String phoneEmoji = new String(Character.toChars(0x1F4F1));
    public static String stepsEmoji = new String(Character.toChars(0x1F6B6));
    public static String sleepEmoji = new String(Character.toChars(0x1F634));

    /**
     * User-visible name of the one channel all three methods post to.
     */
    public static String goalsChannelName = "Goals";
    /**
     * Posts the notification_daily_limit_phone message followed by the phone emoji, then sets
     * NOTIFICATION_NOTIFY_PHONE.
     */
    public static void notifyPhoneUsage(Context c) {
        SharedPrefs prefs = new SharedPrefs();
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                String s = c.getResources().getString(R.string.notification_daily_limit_phone) + UsageNotifier.phoneEmoji;
                // Creating the channel on every call means the post never depends on an earlier
                // call. The sleep and steps methods use the same channel id, so all three share
                // one user setting.
                notificationManager.createNotificationChannel(new NotificationChannel("PhoneUsage", goalsChannelName, NotificationManager.IMPORTANCE_LOW));
                NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(c, "PhoneUsage");
                Intent notificationIntent2 = new Intent(c, MainActivity.class);
                // Request code 0 and an identical MainActivity intent, so every goal notification
                // and the ongoing summary reuse a single pending intent.
                PendingIntent pendingIntent2 = PendingIntent.getActivity(c, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                myBuilder.setSmallIcon(R.drawable.instant_notification_logo); // the status icon
                myBuilder.setContentTitle(c.getString(R.string.app_name));
                myBuilder.setTicker(c.getString(R.string.app_name));
                myBuilder.setWhen(0L);
                myBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.mipmap.instant_app_icon));
                myBuilder.setContentText(s);
                // The shared group lets the system bundle the goal notifications together.
                myBuilder.setGroup("Goals");
                myBuilder.setChannelId("PhoneUsage");
                myBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                myBuilder.setAutoCancel(true); // allow system to clear this on tap

                myBuilder.setContentIntent(pendingIntent2); // open activity
                notificationManager.notify(phoneNotificationId, myBuilder.build());
                // The flag is written only after notify returns; an earlier exception leaves it
                // unset, so a set flag means the notification was posted.
                prefs.putBoolean(c, "NOTIFICATION_NOTIFY_PHONE", true);
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same flow for sleep: the notification_daily_limit_sleep message plus the sleep emoji, id
     * 3555 and flag NOTIFICATION_NOTIFY_SLEEP.
     */
    public static void notifySleepUsage(Context c) {
        SharedPrefs prefs = new SharedPrefs();
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                String s = c.getResources().getString(R.string.notification_daily_limit_sleep) + UsageNotifier.sleepEmoji;
                // The sleep goal posts to the same "PhoneUsage" channel as the phone goal.
                notificationManager.createNotificationChannel(new NotificationChannel("PhoneUsage", goalsChannelName, NotificationManager.IMPORTANCE_LOW));
                NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(c, "PhoneUsage");
                Intent notificationIntent2 = new Intent(c, MainActivity.class);
                PendingIntent pendingIntent2 = PendingIntent.getActivity(c, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                myBuilder.setSmallIcon(R.drawable.instant_notification_logo); // the status icon
                myBuilder.setContentTitle(c.getString(R.string.app_name));
                myBuilder.setTicker(c.getString(R.string.app_name));
                myBuilder.setWhen(0L);
                myBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.mipmap.instant_app_icon));
                myBuilder.setContentText(s);
                myBuilder.setGroup("Goals");
                myBuilder.setChannelId("PhoneUsage");
                myBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                myBuilder.setAutoCancel(true); // allow system to clear this on tap

                myBuilder.setContentIntent(pendingIntent2); // open activity
                notificationManager.notify(sleepNotificationId, myBuilder.build());
                // Set only once the post has succeeded, as in the phone method.
                prefs.putBoolean(c, "NOTIFICATION_NOTIFY_SLEEP", true);
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same flow for steps: the notification_daily_limit_step message plus the steps emoji, id 2555
     * and flag NOTIFICATION_NOTIFY_STEPS.
     */
    public static void notifyStepsUsage(Context c) {
        SharedPrefs prefs = new SharedPrefs();
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                String s = c.getResources().getString(R.string.notification_daily_limit_step) + UsageNotifier.stepsEmoji;

                notificationManager.createNotificationChannel(new NotificationChannel("PhoneUsage", goalsChannelName, NotificationManager.IMPORTANCE_LOW));
                NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(c, "PhoneUsage");
                Intent notificationIntent2 = new Intent(c, MainActivity.class);
                PendingIntent pendingIntent2 = PendingIntent.getActivity(c, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                myBuilder.setSmallIcon(R.drawable.instant_notification_logo); // the status icon
                myBuilder.setContentTitle(c.getString(R.string.app_name));
                myBuilder.setTicker(c.getString(R.string.app_name));
                myBuilder.setWhen(0L);
                myBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.mipmap.instant_app_icon));
                myBuilder.setContentText(s);
                myBuilder.setGroup("Goals");
                myBuilder.setChannelId("PhoneUsage");
                myBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                myBuilder.setAutoCancel(true); // allow system to clear this on tap

                myBuilder.setContentIntent(pendingIntent2); // open activity
                notificationManager.notify(stepsNotificationId, myBuilder.build());
                // Set only once the post has succeeded.
                prefs.putBoolean(c, "NOTIFICATION_NOTIFY_STEPS", true);
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

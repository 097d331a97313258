/*
 * Posts one daily-summary notification with share and copy actions for the summary text, on
 * Android O and later only; older versions get nothing. The two-argument overload supplies a
 * splash-screen tap target and delegates to the three-argument one. That one creates the channel,
 * builds three pending intents and posts the notification under a fixed id.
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

import com.vallerio.instant.R;
import com.vallerio.instant.SplashActivity;
import com.vallerio.receiver.NotificationBroadcastReciverDailyLimit;

public class DailySummaryNotifier {
    /**
     * Fixed id, so each new summary replaces the one still shown instead of stacking beside it.
     */
    private static int notificationId = 1000;
    public static String channelName = "Daily notification";
    public static void notifyDailySummary(Context c, String s) {
        notifyDailySummary(c, s, new Intent(c, SplashActivity.class));
    }

    // Shows the daily summary with share and copy actions; clicking on it
    // opens notIntent2: the splash activity, or MainActivity's report section for the reports
    public static void notifyDailySummary(Context c, String s, Intent notIntent2) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_LOW; //Set the importance level
            // The channel must exist before anything is posted to it, and low importance means the
            // summary arrives without sound.
            notificationManager.createNotificationChannel(new NotificationChannel("DailyNotification", channelName, importance));
            NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(c, "DailyNotification");

            // Request codes 96, 1 and 2 keep the three pending intents apart. FLAG_UPDATE_CURRENT
            // swaps in the latest extras, so the actions carry today's text and not an earlier
            // summary's.
            PendingIntent pendingIntent2 = PendingIntent.getActivity(c, 96, notIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The suffix goes into both the shared and the copied text, but not into the text
            // shown in the notification itself.
            String shareText = s + " via Instant";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, c.getResources().getString(R.string.instant_daily_summary));
            shareIntent.setType("text/plain");
            PendingIntent shareActionIntent = PendingIntent.getActivity(c, 1, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The copy action is a broadcast to the receiver, which is handed the
            // "copy_text_intent" marker and the suffixed text under "msg".
            Intent copyIntent = new Intent(c, NotificationBroadcastReciverDailyLimit.class);
            copyIntent.putExtra("notification", "copy_text_intent");
            copyIntent.putExtra("msg", shareText);
            PendingIntent copyPending = PendingIntent.getBroadcast(c, 2, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myBuilder.setSmallIcon(R.drawable.instant_notification_logo); // the status icon
            myBuilder.setContentTitle(c.getString(R.string.app_name));
            myBuilder.setTicker(c.getString(R.string.app_name));
            myBuilder.setWhen(0L);
            myBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.mipmap.instant_app_icon));
            myBuilder.setContentText(s);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(s);
            myBuilder.setStyle(bigText);
            myBuilder.setChannelId("DailyNotification");
            myBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            myBuilder.addAction(R.drawable.ic_share_notification, c.getResources().getString(R.string.share), shareActionIntent);
            myBuilder.addAction(R.drawable.ic_copy_notification, c.getResources().getString(R.string.copy_text), copyPending);
            myBuilder.setAutoCancel(true); // allow system to clear this on tap

            myBuilder.setContentIntent(pendingIntent2); // open activity
            notificationManager.notify(notificationId, myBuilder.build());
        }
    }
}

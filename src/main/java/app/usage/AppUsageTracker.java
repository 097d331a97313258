/*
 * Records each app's foreground seconds for the current day in the AppUsedHistory table of
 * database MyDB, and reports the day's total. startUsageCollection runs a background task that
 * acts only on Huawei and Xiaomi devices. With usage stats access and
 * PREF_APPUSAGE_SETTINGS_STATUS on, it reads daily usage stats; otherwise it samples the top
 * running task. Each package found goes through updateUsage, which skips apps listed in
 * AppNotTrackList, then updates today's row or inserts a new one, storing seconds in the minutes
 * column with a percent of the daily limit. Each helper opens its own database connection for its
 * single query or write.
 */
package app.usage;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.vallerio.instant.MyInstant;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * App usage tracking utility.
 */
public class AppUsageTracker {

    private static SharedPrefs prefs = new SharedPrefs();

    /**
     * Runs one collection pass off the main thread; results go only to the database, and the task
     * returns null.
     */
    private static class UsageCollectTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public UsageCollectTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Usage is only collected on Huawei and Xiaomi devices
            if (!getManufacturer().equalsIgnoreCase("HUAWEI") && !getManufacturer().equalsIgnoreCase("Xiaomi")) {
                return null;
            }

            // Without usage stats access, fall back to the running task list
            boolean flag = !hasUsageStatsPermission(context);
            if (flag) {
                try {
                    // The home-screen package is resolved so the launcher itself is never
                    // recorded.
                    PackageManager packagemanager = context.getPackageManager();
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    ResolveInfo resolveinfo = packagemanager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    String homePackage = resolveinfo.activityInfo.packageName;
                    String topPackage = "";
                    ActivityManager activitymanager = (ActivityManager) context.getSystemService("activity");
                    if (activitymanager != null) {
                        // Takes the top activity of the most recent running task; any failure,
                        // including an empty list, lands in the catch and records nothing.
                        String topActivityPackage = activitymanager.getRunningTasks(1).get(0).topActivity.getPackageName();
                        topPackage = topActivityPackage;
                        // If the name holds a slash, only the characters from index 1 up to the
                        // slash are kept, e.g. xcom.a/b becomes com.a.
                        int i = topPackage.indexOf("/");
                        if (-1 != i) {
                            topPackage = topPackage.substring(1, i);
                        }
                    }
                    if (topPackage != null && !homePackage.equalsIgnoreCase(topPackage) && !topPackage.equalsIgnoreCase("")) {
                        // A secondsUsed of 0 counts as one sample, so each pass adds 20 seconds to
                        // the app's row.
                        updateUsage(context, topPackage, 0L);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    Date date = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Local midnight today is both the query's start and the cutoff for which
                    // stats count.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.add(Calendar.DAY_OF_YEAR, 0);
                    long starttime = calendar.getTimeInMillis();
                    PackageManager packagemanager = context.getPackageManager();
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.HOME");
                    ResolveInfo resolveinfo = packagemanager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    String homePackage = resolveinfo.activityInfo.packageName;
                    if (prefs.getBoolean2(context, "PREF_APPUSAGE_SETTINGS_STATUS", false)) {
                        UsageStatsManager usagestatsmanager = (UsageStatsManager) context.getSystemService("usagestats");
                        List<UsageStats> list = usagestatsmanager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, starttime, Calendar.getInstance().getTimeInMillis());
                        for (int i = 0; i < list.size(); i++) {
                            UsageStats usagestats = list.get(i);
                            if (usagestats.getLastTimeStamp() > starttime) {
                                String packageName = usagestats.getPackageName();
                                if (!homePackage.equalsIgnoreCase(packageName) && !packageName.equalsIgnoreCase("")) {
                                    // Milliseconds become whole seconds, e.g. 125400 ms becomes
                                    // 125. Apps with 0 are skipped, and a positive total replaces
                                    // the stored value.
                                    long total = usagestats.getTotalTimeInForeground() / 1000L;
                                    if (total > 0L) {
                                        updateUsage(context, packageName, total);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Returns the minutes column of today's row for appName, parsed as an int and taken from the
     * last row if several match. The result is -1 when no row exists or any step throws.
     */
    private static int getSecondsUsed(Context context, String appName, String date) {
        int seconds = -1;
        try {
            TrackerDatabase database = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase sqliteDB = database.getWritableDatabase();
            Cursor cursor = sqliteDB.rawQuery("SELECT minutes FROM AppUsedHistory WHERE app_name=? AND date=?", new String[]{appName, date});
            Integer integer = cursor.getColumnIndex("minutes");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String needData = cursor.getString(integer);
                    seconds = Integer.parseInt(needData);
                } while (cursor.moveToNext());
            }
            cursor.close();
            sqliteDB.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return seconds;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Sums the minutes column over all of today's rows and returns it as a decimal string; any
     * exception leaves the result at 0.
     */
    public static String getTotalSecondsToday(Context context) {
        long totalSecondsUsed = 0;
        try {
            long millis = System.currentTimeMillis();
            String currentDateFormatted = MyInstant.dateFormat.format(millis);
            TrackerDatabase database = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase sqliteDB = database.getWritableDatabase();
            Cursor cursor = sqliteDB.rawQuery("SELECT SUM(minutes) FROM AppUsedHistory WHERE date=?", new String[]{currentDateFormatted});
            cursor.moveToFirst();
            totalSecondsUsed = cursor.getLong(0);
            cursor.close();
            sqliteDB.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(totalSecondsUsed);
    }

    /**
     * Inserts a new row dated today; updateUsage calls it only when getSecondsUsed returned -1.
     */
    private static void saveUsage(String appName, int seconds, int percent, Context context) {
        try {
            long millis = System.currentTimeMillis();
            String currentDateFormatted = MyInstant.dateFormat.format(millis);
            TrackerDatabase database = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase sqliteDB = database.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("app_name", appName);
            contentValues.put("minutes", seconds);
            contentValues.put("percent", String.valueOf(percent));
            contentValues.put("date", currentDateFormatted);
            sqliteDB.insert("AppUsedHistory", null, contentValues);
            sqliteDB.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes today's row for appName. secondsUsed <= 0 means a sample with no duration; a positive
     * value is the day's total, stored as is. Apps in AppNotTrackList are ignored.
     */
    private static void updateUsage(Context context, String appName, long secondsUsed) {
        // The daily limit in minutes is stored as a string preference with default 240.
        int dailyLimMinutes = Integer.parseInt(prefs.getString2(context, "SPINNER_DAILY_LIMITE_SELECION_VALUE", "240"));
        long millis = System.currentTimeMillis();
        String currentDateFormatted = MyInstant.dateFormat.format(millis);
        if (isTrackable(context, appName)) {
            int percent = 0;
            try {
                // Continues only when a launch intent exists for this application's own package,
                // looked up through getPackageInfo; otherwise nothing is written.
                if (context.getPackageManager().getLaunchIntentForPackage(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).packageName) != null) {
                    int seconds = getSecondsUsed(context, appName, currentDateFormatted);
                    // getSecondsUsed gives -1 when today has no row for the app.
                    if (seconds >= 0) {
                        // A sample adds 20 seconds to the stored count, while a positive
                        // secondsUsed replaces it.
                        if (secondsUsed <= 0)
                            seconds = seconds + 20;
                        else
                            seconds = (int) secondsUsed;
                        // The percent is taken of the limit in whole minutes and capped at 100.
                        // With the 240 default, 3000 seconds is 50 minutes, and 50*100/240 = 20
                        // percent.
                        int usedMinutes = seconds / 60;
                        if (usedMinutes <= dailyLimMinutes)
                            percent = (usedMinutes * 100) / dailyLimMinutes;
                        else
                            percent = 100;
                        TrackerDatabase database = new TrackerDatabase(context, "MyDB", null, 1);
                        SQLiteDatabase sqliteDB = database.getWritableDatabase();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("minutes", seconds);
                        contentValues.put("percent", String.valueOf(percent));
                        sqliteDB.update("AppUsedHistory", contentValues, "app_name=? AND date=?", new String[]{appName, currentDateFormatted});
                        sqliteDB.close();
                        database.close();
                    } else {
                        // New rows start at 20 seconds for a sample or at the given total, always
                        // with percent 0.
                        if (secondsUsed <= 0)
                            seconds = 20;
                        else
                            seconds = (int) secondsUsed;
                        saveUsage(appName, seconds, percent, context);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when AppNotTrackList has any row for appName. A query failure leaves the count
     * at 0, so the app is treated as trackable.
     */
    private static boolean isTrackable(Context context, String appName) {
        int record = 0;
        try {
            TrackerDatabase database = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase sqliteDB = database.getWritableDatabase();
            Cursor cursor = sqliteDB.rawQuery("SELECT * FROM AppNotTrackList WHERE app_name=?", new String[]{appName});
            record = cursor.getCount();
            cursor.close();
            sqliteDB.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (record > 0)
            return false;
        else
            return true;
    }

    /**
     * Starts a new background pass on each call; AsyncTask.execute must be called from the main
     * thread.
     */
    public static void startUsageCollection(Context context) {
        AppUsageTracker.UsageCollectTask usageCollectTask = new AppUsageTracker.UsageCollectTask(context);
        usageCollectTask.execute();
    }

    /**
     * Checks the get_usage_stats app op for this package. Below Lollipop, i stays 0, which equals
     * AppOpsManager.MODE_ALLOWED, so the result is true; a NameNotFoundException leaves it false.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        boolean isgranted = false;
        try {
            int i = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ApplicationInfo applicationinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appopsmanager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    i = appopsmanager.checkOpNoThrow("android:get_usage_stats", applicationinfo.uid, applicationinfo.packageName);
                }
            }
            if (i == AppOpsManager.MODE_ALLOWED) {
                isgranted = true;
            }
        } catch (PackageManager.NameNotFoundException exception) {
        }
        return isgranted;
    }
}

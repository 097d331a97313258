/*
 * Defines the app's SQLite schema, migrates older databases when they are opened, and accumulates
 * screen-time minutes and unlock counts per hour. Opening the database through this helper runs
 * onCreate on a fresh install and onUpgrade when the stored version is below DATABASE_VERSION.
 * insertHourData either adds to the row for the given hour or inserts a new one. It resets the
 * static hourly counters held by ScreenOnReceiver and ScreenService after writing. After an insert
 * it trims HourlyTracking to its newest seven rows.
 */
package com.vallerio.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallerio.instant.MainActivity;
import com.vallerio.instant.R;
import com.vallerio.instant.ScreenOnReceiver;
import com.vallerio.instant.ScreenService;
import com.vallerio.util.SharedPreferencesUtils;

public class My_SQliteHelper extends SQLiteOpenHelper {
    /**
     * Static, so every helper instance uses the same preferences utility.
     */
    static SharedPreferencesUtils spu = new SharedPreferencesUtils();
    Context mContext;
    /**
     * Used both as the database file name for the helpers opened inside insertHourData and as the
     * log tag in onUpgrade.
     */
    static String DB_NAME = "MyDB";
    public SQLiteDatabase myDataBase;
    private final static int DATABASE_VERSION = 7;

    public My_SQliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The version argument is ignored and DATABASE_VERSION is always passed up. A caller
        // passing 1, as insertHourData does, still opens the database at version 7 and triggers
        // any pending upgrade.
        super(context, name, factory, DATABASE_VERSION);
        mContext = context;
    }

    // Called when the database is first created
    @Override
    public void onCreate(SQLiteDatabase db) {

        // onCreate builds all nine tables in their version 7 layout. An upgrade to 7 produces the
        // same set, so fresh installs and upgraded installs share one schema.
        String createQuery = "create table TimeRecord(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "day text, minutes text , percent text);";
        db.execSQL(createQuery);

        String createQuery1 = "create table HistoryRecord(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", date text, minutes text , percent text,unlock_count text);";

        db.execSQL(createQuery1);

        String createQuery2 = "create table AppUsedHistory(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "app_name text, date text, minutes INTEGER , percent text);";
        db.execSQL(createQuery2);

        String steps = "create table fitHistory(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "total_activity_time INTEGER, walking_time INTEGER," +
                " traveling_time INTEGER , steps INTEGER,date text);";
        db.execSQL(steps);

        String notTrackApp = "create table AppNotTrackList(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "app_name text);";
        db.execSQL(notTrackApp);

        String locationTitle = "create table LocationTitle(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "loc_name text);";
        db.execSQL(locationTitle);

        String geoFenceInfo = "create table GeofenceInfo(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "lat_long text," +
                "loc_name text," + "address text," +
                "in_time text," + "out_time text," + "minutes INTEGER," + "date text);";
        db.execSQL(geoFenceInfo);

        String hourlyUsageInfo = "create table HourlyTracking(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "hour INTEGER," + "minutes INTEGER," + "unlockCount INTEGER);";
        db.execSQL(hourlyUsageInfo);
        String sleepTimeHistory = "create table sleepTimeHistory(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "minutes INTEGER," +
                "date text);";
        db.execSQL(sleepTimeHistory);
        // Seeds two default location titles, so a new database starts with LocationTitle ids 1 and
        // 2 already in use.
        db.execSQL("INSERT INTO LocationTitle ( loc_name ) VALUES( 'Home')," + " ( 'Work' );");

    }

    // Called when the stored database version is older than DATABASE_VERSION
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Logs the old and new version numbers so the path an upgrade took can be seen in logcat.
        Log.e(DB_NAME, oldVersion + ", " + newVersion);
        if (newVersion == 5) {

            spu.saveSharedPreferencesBoolean(mContext, "FILL_DATA", false);

            try {
                // Drop older table if existed
                db.execSQL("DROP TABLE IF EXISTS TimeRecord");
                db.execSQL("DROP TABLE IF EXISTS HistoryRecord");
                db.execSQL("DROP TABLE IF EXISTS AppUsedHistory");
                db.execSQL("DROP TABLE IF EXISTS fitHistory");


                // Create tables again
                onCreate(db);

                // If closeApp throws, the catch returns, but Java still runs the finally block
                // before leaving, so the relaunch happens either way. If mContext is not a
                // MainActivity, the cast inside finally throws, and the outer catch prints that
                // exception.
                try {

                    ((MainActivity) mContext).closeApp();

                } catch (Exception e) {
                    return;
                } finally {

                    // Relaunch the app after the reset
                    Intent i = ((MainActivity) mContext).getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(((MainActivity) mContext).getBaseContext().getPackageName());
                    // CLEAR_TOP with NEW_TASK lets the launch intent start a fresh task on top of
                    // whatever remains of the closed activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(i);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (newVersion == 6) {
            String notTrackApp = "create table AppNotTrackList(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "app_name text);";
            db.execSQL(notTrackApp);

            String locationTitle = "create table LocationTitle(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "loc_name text);";
            db.execSQL(locationTitle);

            String geoFenceInfo = "create table GeofenceInfo(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "lat_long text," +
                    "loc_name text," + "address text," +
                    "in_time text," + "out_time text," + "minutes INTEGER," + "date text);";
            db.execSQL(geoFenceInfo);


            String hourlyUsageInfo = "create table HourlyTracking(" +
                    " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "hour INTEGER," + "minutes INTEGER," + "unlockCount INTEGER);";
            db.execSQL(hourlyUsageInfo);


            String sleepTimeHistory = "create table sleepTimeHistory(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "minutes INTEGER," +
                    "date text);";
            db.execSQL(sleepTimeHistory);

            db.execSQL("INSERT INTO LocationTitle ( loc_name ) VALUES( 'Home')," + " ( 'Work' );");

        } else if (newVersion == 7) {
            // These four tables are dropped and rebuilt, so any stored geofence, hourly and sleep
            // rows are discarded. Older tables such as TimeRecord and HistoryRecord are left
            // untouched.
            db.execSQL("DROP TABLE IF EXISTS LocationTitle");
            db.execSQL("DROP TABLE IF EXISTS GeofenceInfo");
            db.execSQL("DROP TABLE IF EXISTS HourlyTracking");
            db.execSQL("DROP TABLE IF EXISTS sleepTimeHistory");

            // IF NOT EXISTS keeps any existing AppNotTrackList rows, unlike the four tables above,
            // which are recreated empty.
            db.execSQL("create table IF NOT EXISTS AppNotTrackList(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "app_name text);");

            String locationTitle = "create table LocationTitle(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "loc_name text);";
            db.execSQL(locationTitle);

            String geoFenceInfo = "create table GeofenceInfo(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "lat_long text," +
                    "loc_name text," + "address text," +
                    "in_time text," + "out_time text," + "minutes INTEGER," + "date text);";
            db.execSQL(geoFenceInfo);


            String hourlyUsageInfo = "create table HourlyTracking(" +
                    " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "hour INTEGER," + "minutes INTEGER," + "unlockCount INTEGER);";
            db.execSQL(hourlyUsageInfo);


            String sleepTimeHistory = "create table sleepTimeHistory(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," + "minutes INTEGER," +
                    "date text);";
            db.execSQL(sleepTimeHistory);

            // Binds localized strings as parameters instead of the literal 'Home' and 'Work' used
            // in onCreate, so upgraded installs get titles in the device language.
            db.execSQL("INSERT INTO LocationTitle ( loc_name ) VALUES( ? )," + " ( ? );",
                    new Object[]{mContext.getResources().getString(R.string.home), mContext.getResources().getString(R.string.work)});

        }
    }

    public void insertHourData(int hr, int minutes, int unlockCount) {
        // Each call opens its own helper instead of using this instance. Every path closes the
        // cursor, the database and the helper before returning.
        My_SQliteHelper databaseHelper = new My_SQliteHelper(mContext, DB_NAME, null, 1);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // hr is an int, so concatenation cannot inject text. SQLite applies the column's INTEGER
        // affinity to the quoted value, so hour='14' matches a stored 14.
        Cursor cr = db.rawQuery("SELECT * FROM HourlyTracking WHERE hour='" + hr + "'", null);
        if (cr != null && cr.moveToFirst()) {
            String cId = cr.getString(cr.getColumnIndex("_id"));
            String cindex = cr.getString(cr.getColumnIndex("hour"));
            String cMin = cr.getString(cr.getColumnIndex("minutes"));
            int minValue = Integer.parseInt(cMin);
            String cUnlcokCount = cr.getString(cr.getColumnIndex("unlockCount"));
            int unlockValue = Integer.parseInt(cUnlcokCount);
            // Example: a stored row for hour 14 with 20 minutes and 3 unlocks, plus a call
            // insertHourData(14, 5, 2), writes 25 minutes and 5 unlocks.
            int totalMinutes = minutes + minValue;
            int totalUnlockAdd = unlockValue + unlockCount;

            ContentValues hourlyTracking = new ContentValues();
            hourlyTracking.put("minutes", totalMinutes);
            hourlyTracking.put("unlockCount", totalUnlockAdd);
            // Matches on both _id and hour, so only the row just read is changed.
            db.update("HourlyTracking", hourlyTracking, " _id = ? AND hour = ?", new String[]{cId + "", cindex + ""});
            // Only the unlock counter is reset on this path; ScreenService.hourlyUsageCounter is
            // reset only when a new hour row is inserted.
            ScreenOnReceiver.hourlyScreenUnlockCounter = 0;
            cr.close();
            db.close();
            databaseHelper.close();
        } else {
            ContentValues hourlyTracking = new ContentValues();
            hourlyTracking.put("hour", hr);
            hourlyTracking.put("minutes", minutes);
            hourlyTracking.put("unlockCount", unlockCount);
            db.insert("HourlyTracking", null, hourlyTracking);
            if (cr != null) {
                cr.close();
            }
            db.close();
            databaseHelper.close();

            // Both counters return to zero once their totals are stored, so the next hour starts
            // counting from nothing.
            ScreenService.hourlyUsageCounter = 0;
            ScreenOnReceiver.hourlyScreenUnlockCounter = 0;

            // Keep only the 7 most recent hourly rows
            My_SQliteHelper databaseHelper1 = new My_SQliteHelper(mContext, DB_NAME, null, 1);
            // A second helper is opened because the first one was already closed above.
            db = databaseHelper1.getWritableDatabase();
            // AUTOINCREMENT never reuses ids, so the highest seven _id values are the latest
            // inserts. Inserting an eighth hour deletes the oldest row, and the update path never
            // trims.
            db.execSQL("DELETE FROM HourlyTracking WHERE _id NOT IN (SELECT _id FROM HourlyTracking ORDER BY _id DESC LIMIT 7);");
            db.close();
            databaseHelper1.close();
        }

    }
}

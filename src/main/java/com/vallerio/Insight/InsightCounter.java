/*
 * Counts a day's rows in two tables of the tracker database, ActiveLocationInfo and GeofenceInfo,
 * and sums the two counts. Each count method formats the timestamp with MyInstant.dateFormat and
 * matches it against the date column. It returns 0 when no row matches or when the database work
 * throws, since those exceptions are printed and swallowed.
 */
package com.vallerio.Insight;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.TrackerDatabase;
import com.vallerio.instant.MyInstant;

public class InsightCounter {

    public static int countActiveLocations(Context context, long t) {
        int active_loc_count = 0;

        String s_date = MyInstant.dateFormat.format(t);
        try {

            TrackerDatabase trackerDatabase = TrackerDatabase.getInstance(context);
            SQLiteDatabase db = trackerDatabase.getWritableDatabase();
            String query = "SELECT * FROM ActiveLocationInfo WHERE date='" + s_date + "' ORDER BY minutes DESC;";
            Cursor cursor = db.rawQuery(query, null);
            // The loop leaves active_loc_count at cursor.getCount(), the total number of matching
            // rows; for example, three rows for the date give 3, and an empty result skips the
            // loop and keeps 0.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    active_loc_count = cursor.getCount();
                } while (cursor.moveToNext());
            }
            cursor.close();
            trackerDatabase.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return active_loc_count;
    }

    public static int countGeofences(Context context, long t) {
        int geofence_loc_count = 0;

        String s_date = MyInstant.dateFormat.format(t);
        try {
            TrackerDatabase trackerDatabase = TrackerDatabase.getInstance(context);
            SQLiteDatabase db = trackerDatabase.getWritableDatabase();
            String query = "SELECT * FROM GeofenceInfo WHERE date='" + s_date + "' ORDER BY minutes DESC";
            Cursor cursor = db.rawQuery(query, null);
            Integer loc_name = cursor.getColumnIndex("loc_name");
            Integer minutes = cursor.getColumnIndex("minutes");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    geofence_loc_count = cursor.getCount();
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return geofence_loc_count;

    }

    /**
     * A database failure inside one callee yields 0 for that part, so for example 0 + 4 = 4; an
     * exception escaping them, such as from formatting the date, leaves the total at 0.
     */
    public static int countAll(Context context, long t) {
        int all = 0;
        try {
            all = countActiveLocations(context, t) + countGeofences(context, t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all;
    }
}

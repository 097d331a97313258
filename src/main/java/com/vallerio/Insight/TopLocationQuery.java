/*
 * Picks the day's top place from two tables of the tracker database. It reads the row with the
 * largest minutes value in ActiveLocationInfo and in GeofenceInfo for the date formatted from t.
 * It returns a two-element array holding the SleepTracker.formatSecondsText text for the winning
 * value and the winning place name.
 */
package com.vallerio.Insight;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.TrackerDatabase;
import app.oem.SleepTracker;
import com.vallerio.instant.MyInstant;

public class TopLocationQuery {

    public static String[] getTopLocation(Context context, long t) {
        String lastActiveLoc = null;
        long lastActiveLocSeconds = 0;
        String lastGeofenceLoc = null;
        long lastGeofenceLocSeconds = 0;
        String s_date = MyInstant.dateFormat.format(t);
        // This default {"", "0"} is returned unchanged when neither table has a row for the date,
        // or when an exception occurs before a winner is chosen.
        String s[] = {"", "0"};

        // The helper and database are opened outside the try, so a failure while opening them
        // propagates to the caller instead of returning the default.
        TrackerDatabase trackerDatabase = TrackerDatabase.getInstance(context);
        SQLiteDatabase db = trackerDatabase.getWritableDatabase();
        Cursor cursor = null;
        Cursor geofenceCursor = null;
        try {
            String query = "SELECT * FROM ActiveLocationInfo WHERE date='" + s_date + "' ORDER BY minutes DESC limit 1;";
            cursor = db.rawQuery(query, null);
            Integer address = cursor.getColumnIndex("address");
            Integer minutes = cursor.getColumnIndex("minutes");

            // With limit 1 the loop runs at most once, reading the address and parsing the minutes
            // text as a long; a non-numeric value throws and falls to the catch.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    lastActiveLoc = cursor.getString(address);
                    lastActiveLocSeconds = Long.parseLong(cursor.getString(minutes));
                    cursor.getCount();
                } while (cursor.moveToNext());
            }
            cursor.close();

            query = "SELECT * FROM GeofenceInfo WHERE date='" + s_date + "' ORDER BY minutes DESC limit 1";
            geofenceCursor = db.rawQuery(query, null);
            Integer loc_name = geofenceCursor.getColumnIndex("loc_name");
            minutes = geofenceCursor.getColumnIndex("minutes");
            // the address index is taken from the closed active location cursor
            address = cursor.getColumnIndex("address");

            if (geofenceCursor != null && geofenceCursor.moveToFirst()) {
                do {
                    lastGeofenceLoc = geofenceCursor.getString(loc_name);
                    String locName = geofenceCursor.getString(address);
                    lastGeofenceLocSeconds = Long.parseLong(geofenceCursor.getString(minutes));
                } while (geofenceCursor.moveToNext());
            }
            geofenceCursor.close();

            // The place with more seconds wins; a table with no row for the day counts as 0
            // seconds.
            if (lastActiveLocSeconds >= lastGeofenceLocSeconds) {
                if (lastActiveLoc != null) {
                    s[0] = String.valueOf(SleepTracker.formatSecondsText(context, String.valueOf(lastActiveLocSeconds)));
                    s[1] = lastActiveLoc;

                }
            } else {
                if (lastGeofenceLoc != null) {
                    s[0] = String.valueOf(SleepTracker.formatSecondsText(context, String.valueOf(lastGeofenceLocSeconds)));
                    s[1] = lastGeofenceLoc;

                }
            }

            // On equal values the geofence name overrides the active location when both exist; for
            // example, active 120 and geofence 120 return the geofence place, whereas active 300
            // and geofence 90 keep the active place set above.
            if (lastActiveLocSeconds == lastGeofenceLocSeconds) {
                if (lastActiveLoc != null) {
                    s[0] = String.valueOf(SleepTracker.formatSecondsText(context, String.valueOf(lastActiveLocSeconds)));
                    s[1] =lastActiveLoc;
                }
                if (lastGeofenceLoc != null) {
                    s[0] = String.valueOf(SleepTracker.formatSecondsText(context, String.valueOf(lastGeofenceLocSeconds)));
                    s[1] = lastGeofenceLoc;
                }
            }

            trackerDatabase.close();
            db.close();
        } catch (Exception e) {
            // The exception is printed, and s is returned as filled so far.
            e.printStackTrace();

        } finally {
            if (cursor != null) cursor.close();
            if (geofenceCursor != null) geofenceCursor.close();
            trackerDatabase.close();
            db.close();
        }
        return s;
    }
}

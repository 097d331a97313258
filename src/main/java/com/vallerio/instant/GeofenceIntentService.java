package com.vallerio.instant;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

/**
 * Receives the transitions of the geofences that AddPlaceActivity registers (request id "lat,long",
 * the place's lat_long). ENTER makes the place the current one: GEOFENCE_LAT_LONG, GEOFENCE_START_TIME
 * and MyInstant.geofenceInTime, which the place screens read to add the running stay. EXIT of the
 * current place adds the stay since GEOFENCE_START_TIME to today's GeofenceInfo row (seconds, at
 * most a day, as the screens do) and clears GEOFENCE_LAT_LONG to "0".
 */
public class GeofenceIntentService extends IntentService {

    private SharedPrefs prefs = new SharedPrefs();

    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            return;
        }
        long now = System.currentTimeMillis();
        SQLiteDatabase db = TrackerDatabase.getInstance(this).getWritableDatabase();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            String latLong = geofence.getRequestId();
            String current = prefs.getString2(this, "GEOFENCE_LAT_LONG", "0");
            if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                // A stay still open at an overlapping place ends where this one starts.
                if (!current.equals("0")) {
                    recordStay(db, current, now);
                }
                long inTime = todayInTime(db, latLong, MyInstant.dateFormat.format(now), now);
                if (inTime > 0) {
                    MyInstant.geofenceInTime = inTime;
                    prefs.putString(this, "GEOFENCE_LAT_LONG", latLong);
                    prefs.putLong(this, "GEOFENCE_START_TIME", now);
                }
            } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT && latLong.equals(current)) {
                recordStay(db, latLong, now);
                prefs.putString(this, "GEOFENCE_LAT_LONG", "0");
                MyInstant.geofenceInTime = 0;
            }
        }
    }

    /**
     * Returns the in_time of the place's row for date, first writing that row (a copy of the place's
     * last row with no stay) when there is none, and setting its in_time to at when it is still 0. Returns -1 when the place has no row at all (deleted).
     */
    private long todayInTime(SQLiteDatabase db, String latLong, String date, long at) {
        db.execSQL("INSERT INTO GeofenceInfo (lat_long, loc_name, address, radius, minutes, in_time, out_time, date)"
                        + " SELECT lat_long, loc_name, address, radius, 0, '0', '0', ? FROM GeofenceInfo WHERE lat_long = ?"
                        + " AND NOT EXISTS (SELECT _id FROM GeofenceInfo WHERE lat_long = ? AND date = ?)"
                        + " ORDER BY _id DESC LIMIT 1",
                new Object[]{date, latLong, latLong, date});
        long inTime = -1;
        Cursor cursor = db.rawQuery("SELECT in_time FROM GeofenceInfo WHERE lat_long = ? AND date = ?",
                new String[]{latLong, date});
        if (cursor.moveToFirst()) {
            inTime = cursor.getLong(0);
            if (inTime == 0) {
                inTime = at;
                ContentValues values = new ContentValues();
                values.put("in_time", "" + at);
                db.update("GeofenceInfo", values, "lat_long = ? AND date = ?", new String[]{latLong, date});
            }
        }
        cursor.close();
        return inTime;
    }

    /** Adds the seconds since GEOFENCE_START_TIME to today's row of the place and moves the start. */
    private void recordStay(SQLiteDatabase db, String latLong, long now) {
        long start = prefs.getLong2(this, "GEOFENCE_START_TIME", now);
        String date = MyInstant.dateFormat.format(now);
        if (todayInTime(db, latLong, date, start) < 0) {
            return;
        }
        db.execSQL("UPDATE GeofenceInfo SET minutes = MIN(minutes + ?, 86400), out_time = ? WHERE lat_long = ? AND date = ?",
                new Object[]{(now - start) / 1000, "" + now, latLong, date});
        prefs.putLong(this, "GEOFENCE_START_TIME", now);
    }
}

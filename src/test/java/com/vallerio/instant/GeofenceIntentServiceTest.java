/*
 * Checks that a geofence enter followed by an exit, both passed to
 * GeofenceIntentService.onHandleIntent, records the stay in a new GeofenceInfo row dated today.
 * That row copies the name and address of an earlier-day row with the same lat_long, and the
 * earlier row is left alone. The enter transition stores the fence's request id and a start time
 * in SharedPrefs and MyInstant.geofenceInTime. The exit transition resets the id, so the stored
 * start time can be rewound between the two calls to fake the length of the stay.
 */
package com.vallerio.instant;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class GeofenceIntentServiceTest {

    /**
     * The request id is the same "lat,long" string as the row's lat_long, which links the fence to
     * the stored place; the location argument is null.
     */
    private static Intent transition(int type) {
        Geofence fence = new Geofence.Builder().setRequestId("12.5,77.25").setCircularRegion(12.5, 77.25, 1000f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        return GeofencingEvent.fillIn(new Intent(), type, Collections.singletonList(fence), null);
    }

    @Test
    public void enterThenExitRecordsTheStayInTodaysRow() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the cached singleton makes getInstance open the database for this test's
        // application, not reuse one from an earlier test.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        SQLiteDatabase db = TrackerDatabase.getInstance(context).getWritableDatabase();
        // The place was added on an earlier day, so today has no row yet.
        ContentValues row = new ContentValues();
        row.put("lat_long", "12.5,77.25");
        row.put("loc_name", "Home");
        row.put("address", "Main Street");
        row.put("minutes", 300);
        row.put("in_time", "0");
        row.put("out_time", "0");
        // Any date other than today works here, because the exit must then insert today's row
        // rather than update this one.
        row.put("date", "Jan 1, 2026");
        db.insert("GeofenceInfo", null, row);
        SharedPrefs prefs = new SharedPrefs();
        GeofenceIntentService service = Robolectric.setupService(GeofenceIntentService.class);

        service.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals("12.5,77.25", prefs.getString2(context, "GEOFENCE_LAT_LONG", "0"));
        long enteredAt = prefs.getLong2(context, "GEOFENCE_START_TIME", 0);
        assertEquals(enteredAt, MyInstant.geofenceInTime);
        // Rewinding the start by 600000 ms makes the exit measure a ten-minute stay, which is
        // expected as 600 in the minutes column.
        prefs.putLong(context, "GEOFENCE_START_TIME", enteredAt - 600_000); // ten minutes inside

        service.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals("0", prefs.getString2(context, "GEOFENCE_LAT_LONG", "0"));
        // Today's row is found by the same MyInstant.dateFormat string that the service writes.
        Cursor today = db.rawQuery("SELECT loc_name, address, minutes, in_time, out_time FROM GeofenceInfo WHERE date = ?",
                new String[]{MyInstant.dateFormat.format(System.currentTimeMillis())});
        today.moveToFirst();
        assertEquals(1, today.getCount());
        assertEquals("Home", today.getString(0));
        assertEquals("Main Street", today.getString(1));
        assertEquals(600, today.getInt(2));
        // in_time must equal the entry time from before the rewind, so it is not read from the
        // rewound preference.
        assertEquals(enteredAt, today.getLong(3));
        // The 5000 ms tolerance covers the time that passes between the enter call and the exit
        // call.
        assertEquals(enteredAt, today.getLong(4), 5000);
        today.close();
        Cursor earlier = db.rawQuery("SELECT minutes FROM GeofenceInfo WHERE date = 'Jan 1, 2026'", null);
        earlier.moveToFirst();
        // The earlier day's 300 is unchanged, so the stay was not added to that row.
        assertEquals(300, earlier.getInt(0));
        earlier.close();
    }
}

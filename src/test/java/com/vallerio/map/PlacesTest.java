/*
 * Robolectric tests of adding places from the current location, listing them on the map screen and
 * editing their daily history. setUp grants location permissions, clears the TrackerDatabase
 * singleton so that each test starts from an empty database, and makes AsyncTask work run inline.
 * setFix decides whether the network provider is on and gives a fixed last-known location. Each UI
 * step is followed by idle so that posted work finishes before the assertions. Places are checked
 * both as registered geofences and as GeofenceInfo rows.
 */
package com.vallerio.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import app.database.TrackerDatabase;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clearing the static instance makes getInstance build a new helper for this test's
        // application instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        // AsyncTask bodies now run synchronously on the posting thread, so their database writes
        // are done by the time idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void setFix(boolean enabled) {
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // Only the network provider can be on; GPS is always off. Passing false therefore leaves
        // no enabled provider, even though a last-known fix is still set.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        // These coordinates become the geofence request id "12.5,77.25".
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // PlaceHistoryActivity closes the shared helper, so each use opens the database again.
    private SQLiteDatabase db() {
        return TrackerDatabase.getInstance(app).getWritableDatabase();
    }

    @Test
    public void addedPlaceIsRegisteredAndListedOnTheMap() {
        setFix(true);
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        idle();
        // Saved with the spinner's default title, which on an empty database is Home.
        add.findViewById(R.id.fbtn_save_geofence).performClick();
        idle();

        List<Geofence> fences = LocationServices.GeofencingApi.getRegisteredGeofences(app);
        assertEquals(1, fences.size());
        // The request id is the latitude and longitude joined by a comma.
        assertEquals("12.5,77.25", fences.get(0).getRequestId());
        // Radius is 1000 metres, with zero tolerance.
        assertEquals(1000f, fences.get(0).getRadius(), 0f);
        assertTrue(add.isFinishing());
        // Stay times are set on today's date: in at 9:05 and out at 14:07. The update has no where
        // clause, so it touches the single row just added.
        Calendar stay = Calendar.getInstance();
        stay.set(Calendar.HOUR_OF_DAY, 9);
        stay.set(Calendar.MINUTE, 5);
        ContentValues times = new ContentValues();
        times.put("in_time", stay.getTimeInMillis());
        stay.set(Calendar.HOUR_OF_DAY, 14);
        stay.set(Calendar.MINUTE, 7);
        times.put("out_time", stay.getTimeInMillis());
        db().update("GeofenceInfo", times, null, null);

        // The extra className 2 makes View_Activity host the place map fragment, which is cast
        // below.
        View_Activity host = Robolectric.buildActivity(View_Activity.class,
                new Intent(app, View_Activity.class).putExtra("className", 2)).setup().get();
        idle();
        PlaceMapFragment fragment = (PlaceMapFragment) host.getSupportFragmentManager().findFragmentById(R.id.view_container);

        ListView list = fragment.getView().findViewById(R.id.map_list_view);
        assertEquals(1, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_geofence_place_title);
        // The stored name is shown through the string resource for Home.
        assertEquals(app.getString(R.string.home), title.getText().toString());
        SupportMapFragment map = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        // The lambda cannot assign a local variable, so the map is passed out through a one-slot
        // array; idle delivers the callback.
        final GoogleMap[] shown = new GoogleMap[1];
        map.getMapAsync(m -> shown[0] = m);
        idle();
        assertEquals(12.5, shown[0].getMarkers().get(0).getPosition().latitude, 0);
        // The snippet is in twelve-hour form: 14:07 shows as 2:07 followed by the PM string,
        // joined to the in time by a dash.
        assertEquals("9:05" + app.getString(R.string.AM) + "-2:07" + app.getString(R.string.PM), shown[0].getMarkers().get(0).getSnippet());
    }

    @Test
    public void onAFreshDatabaseTwoPlacesAreAddedAsHomeAndWork() {
        setFix(true);
        Robolectric.buildActivity(AddPlaceActivity.class).setup().get().findViewById(R.id.fbtn_save_geofence).performClick();
        idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(13.5);
        fix.setLongitude(77.25);
        // The fix moves one degree north, so the second place gets its own request id,
        // "13.5,77.25". The provider stays enabled.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        idle();
        ((Spinner) add.findViewById(R.id.spinner_name)).setSelection(1); // "Work"
        idle();
        add.findViewById(R.id.fbtn_save_geofence).performClick();
        idle();

        assertEquals(2, LocationServices.GeofencingApi.getRegisteredGeofences(app).size());
        // group_concat joins the names in row order: Home, then Work.
        assertEquals("Home,Work", DatabaseUtils.stringForQuery(db(), "SELECT group_concat(loc_name) FROM GeofenceInfo", null));
    }

    @Test
    public void emptyTitleOrNoLocationIsRefused() {
        setFix(true);
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        idle();
        ((Spinner) add.findViewById(R.id.spinner_name)).setSelection(2); // "Other", after Home and Work
        idle();
        add.findViewById(R.id.fbtn_save_geofence).performClick();
        idle();
        // Choosing Other without typing a title gives a toast and adds nothing.
        assertEquals(app.getString(R.string.please_enter_place_name), ShadowToast.getTextOfLatestToast());

        // With the provider off, a new activity's save adds nothing either. The two counts below
        // cover both attempts.
        setFix(false);
        add = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        idle();
        add.findViewById(R.id.fbtn_save_geofence).performClick();
        idle();

        assertEquals(0, LocationServices.GeofencingApi.getRegisteredGeofences(app).size());
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "GeofenceInfo"));
    }

    @Test
    public void aTitleTypedUnderOtherIsDroppedWhenAnotherTitleIsChosen() {
        setFix(true);
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        idle();
        Spinner titles = add.findViewById(R.id.spinner_name);
        titles.setSelection(2); // "Other"
        idle();
        ((EditText) add.findViewById(R.id.edt_txt_add_title)).setText("Gym");
        titles.setSelection(1); // "Work"
        idle();
        add.findViewById(R.id.fbtn_save_geofence).performClick();
        idle();

        // Only Work is stored; the typed "Gym" is discarded.
        assertEquals("Work", DatabaseUtils.stringForQuery(db(), "SELECT group_concat(loc_name) FROM GeofenceInfo", null));
    }

    @Test
    public void historyEditsAndDeletesEntries() {
        // Two days of the same place, each holding 600 in the minutes column.
        for (String date : new String[]{"Jan 1, 2026", "Jan 2, 2026"}) {
            ContentValues row = new ContentValues();
            row.put("lat_long", "12.5,77.25");
            row.put("loc_name", "Home");
            row.put("minutes", 600);
            row.put("date", date);
            db().insert("GeofenceInfo", null, row);
        }
        // The history screen takes the place name, its coordinates and the table to read from its
        // extras.
        Intent intent = new Intent(app, PlaceHistoryActivity.class)
                .putExtra("place_name", "Home").putExtra("lat_lang", "12.5,77.25").putExtra("db_name", "GeofenceInfo");
        PlaceHistoryActivity history = Robolectric.buildActivity(PlaceHistoryActivity.class, intent).setup().get();
        ListView list = history.findViewById(R.id.list_geofence_history);

        shadowOf(list).performItemClick(0); // newest first: Jan 2
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_all).performClick(); // "Edit"
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.dailo_edi_txt_minutes)).setText("90");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals(5400, DatabaseUtils.longForQuery(db(), "SELECT minutes FROM GeofenceInfo WHERE date = 'Jan 2, 2026'", null));

        // Row 0 is still Jan 2; deleting it leaves only Jan 1 with its value unchanged.
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        Cursor left = db().rawQuery("SELECT date, minutes FROM GeofenceInfo", null);
        assertTrue(left.moveToFirst());
        assertEquals("Jan 1, 2026", left.getString(0));
        assertEquals(600, left.getInt(1));
        assertEquals(1, left.getCount());
        left.close();
        // The on-screen list shrinks to one row as well, not just the table.
        assertEquals(1, list.getAdapter().getCount());
    }
}

/*
 * Lets the user pick a point on a map, either the device's position or a searched address, give it
 * a title and radius, and register it as an enter/exit geofence with Google Play services. The
 * point is stored in the local SQLite database only after registration succeeds. onCreate either
 * shows a permission screen or wires up the form, spinners and map. onMapReady seeds latLng and
 * address from the device location, and GeocodeTask can replace both with a search result. The
 * save button runs saveNewTitle, isTitleUnused and isLocationNew in turn, then connects a
 * GoogleApiClient whose connection callback adds the geofence and calls saveGeofence. latLng,
 * address, radius and selectedTitle are shared fields read at save time.
 */
package com.vallerio.map;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.database.TrackerDatabase;
import app.oem.LocationService;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.vallerio.instant.GeofenceIntentService;
import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for the search, title and save buttons, and as the callback that
 * receives the map once it has loaded.
 */
public class AddPlaceActivity extends AppCompatActivity implements View.OnClickListener,
        OnMapReadyCallback {

    /**
     * Remembers across launches whether the location permission prompt has been shown before, so
     * requestLocationPermission can choose between the system prompt and the settings screen.
     */
    private SharedPrefs prefs = new SharedPrefs();

    private Context context;
    /**
     * The point a geofence will be created for. It is null until onMapReady sets it from the
     * device location, and each successful search replaces it.
     */
    private LatLng latLng;
    /**
     * Rebuilt on every save attempt that passes validation, and disconnected in onDestroy.
     */
    private GoogleApiClient googleApiClient;
    private GoogleMap map;
    /**
     * Created in onCreate only when Play services are available, and created again in onMapReady.
     * While it is null or cannot get a location, search and save return early without a message.
     */
    private LocationService locationHelper;

    private Spinner titleSpinner;
    private Spinner radiusSpinner;
    private TableRow titleRow;
    private Button savePlaceTitleButton;
    private Button searchLocationButton;
    private FloatingActionButton saveGeofenceButton;
    private EditText titleEditText;
    private EditText searchEditText;

    private Toolbar toolbar;

    /**
     * Titles read from the LocationTitle table, followed by an "Other" entry when at least one
     * title exists. titleArray is the array the spinner shows and the array onTitleSelected
     * indexes.
     */
    private List<String> titleList;
    private String[] titleArray;
    /**
     * Defaults to the localized "home" string. It is replaced by a spinner choice or by a typed
     * title.
     */
    private String selectedTitle;
    private ArrayAdapter<String> radiusAdapter;
    private ArrayAdapter<String> titleAdapter;
    /**
     * Labels from resources that match radiusValues index by index. For example, spinner position
     * 2 shows the third label and sets radius to 1500 metres.
     */
    private String[] radiusLabels;
    private String[] radiusValues = {"500", "1000", "1500", "2000", "3000"};
    /**
     * Label for the map marker and for the stored row. onMapReady first sets it to the coordinate
     * text, then geocoding replaces it.
     */
    private String address = "";
    /**
     * Starts at 1000 metres, which matches the radius entry selected at the end of onCreate.
     */
    private float radius = 1000f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // On Android 6 and later, when neither coarse nor fine location is granted, a
        // permission-only layout is shown in place of the form. The form fields, adapters and map
        // are left uninitialised in this branch.
        if (SleepTracker.isMarshmallowOrNewer() && ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED))) {
            setContentView(R.layout.show_map_permission_activity);
            toolbar = findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            context = this;
            requestLocationPermission();
        } else {
            setContentView(R.layout.activity_add_geo_fence);

            toolbar = findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

            this.context = this;
            this.titleSpinner = findViewById(R.id.spinner_name);
            this.radiusSpinner = findViewById(R.id.spinner_radious);
            this.titleRow = findViewById(R.id.tableRow2);
            this.savePlaceTitleButton = findViewById(R.id.btn_save_place_title);
            this.searchLocationButton = findViewById(R.id.btn_search_location);
            this.saveGeofenceButton = findViewById(R.id.fbtn_save_geofence);
            this.titleEditText = findViewById(R.id.edt_txt_add_title);
            this.searchEditText = findViewById(R.id.edt_txt_search_location);

            this.savePlaceTitleButton.setOnClickListener(this);
            this.searchLocationButton.setOnClickListener(this);
            this.saveGeofenceButton.setOnClickListener(this);

            // Limits a typed place title to 20 characters.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(20);
            titleEditText.setFilters(FilterArray);

            // The Play services check runs here, but its result is only acted on after the
            // spinners are set up.
            GoogleApiAvailability googleAPI = GoogleApiAvailability
                    .getInstance();
            int errorCode = googleAPI
                    .isGooglePlayServicesAvailable(context);

            // Must run before the title adapter is built, because it fills titleArray.
            loadTitles();

            selectedTitle = getResources().getString(R.string.home);
            radiusLabels = getResources().getStringArray(R.array.radius_array);
            titleAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, titleArray);
            radiusAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, radiusLabels);
            titleAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            radiusAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            titleSpinner.setAdapter(titleAdapter);
            radiusSpinner.setAdapter(radiusAdapter);

            // If Play services are missing but the problem is fixable, the system dialog is shown
            // with request code 10. In that case the map and locationHelper stay unset.
            if (errorCode != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(errorCode)) {
                    Dialog dialog = googleAPI.getErrorDialog(this, errorCode, 10);
                    dialog.show();
                }
            } else {
                locationHelper = new LocationService(this);
                // The map is loaded only when the helper reports that a location can be obtained.
                // Otherwise the user is sent a settings prompt and no map callback arrives.
                if (locationHelper.getCanGetLocation()) {
                    SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    fragment.getMapAsync(this);
                } else {
                    locationHelper.showSettingsAlert();
                }
            }
            titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onTitleSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position picks the matching string in radiusValues. For example,
                    // position 0 parses "500" into 500f metres.
                    radius = Float.parseFloat(radiusValues[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Selects the 1000-metre entry so the visible radius matches the field's default.
            radiusSpinner.setSelection(1);
        }
    }

    /**
     * Choosing the last entry ("Other" when titles were loaded) reveals an empty, focused title
     * row and leaves selectedTitle unchanged. Any other entry hides and clears that row and takes
     * the chosen title. For example, with [Home, Work, Other], position 2 opens the row and
     * position 1 sets "Work".
     */
    protected void onTitleSelected(int position) {
        if (position == titleArray.length - 1) {
            titleRow.setVisibility(View.VISIBLE);
            titleEditText.setText("");
            titleEditText.requestFocus();
            SleepTracker.hideKeyboard(this);
        } else {
            if (titleRow.getVisibility() == View.VISIBLE) {
                titleRow.setVisibility(View.GONE);
                titleEditText.setText("");
            }
            selectedTitle = titleArray[position];
        }
    }
    /**
     * Explains why location is needed, then lets the user grant it. OK either shows the system
     * prompt for both permissions with request code 101, or opens this app's settings page. Cancel
     * does nothing.
     */
    public void requestLocationPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        String title = context.getResources().getString(R.string.location_permission_msg);
        builder.setMessage(title);
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag defaults to true, so the first OK always shows the system prompt. After
                // that, the prompt only appears again while the system says a rationale should be
                // shown.
                boolean isFirstTime = prefs.getBoolean(context, "PREF_FIRST_TIME_BODY_LOCATION", true);
                if (isFirstTime || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                    // Cleared right after the first request, so later refusals fall through to the
                    // settings screen.
                    prefs.putBoolean(context, "PREF_FIRST_TIME_BODY_LOCATION", false);
                } else
                    // The user refused for good, so only the app settings screen can grant it now
                    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null)));
            }
        });
        builder.show();
    }

    /**
     * Runs once googleApiClient.connect() in onClick succeeds. It builds one circular geofence
     * around latLng using the radius chosen at that moment.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle arg0) {

            Log.e("Add geofence",
                    "onConnected" + latLng.latitude + ", " + latLng.longitude);

            List<Geofence> geofenceList = new ArrayList<>();
            // The request id is the "lat,lng" text. The fence never expires and reports both
            // entering and leaving.
            geofenceList.add(new Geofence.Builder()

                    .setRequestId(latLng.latitude + "," + latLng.longitude)

                    .setCircularRegion(latLng.latitude, latLng.longitude, radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)

                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |

                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());

            GeofencingRequest.Builder request = new GeofencingRequest.Builder();
            // With an initial enter trigger, an enter event fires right away if the device is
            // already inside the circle.
            request.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            request.addGeofences(geofenceList);

            Intent intent = new Intent(context, GeofenceIntentService.class);

            // The PendingIntent request code comes from the latitude's text via
            // SleepTracker.parseAfterDot. With FLAG_UPDATE_CURRENT, two points that produce the
            // same code share one PendingIntent.
            int createdId = SleepTracker.parseAfterDot(String.valueOf(latLng.latitude));
            SleepTracker.debugLog("createdId", createdId + "");

            PendingIntent mGeofencePendingIntent = PendingIntent
                    .getService(context, createdId, intent,

                            PendingIntent.FLAG_UPDATE_CURRENT);

            LocationServices.GeofencingApi
                    .addGeofences(googleApiClient, request.build(),

                            mGeofencePendingIntent).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // The row is saved and the screen closed only after the geofence is accepted.
                    // On failure the activity stays open so the user can try again.
                    if (status.isSuccess()) {
                        saveGeofence(latLng, address, radius);

                        Toast.makeText(
                                AddPlaceActivity.this,
                                getResources().getString(R.string.geofence_is_added),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(
                                AddPlaceActivity.this,
                                getResources().getString(R.string.geofence_added_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onConnectionSuspended(int arg0) {
            Log.e("Add geofence", "Connecting to GoogleApiClient suspended.");
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult arg0) {
            Log.e("Add geofence", "Connecting to GoogleApiClient failed.");
        }
    };

    /**
     * Inserts one GeofenceInfo row for the registered fence. A non-empty typed title overrides
     * selectedTitle. The date is formatted with MyInstant.dateFormat, and the minutes and in/out
     * counters start at 0. Any exception is printed and the row is skipped.
     */
    private void saveGeofence(LatLng latLng, String address, Float radius) {

        if (titleEditText.getText().toString().length() > 0) {
            selectedTitle = titleEditText.getText().toString();
        }
        long rawTime = System.currentTimeMillis();
        String currentDate = MyInstant.dateFormat.format(rawTime);

        int in_time = 0;

        int out_time = 0;

        try {
            // Every database access in this activity opens "MyDB" at version 1 through
            // TrackerDatabase and closes it again in the same method.
            SQLiteOpenHelper trackerDatabaseHelper = new TrackerDatabase(this,

                    "MyDB", null, 1);
            SQLiteDatabase sqLiteDatabase = trackerDatabaseHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("lat_long", latLng.latitude + "," + latLng.longitude);
            values.put("loc_name", selectedTitle);
            values.put("address", address);
            values.put("minutes", 0);
            values.put("date", currentDate);
            values.put("in_time", in_time);
            values.put("out_time", out_time);
            values.put("radius", radius);

            sqLiteDatabase.insert("GeofenceInfo", null, values);

            sqLiteDatabase.close();
            trackerDatabaseHelper.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when no stored geofence starts with the same latitude digits.
     */
    private boolean isLocationNew(LatLng latLng) {
        if (latLng == null) {
            return false;
        }
        int count = 0;
        String lat, lon;
        if (String.valueOf(latLng.latitude).length() > 6 && String.valueOf(latLng.longitude).length() > 6) {
            lat = String.valueOf(latLng.latitude).substring(0, 5);
            lon = String.valueOf(latLng.longitude).substring(0, 5);
        } else {
            lat = String.valueOf(latLng.latitude);
            lon = String.valueOf(latLng.longitude);
        }

        try {
            SQLiteOpenHelper trackerDatabaseHelper = new TrackerDatabase(this, "MyDB",
                    null, 1);
            SQLiteDatabase sqLiteDatabase = trackerDatabaseHelper.getWritableDatabase();
            // The prefix match treats any stored lat_long that begins with those characters as the
            // same place.
            String query = "SELECT * FROM GeofenceInfo WHERE lat_long LIKE '" + lat
                    + "%'";

            Cursor checkDuplicate = sqLiteDatabase.rawQuery(query, null);
            count = checkDuplicate.getCount();
            checkDuplicate.close();
            sqLiteDatabase.close();
            trackerDatabaseHelper.close();

        } catch (Exception e) {
        }

        if (count > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Counts LocationTitle rows whose name matches through a bound LIKE argument with no wildcard.
     * SQLite's LIKE ignores ASCII case, so "home" matches a stored "Home". A database error leaves
     * count at 0, so the title is reported as new.
     */
    private boolean isTitleNew(String title) {

        int count = 0;

        try {
            SQLiteOpenHelper trackerDatabaseHelper = new TrackerDatabase(this, "MyDB",
                    null, 1);
            SQLiteDatabase sqLiteDatabase = trackerDatabaseHelper.getWritableDatabase();

            String query = "SELECT * FROM LocationTitle WHERE loc_name LIKE ?";

            Cursor checkDuplicate = sqLiteDatabase.rawQuery(query, new String[]{title});
            count = checkDuplicate.getCount();
            checkDuplicate.close();
            sqLiteDatabase.close();
            trackerDatabaseHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (count > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Places the marker at the current latLng field, not at a parameter, and requires map to be
     * set.
     */
    private void addMarker(String address) {
        MarkerOptions marker = new MarkerOptions();

        marker.position(latLng);
        marker.title(address);

        map.addMarker(marker);
    }

    /**
     * Looks up the search text off the main thread, asking for at most one match. An IOException
     * yields null, which onPostExecute treats the same as no match.
     */
    private class GeocodeTask extends AsyncTask<String, Void, List<Address>> {
        @Override
        protected List<Address> doInBackground(String... locationName) {
            Geocoder geocoder = new Geocoder(AddPlaceActivity.this);
            List<Address> addresses = null;
            try {
                // Getting at most one address that matches the input text
                addresses = geocoder.getFromLocationName(locationName[0], 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            // If the map is not ready yet, the result is dropped and latLng is left as it was.
            if (map == null) {
                return;
            }
            // With no match, the save button is hidden so the previous point cannot be saved by
            // mistake. A match shows the button again.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(AddPlaceActivity.this,
                        getResources().getString(R.string.no_location_found),
                        Toast.LENGTH_SHORT).show();

                if (saveGeofenceButton.getVisibility() == View.VISIBLE) {
                    saveGeofenceButton.setVisibility(View.GONE);
                }
            } else {
                if (saveGeofenceButton.getVisibility() == View.GONE) {
                    saveGeofenceButton.setVisibility(View.VISIBLE);
                }
            }
            // Clears all the existing markers on the map
            map.clear();

            if (addresses != null) {
                // Adding Markers on Google Map for each matching address
                for (int i = 0; i < addresses.size(); i++) {
                    Address address = addresses.get(i);

                    // Replaces the shared point, so a later save registers the searched place
                    // rather than the device location.
                    latLng = new LatLng(address.getLatitude(),
                            address.getLongitude());
                    if (address.getCountryName() != null) {
                        AddPlaceActivity.this.address = String.format("%s, %s",

                                address.getMaxAddressLineIndex() > 0 ? address
                                        .getAddressLine(0) : "",
                                address.getCountryName());
                    } else {
                        AddPlaceActivity.this.address = String.format("%s",

                                address.getMaxAddressLineIndex() > 0 ? address
                                        .getAddressLine(0) : "");
                    }

                    // The label finally kept for the marker and the stored row is the first
                    // address line.
                    AddPlaceActivity.this.address = address.getAddressLine(0);

                    addMarker(AddPlaceActivity.this.address);

                    // Only the first result moves the camera. With maxResults 1 there is at most
                    // one result anyway.
                    if (i == 0) {
                        map.animateCamera(CameraUpdateFactory
                                .newLatLng(AddPlaceActivity.this.latLng));
                    }

                }

            }
        }
    }

    /**
     * Offers to save when the current point is not yet stored. A null point or an already stored
     * point closes the screen straight away.
     */
    @Override
    public void onBackPressed() {
        if (isLocationNew(latLng)) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    /**
     * Cancel closes without saving. Okay simulates a tap on the floating save button, so every
     * permission and title check still applies. If a check fails, or until the geofence callback
     * finishes, the activity stays open.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddPlaceActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.dialog_save_geofence));
        builder.setNegativeButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setPositiveButton(getString(R.string.Okay),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveGeofenceButton.performClick();
                    }
                });

        builder.show();
    }

    /**
     * Loads all saved place titles for the spinner, followed by "Other".
     */
    private void loadTitles() {

        // Each call starts a new list. On an exception, titleArray keeps its earlier value, which
        // is null on the first call.
        titleList = new ArrayList<>();
        try {
            SQLiteOpenHelper trackerDatabaseHelper = new TrackerDatabase(this,
                    "MyDB", null, 1);
            SQLiteDatabase sqLiteDatabase = trackerDatabaseHelper.getWritableDatabase();
            String query = "SELECT * FROM LocationTitle";
            Cursor checkValue = sqLiteDatabase.rawQuery(query, null);
            int idColumn = checkValue
                    .getColumnIndex("_id");
            int titleColumn = checkValue
                    .getColumnIndex("loc_name");
            // "Other" is appended only when at least one stored title exists. An empty table gives
            // an empty spinner.
            if (checkValue.getCount() > 0 && checkValue.moveToFirst()) {
                do {
                    titleList.add(checkValue.getString(titleColumn));
                } while (checkValue.moveToNext());
                titleList.add("Other");
            }
            checkValue.close();
            trackerDatabaseHelper.close();
            sqLiteDatabase.close();
            titleArray = new String[titleList.size()];
            titleList.toArray(titleArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when no stored geofence already uses selectedTitle, compared exactly with =,
     * which limits each title to one geofence. A database error leaves count at 0, which reads as
     * unused.
     */
    private boolean isTitleUnused() {
        int count = 0;

        try {
            SQLiteOpenHelper trackerDatabaseHelper = new TrackerDatabase(this,

                    "MyDB", null, 1);
            SQLiteDatabase sqLiteDatabase = trackerDatabaseHelper.getWritableDatabase();

            String query = "SELECT * FROM GeofenceInfo WHERE loc_name = ?";

            Cursor checkDuplicate = sqLiteDatabase.rawQuery(query, new String[]{selectedTitle});

            count = checkDuplicate.getCount();

            checkDuplicate.close();
            sqLiteDatabase.close();
            trackerDatabaseHelper.close();
        } catch (Exception e) {

        }

        return count > 0 ? false : true;
    }

    /**
     * When the custom-title row is hidden, the spinner's selectedTitle is accepted as is. When the
     * row is shown, the typed text must be non-empty and not already in LocationTitle. In that
     * case the text is inserted, the row hidden, and the titles and spinner reloaded. Empty or
     * duplicate text shows a toast and returns false.
     */
    private boolean saveNewTitle() {
        boolean isValid;
        if (titleRow.getVisibility() == View.GONE) {
            isValid = true;
        } else {
            if (titleEditText.getText().toString().length() > 0) {
                selectedTitle = titleEditText.getText().toString();
                if (isTitleNew(selectedTitle)) {
                    titleRow.setVisibility(View.GONE);
                    SQLiteOpenHelper trackerDatabaseHelper = new TrackerDatabase(this,

                            "MyDB", null, 1);
                    SQLiteDatabase sqLiteDatabase = trackerDatabaseHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("loc_name", selectedTitle);
                    sqLiteDatabase.insert("LocationTitle", null, values);
                    sqLiteDatabase.close();
                    trackerDatabaseHelper.close();
                    loadTitles();
                    // A new adapter is needed because loadTitles built a new titleArray. The old
                    // adapter still holds the previous array.
                    titleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titleArray);
                    titleAdapter
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    titleSpinner.setAdapter(titleAdapter);
                    isValid = true;
                } else {
                    Toast.makeText(getBaseContext(),
                            selectedTitle
                                    + " "
                                    + getResources().getString(
                                    R.string.already_saved_palce),
                            Toast.LENGTH_LONG).show();
                    isValid = false;
                }
            } else {
                isValid = false;
                Toast.makeText(
                        getBaseContext(),
                        getResources().getString(R.string.please_enter_place_name),
                        Toast.LENGTH_LONG).show();
            }
        }
        return isValid;
    }

    @Override
    public void onClick(View arg0) {

        // Any warning is collected here and shown once after the switch. The early returns skip
        // it.
        Toast toast = null;
        switch (arg0.getId()) {

            case R.id.btn_search_location:
                // Searching needs both location permissions. Missing either one brings up the
                // permission dialog instead.
                if (SleepTracker.isMarshmallowOrNewer() && ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED))) {
                    requestLocationPermission();
                } else {
                    String location = searchEditText.getText().toString();
                    if (location != null && location.length() > 0) {
                        // A search is ignored without feedback when there is no usable location
                        // service.
                        if (locationHelper == null || !locationHelper.getCanGetLocation()) {
                            return;
                        }
                        new GeocodeTask().execute(location);
                    }
                }
                break;

            case R.id.btn_save_place_title:
                break;

            // Checks run in this order: permissions, new-title validation, title not used by
            // another geofence, location service available, point not already stored. Only then
            // does a Play services connection start.
            case R.id.fbtn_save_geofence:
                if (SleepTracker.isMarshmallowOrNewer() && ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED))) {
                    requestLocationPermission();
                    return;
                }
                boolean isValid = saveNewTitle();
                if (isValid) {

                    if (isTitleUnused()) {

                        if (locationHelper == null || !locationHelper.getCanGetLocation()) {
                            return;
                        }
                        if (isLocationNew(latLng)) {
                            // Any earlier client is disconnected before a new one replaces the
                            // field.
                            if (googleApiClient != null) {
                                googleApiClient.disconnect();
                            }
                            googleApiClient = new GoogleApiClient.Builder(

                                    AddPlaceActivity.this).addApi(

                                    LocationServices.API).addConnectionCallbacks(
                                    connectionCallbacks).addOnConnectionFailedListener(
                                    connectionFailedListener).build();
                            // Connecting is asynchronous. connectionCallbacks.onConnected adds the
                            // fence and, on success, saves the row and finishes.
                            googleApiClient.connect();
                        } else {
                            toast = Toast.makeText(
                                    this,
                                    getResources().getString(
                                            R.string.geofence_alreay_added),
                                    Toast.LENGTH_SHORT);
                        }
                    } else {
                        toast = Toast.makeText(
                                getBaseContext(),
                                selectedTitle
                                        + " "
                                        + getResources().getString(
                                        R.string.already_saved_palce),
                                Toast.LENGTH_LONG);
                    }
                }
                break;
            default:
                break;
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * Seeds latLng from a new LocationService and uses "lat, lng" text as the fallback address. It
     * then starts reverse geocoding and centres the camera at zoom level 13. The map is only
     * requested when at least one location permission is granted, which setMyLocationEnabled
     * needs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        locationHelper = new LocationService(this);

        double latitude = locationHelper.getLatitude();

        double longitude = locationHelper.getLongitude();

        this.latLng = new LatLng(latitude, longitude);

        map.setMyLocationEnabled(true);

        // Coordinate text such as "12.97, 77.59" remains the label if reverse geocoding throws an
        // IOException.
        address = latLng.latitude + ", " + latLng.longitude;

        new ReverseGeocodeTask().execute();

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude,

                longitude)));
        map.animateCamera(CameraUpdateFactory.zoomTo(13));

    }

    /**
     * Looks up one address for latLng in the background and joins its non-null lines with ", ".
     * For example, the lines "1 Main St" and "Springfield" become "1 Main St, Springfield".
     */
    private class ReverseGeocodeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            Geocoder geocoder = new Geocoder(AddPlaceActivity.this, Locale.getDefault());

            try {
                List<Address> listAddresses = geocoder.getFromLocation(
                        latLng.latitude, latLng.longitude, 1);

                if (null != listAddresses && listAddresses.size() > 0) {
                    Address address = listAddresses.get(0);
                    StringBuilder sb = new StringBuilder();
                    // getMaxAddressLineIndex returns -1 when an address has no lines. The loop
                    // then runs zero times and the text stays empty.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (address.getAddressLine(i) != null) {
                            if (sb.length() > 0) sb.append(", ");
                            sb.append(address.getAddressLine(i));
                        }
                    }

                    AddPlaceActivity.this.address = sb.toString();

                    if (address != null
                            && AddPlaceActivity.this.address.equalsIgnoreCase("")) {

                        AddPlaceActivity.this.address = listAddresses.get(0).getAddressLine(0) != null ? sb.append(listAddresses.get(0).getAddressLine(0)).toString() : "";
                        AddPlaceActivity.this.address = AddPlaceActivity.this.address
                                .substring(0,AddPlaceActivity.this.address.length());
                    } else if (address==null
                            && AddPlaceActivity.this.address.equalsIgnoreCase("")) {
                        AddPlaceActivity.this.address="Unknown";
                    }
                    // An address that was found but has no usable lines is labelled "Unknown"
                    // rather than keeping the coordinate text.
                    if (AddPlaceActivity.this.address.isEmpty()) {
                        AddPlaceActivity.this.address = "Unknown";
                    }

                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. The coordinates are used again only if the label somehow
            // ended up empty. Then the save button is shown and the marker placed.
            if (AddPlaceActivity.this.address.isEmpty()) {

                AddPlaceActivity.this.address = latLng.latitude + ", "
                        + latLng.longitude;

            }
            saveGeofenceButton.setVisibility(View.VISIBLE);

            addMarker(AddPlaceActivity.this.address);
        }
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it gives the same save prompt as the
     * back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Handles request code 101 from requestLocationPermission. An empty result, such as a
     * cancelled prompt, asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {

                if (grantResults.length == 0) {
                    requestLocationPermission();
                    return;
                }
                HashMap<String, Integer> perms = new HashMap<String, Integer>();

                // The map is prefilled with "granted", so only permissions that appear in the
                // result can count as denied.
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // When both permissions are granted, MainActivity is brought to the top with
                // CLEAR_TOP and this screen closes. If either is denied, nothing further happens.
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(AddPlaceActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Starts a Flurry analytics session and a timed "add_place_activity" event. onStop ends both.
     */
    @Override
    public void onStart() {
        super.onStart();
        com.flurry.android.FlurryAgent.onStartSession(this, getResources().getString(R.string.FLURRY_API_KEY));
        com.flurry.android.FlurryAgent.onPageView();
        com.flurry.android.FlurryAgent.logEvent("add_place_activity", new HashMap(), true);
    }

    @Override
    public void onStop() {
        super.onStop();
        com.flurry.android.FlurryAgent.onEndSession(this);
        com.flurry.android.FlurryAgent.endTimedEvent("add_place_activity");
    }

    /**
     * Disconnects any Play services client so its connection does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

}

/*
 * Shows every stored visit to one place, newest first, and lets the user edit or delete one visit
 * or rename the place. Intent extras give the place name, its coordinates and the table to read.
 * The table decides whether rows match on one lat_long column or on separate lat and lang columns.
 * loadHistory rebuilds three parallel lists of durations, ids and dates, and each change is
 * followed by a reload and a new UsageHistoryAdapter over them. A tap leads through an options
 * dialog to delete or edit, and the toolbar menu opens the rename dialog.
 */
package com.vallerio.map;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flurry.android.FlurryAgent;
import app.database.TrackerDatabase;
import app.oem.SleepTracker;
import app.usage.adapters.UsageHistoryAdapter;

import com.vallerio.instant.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaceHistoryActivity extends AppCompatActivity {

    /**
     * dbName is a table name and is concatenated into the SELECT. "GeofenceInfo" selects the
     * lat_long branch, and any other value selects the lat and lang branch.
     */
    private String latLang, dbName;
    private String placeName = "";
    private UsageHistoryAdapter historyAdapter;
    private ListView historyList;
    private TextView titleView;
    /**
     * Holds durations in seconds, even though they come from the "minutes" column. Index i in each
     * of the three lists belongs to the same row.
     */
    private List<String> secondsList = null;
    private List<String> idList = null;
    private List<String> dateList = null;


    // On back button pressed.
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    // Load history of place using latLang.
    private void loadHistory (String latLang){

        // Each call makes new lists, so an adapter built earlier keeps the old data, and callers
        // create a new adapter afterwards.
        secondsList = new ArrayList<>();
        idList = new ArrayList<>();
        dateList = new ArrayList<>();

        try {
            TrackerDatabase trackerDatabase = TrackerDatabase.getInstance(PlaceHistoryActivity.this);
            SQLiteDatabase db = trackerDatabase.getWritableDatabase();

            String select;
            String[] selectionArgs;
            Log.e("History lat long",""+latLang);

            // GeofenceInfo keys places by a single lat_long string, so the whole latLang is bound.
            // The other tables store lat and lang apart and need the split.
            if(dbName.equals("GeofenceInfo")){
                select  = "SELECT * FROM "+dbName+" WHERE lat_long LIKE ? ORDER BY _id DESC";
                selectionArgs = new String[] {latLang};
            }else{
                // latLang is expected to contain a comma: "12.5,77.6" gives lat "12.5" and lang
                // "77.6".
                String[] llArray = latLang.split(",");
                select  = "SELECT * FROM "+dbName+" WHERE lat LIKE ? AND lang LIKE ? ORDER BY _id DESC";
                selectionArgs = new String[] {llArray[0], llArray[1]};
            }

            Cursor cursor = db.rawQuery(select, selectionArgs);
            int idCol = cursor.getColumnIndex("_id");
            int minutesCol = cursor.getColumnIndex("minutes");
            int dateCol = cursor.getColumnIndex("date");
            // An empty result leaves the lists empty, so the adapter shows no rows.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        secondsList.add(cursor.getString(minutesCol));
                        idList.add(cursor.getString(idCol));
                        dateList.add(cursor.getString(dateCol));

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();

            db.close();
            trackerDatabase.close();

        }catch (Exception e){
            // On failure the lists keep whatever was read, possibly nothing.
            e.printStackTrace();
        }
    }



    // Dialog to change duration of perticular entry in database.
    private void showEditMinutesDialog(String minutes, final String historyId){

        // The stored value is in seconds. Integer division turns "150" into 2, so the dialog shows
        // whole minutes and drops the remainder.
        int minVal = Integer.parseInt(minutes)/60;
        minutes = String.valueOf(minVal);
        Dialog dialog = new Dialog(PlaceHistoryActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_edit_dialog);
        dialog.show();

        final EditText editTextMin = (EditText) dialog.findViewById(R.id.dailo_edi_txt_minutes);
        final TextView min = (TextView) dialog.findViewById(R.id.dailo_txt_minutes);
        Button btnSave = (Button) dialog.findViewById(R.id.btn_save);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // Limits input to at most four characters, so the s.length()<5 check below always passes.
        InputFilter filter= new InputFilter.LengthFilter(4);
        editTextMin.setFilters(new InputFilter[] { filter });
        editTextMin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()<5) {
                    if (s.length() > 0) {
                        min.setText("");
                        // Shows a formatted preview of the typed minutes in the label next to the
                        // field.
                        min.setText(SleepTracker.formatMinuteString(s.toString()));
                    } else {
                        min.setText("0m");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setting the text fires the watcher, so the preview label is filled before the user types
        // anything.
        editTextMin.setText(minutes);
        editTextMin.setSelection(minutes.length());

        btnSave.setOnClickListener(v -> {
            // Empty text counts as zero, but the length check below rejects it anyway.
            int minuteVal = editTextMin.getText().length()>0 ? Integer.parseInt(editTextMin.getText().toString()) : 0;

            // Accepts 0 to 1440 minutes, which is one full day at most.
            if(minuteVal<1441 && editTextMin.getText().length()>0){
                // Converts back to seconds for storage: 90 minutes becomes "5400".
                String secondsVal = editTextMin.getText().length()>0 ? String.valueOf(Integer.parseInt(editTextMin.getText().toString())*60) : "0";
                try{
                    // Opens its own helper on the "MyDB" database at version 1, rather than the
                    // getInstance helper used for reading.
                    TrackerDatabase trackerDatabase = new TrackerDatabase(PlaceHistoryActivity.this,"MyDB",null,1);
                    SQLiteDatabase db = trackerDatabase.getWritableDatabase();

                    ContentValues contentValues=new ContentValues();
                    contentValues.put("minutes",secondsVal);

                    // Only the row with this id changes.
                    db.update(dbName, contentValues, "_id=?", new String[] {historyId});
                    db.close();
                    trackerDatabase.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.history_edit_not_saved), Toast.LENGTH_LONG).show();
                    return;
                }

                // A failed update returns above, so the dialog stays open and nothing is reloaded.
                loadHistory(latLang);
                // loadHistory made new lists, so a new adapter is needed before the list can show
                // them.
                historyAdapter = new UsageHistoryAdapter(PlaceHistoryActivity.this, R.layout.app_usages_history_list, secondsList, dateList, false);
                historyList.setAdapter(historyAdapter);

                // The dialog is dismissed only after a valid save. An out-of-range or empty value
                // leaves it open with a toast.
                dialog.dismiss();
            }else{
                Toast.makeText(this, getString(R.string.invalid_edit_value), Toast.LENGTH_LONG).show();
            }
        });

        // if button is clicked, close the custom dialog
        btnCancel.setOnClickListener(v -> dialog.dismiss());

    }



    // Dialog with list of options - delete, edit and cancel.
    private void showEntryOptionsDialog(final String seconds, final String historyId){
        Dialog dialog = new Dialog(PlaceHistoryActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_list);

        Button btnDelete = (Button) dialog.findViewById(R.id.btn_delete);
        Button btnEditAll = (Button) dialog.findViewById(R.id.btn_delete_all);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // The layout's second button is relabelled so that it serves as Edit.
        btnEditAll.setText(R.string.btn_edit);

        // if button is clicked, close the custom dialog
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Delete history entry
        btnDelete.setOnClickListener(v -> {
            try{
                TrackerDatabase trackerDatabase = new TrackerDatabase(PlaceHistoryActivity.this,"MyDB",null,1);
                SQLiteDatabase db = trackerDatabase.getWritableDatabase();
                // Removes only the tapped visit, selected by its id.
                db.delete(dbName,"_id=?", new String[] {historyId});
                db.close();
                trackerDatabase.close();
            }catch(Exception e){
                e.printStackTrace();
            }

            // Reloads even when the delete threw, so the list shows what is actually stored.
            loadHistory(latLang);
            historyAdapter = new UsageHistoryAdapter(PlaceHistoryActivity.this, R.layout.app_usages_history_list, secondsList, dateList, false);
            historyList.setAdapter(historyAdapter);

            dialog.dismiss();
        });

        // Edit history entry
        btnEditAll.setOnClickListener(v -> {
            // Passes the raw seconds on, and the edit dialog converts them to minutes.
            dialog.dismiss();
            showEditMinutesDialog(seconds, historyId);
        });

        dialog.show();
    }


    // Dialog to update name of place.
    private void showEditPlaceNameDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaceHistoryActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getResources().getString(R.string.dialog_edit_palce_name));

        // Set up the input
        final androidx.appcompat.widget.AppCompatEditText userInput = new androidx.appcompat.widget.AppCompatEditText(PlaceHistoryActivity.this);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so the inset is 24 pixels on each side and is not scaled for
        // density.
        container.setPadding(24,0,24,0);
        container.addView(userInput);

        builder.setView(container);

        userInput.setText(placeName);
        userInput.setSelection(placeName.length());

        builder.setNegativeButton(getResources().getString(R.string.btn_cancel), null);

        builder.setPositiveButton(getResources().getString(R.string.btn_save), (dialog, id) -> {
            // Get the entered data.
            String inputData = userInput.getText().toString();

            // An empty name leaves the table and the title unchanged and only closes the dialog.
            if(inputData.length()!=0){
                SQLiteDatabase db;
                try {
                    db = TrackerDatabase.getInstance(PlaceHistoryActivity.this).getWritableDatabase();
                    ContentValues values = new ContentValues();

                    if(dbName.equals("GeofenceInfo")){
                        values.put("loc_name",inputData);
                        // Renames every row for this place, not just one visit.
                        db.update(dbName, values, "lat_long LIKE ?", new String[]{latLang});
                    }else {
                        values.put("address",inputData);
                        String[] splitPer = latLang.split(",");
                        // Uses the same split as loadHistory, so every visit at these coordinates
                        // gets the new address.
                        db.update(dbName, values, "lat LIKE ? AND lang LIKE ?", new String[] {splitPer[0], splitPer[1]});
                    }

                    // The title and the stored name change only if the update did not throw.
                    titleView.setText(inputData);
                    placeName = inputData;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            dialog.dismiss();
        });
        builder.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait_only resource decides whether the screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_geofence_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitle(getResources().getString(R.string.history));

        titleView = (TextView) findViewById(R.id.txt_geofence_title);
        historyList = (ListView) findViewById(R.id.list_geofence_history);

        Bundle bundle = getIntent().getExtras();

        // Without extras, latLang, dbName and the lists stay null and no adapter is set, so the
        // list has no rows to tap.
        if(bundle != null){
            placeName = bundle.getString("place_name");
            titleView.setText(placeName);
            latLang = bundle.getString("lat_lang");
            dbName = bundle.getString("db_name");

            loadHistory(latLang);

            historyAdapter = new UsageHistoryAdapter(PlaceHistoryActivity.this, R.layout.app_usages_history_list, secondsList, dateList, false);
            historyList.setAdapter(historyAdapter);
        }


        // secondsList and idList come from the same loop as the adapter rows, so a row position
        // indexes both.
        historyList.setOnItemClickListener((parent, view, position, id) -> showEntryOptionsDialog(secondsList.get(position), idList.get(position)));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        // Makes the rename item visible in the inflated menu.
        menu.findItem(R.id.menu_place_name_edit).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_place_name_edit:
                showEditPlaceNameDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Opens a Flurry session on each start, and onStop closes it.
        FlurryAgent.onStartSession(this,getResources().getString(R.string.FLURRY_API_KEY));
        // Logged as a timed event with no parameters and ended in onStop.
        FlurryAgent.logEvent("place_history_activity",new HashMap < String, String > (), true);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        FlurryAgent.endTimedEvent("place_history_activity");
    }
}

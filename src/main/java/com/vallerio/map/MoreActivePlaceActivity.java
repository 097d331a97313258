/*
 * Lists today's places from the ActiveLocationInfo table, busiest first, and lets the user open a
 * place's history or delete it. A LoadPlacesTask reads the rows on a pool thread into five
 * parallel lists. On the main thread it swaps those lists into the activity with a fresh
 * PlaceRowAdapter. A tap sends the row's name and coordinates to PlaceHistoryActivity. A long
 * press keeps the coordinates in selectedLatLang and opens a delete dialog that removes rows and
 * starts a new load. A row position indexes every list, since all of them are filled in the same
 * loop.
 */
package com.vallerio.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.database.TrackerDatabase;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.util.ArrayList;
import java.util.List;

public class MoreActivePlaceActivity extends AppCompatActivity {

    private Context context;
    private ListView listView;

    /**
     * These stay null until the first load posts its results, and until then the list has no
     * adapter and so no rows to click.
     */
    private List<String> ids = null;
    private List<String> durations = null;
    private List<String> latLangs = null;
    private List<String> placeNames = null;
    private List<String> placeSubtitles = null;
    /**
     * Holds the "lat,lang" string of the last long-pressed row for the delete dialog to split.
     */
    private String selectedLatLang;

    /**
     * Always the most recently started load, which is the one onDestroy cancels.
     */
    private LoadPlacesTask loadTask;
    private PlaceRowAdapter adapter;

    // On back button pressed.
    @Override
    public void onBackPressed() {
        finish();
    }


    // Loading today's active places.
    private class  LoadPlacesTask extends AsyncTask<Void, Void, Void> {

        // Filled off the main thread, then handed to the activity in onPostExecute.
        private List<String> ids;
        private List<String> durations;
        private List<String> latLangs;
        private List<String> placeNames;
        private List<String> placeSubtitles;

        @Override
        protected Void doInBackground (Void... arg0) {
            // Today is derived from the current time through MyInstant.dateFormat, and rows match
            // only when their date column holds the same formatted string.
            long timestamp = System.currentTimeMillis();
            String todayDate = MyInstant.dateFormat.format(timestamp);
            // Each load fills fresh lists held by the task. onPostExecute installs them in the
            // fields the click listeners read, together with a new adapter over the same lists.
            ids = new ArrayList<String>();
            latLangs = new ArrayList<String>();
            placeNames = new ArrayList<String>();
            placeSubtitles = new ArrayList<String>();
            durations = new ArrayList<String>();

            try {
                TrackerDatabase trackerDatabase = TrackerDatabase.getInstance(context);
                SQLiteDatabase db = trackerDatabase.getWritableDatabase();

                // Rows with the most minutes come first, and this order sets the order of the
                // list.
                String select  = "SELECT * FROM ActiveLocationInfo WHERE date='"+todayDate+"' ORDER BY minutes DESC;";
                Cursor cursor = db.rawQuery(select, null);
                Integer idCol = cursor.getColumnIndex("_id");
                Integer latCol = cursor.getColumnIndex("lat");
                Integer langCol = cursor.getColumnIndex("lang");
                Integer locNameCol = cursor.getColumnIndex("address");
                Integer minutesCol = cursor.getColumnIndex("minutes");

                // With an empty result the lists stay empty and the adapter shows no rows.
                if(cursor.getCount() > 0){
                    if (cursor.moveToFirst()) {
                        do {
                            // Stored as "lat,lang". The delete dialog and PlaceHistoryActivity
                            // both split on this comma, taking the first part as lat and the
                            // second as lang.
                            String lat_long = cursor.getString(latCol)+","+cursor.getString(langCol);
                            ids.add(cursor.getString(idCol));
                            latLangs.add(lat_long);
                            // A null or empty address is shown as the unknown-place string.
                            placeNames.add((cursor.getString(locNameCol)==null || cursor.getString(locNameCol).equals("")) ? context.getResources().getString(R.string.unknown) : cursor.getString(locNameCol));
                            // Empty subtitles make PlaceRowAdapter hide the address line for every
                            // row here.
                            placeSubtitles.add("");
                            // The minutes column is passed on as the duration text, which
                            // PlaceRowAdapter formats as seconds.
                            durations.add(cursor.getString(minutesCol));
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();

            } catch (Exception e) {
                // After a failed query the task still posts whatever was read so far, possibly
                // empty lists.
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the main thread, so swapping the lists here cannot overlap the click
            // listeners that read them.
            MoreActivePlaceActivity.this.ids = ids;
            MoreActivePlaceActivity.this.durations = durations;
            MoreActivePlaceActivity.this.latLangs = latLangs;
            MoreActivePlaceActivity.this.placeNames = placeNames;
            MoreActivePlaceActivity.this.placeSubtitles = placeSubtitles;
            adapter = new PlaceRowAdapter(context, R.layout.dashborad_geofence_list_row, durations, placeNames, placeSubtitles, true);
            listView.setAdapter(adapter);
        }
    }



    // Ask to delete place
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(context.getString(R.string.do_you_want_delete_this));

        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);

        builder.setPositiveButton(context.getString(R.string.btn_delete), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int id){
                // Example: "12.5,77.6" splits into lat "12.5" and lang "77.6", which become the
                // bound arguments of the delete.
                String[] splitper = selectedLatLang.split(",");

                TrackerDatabase trackerDatabase = TrackerDatabase.getInstance(context);
                SQLiteDatabase db = trackerDatabase.getWritableDatabase();
                // The delete has no date condition, so rows for these coordinates on every date
                // are removed, not only today's.
                db.delete("ActiveLocationInfo","lat=? AND lang=?", new String[]{splitper[0], splitper[1]});

                // A fresh task is needed because an AsyncTask runs only once. The reload rebuilds
                // the lists and the adapter.
                loadTask = new LoadPlacesTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                dialog.dismiss();
            }
        });
        builder.show();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_active_place);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        context = this;

        listView = (ListView) findViewById(R.id.lv_more_active_place);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                Intent placeIntent = new Intent(MoreActivePlaceActivity.this, PlaceHistoryActivity.class);
                placeIntent.putExtra("place_name", placeNames.get(position));
                placeIntent.putExtra("lat_lang", latLangs.get(position));
                // Tells PlaceHistoryActivity to query by separate lat and lang columns instead of
                // a combined lat_long.
                placeIntent.putExtra("db_name", "ActiveLocationInfo");
                startActivity(placeIntent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                selectedLatLang = latLangs.get(pos);
                showDeleteDialog();
                // Returning true consumes the press, so no ordinary click follows it.
                return true;
            }
        });

        loadTask = new LoadPlacesTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onPostExecute from running against a destroyed activity.
        if (loadTask != null && !loadTask.isCancelled())
            loadTask.cancel(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

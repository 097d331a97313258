/*
 * Supplies the rows of a home-screen widget list. onDataSetChanged rebuilds four parallel lists
 * (package name, text, icon, row type) from rows of four SQLite tables whose date matches the
 * current time formatted by MyInstant.dateFormat. getViewAt turns the entries at one index into a
 * RemoteViews row. The lists must stay the same length, because getCount reads only rowTexts while
 * getViewAt indexes all four. Each row's type is sent in the click fill-in intent, so the launched
 * activity can tell which kind of row was tapped.
 */
package com.vallerio.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.database.TrackerDatabase;
import app.oem.SleepTracker;

import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context = null;
    /**
     * Holds a package name for app rows and the placeholder "0" for every other row.
     */
    private List<String> packageNames = null;
    private List<String> rowTexts = null;
    private List<Integer> rowIcons = null;
    private List<Integer> rowTypes=null  ; // 2: app row, 3: device row, 4: fit, 5: place
    private PackageManager packageManager;

    public HistoryRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Load item/row list. Declare arraylist, insert
     * values and assign to arraylist.
     */
    private void loadRows() {
        // Fresh lists replace the old ones on each reload. If an exception stops the load partway,
        // only the rows added before it remain, and getCount reports that partial count.
        this.packageNames = new ArrayList<String>();
        this.rowTexts = new ArrayList<String>();
        this.rowIcons = new ArrayList<Integer>();
        this.rowTypes  = new ArrayList<Integer>();
        // insert data in the respective array list
        try {

            // Every query below filters on this string, so only records whose date column equals
            // it are shown.
            long millis = System.currentTimeMillis();
            String date = MyInstant.dateFormat.format(millis);

            TrackerDatabase db = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();

            String query = "SELECT * FROM HistoryRecord WHERE date='" + date + "'";
            Cursor c = sqLiteDatabase.rawQuery(query, null);
            Integer name_index = c.getColumnIndex("minutes");
            Integer unlock_index = c.getColumnIndex("unlock_count");

            // Device section: each HistoryRecord row adds two rows, minutes on device and unlock
            // count. With no record for the date, two zero-valued rows are added instead, so both
            // device rows are still shown.
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        rowTypes.add(3);
                        packageNames .add("0");
                        String minutes = SleepTracker.formatMinuteString((c.getString(name_index)));
                        rowTexts.add(minutes + " On Device");
                        rowIcons.add(R.drawable.device_minutes);

                        rowTypes.add(3);
                        packageNames.add("0");
                        rowTexts.add(c.getString(unlock_index) + " Unlocks");
                        rowIcons.add(R.drawable.device_unlock);
                    } while (c.moveToNext());
                }
            } else {
                rowTypes.add(3);
                rowIcons.add(R.drawable.device_minutes);
                packageNames .add("0");
                rowTexts.add("0" + " On Device");

                rowTypes.add(3);
                rowIcons.add(R.drawable.device_unlock);
                packageNames.add("0");
                rowTexts.add("0" + " Unlocks");
            }
            c.close();

            // Adds at most three apps, highest minutes first. The app_name value is stored as the
            // package name that getViewAt later passes to getApplicationInfo.
            String query_app = "SELECT * FROM AppUsedHistory WHERE date='" + date + "' ORDER BY minutes DESC LIMIT 3";
            c = sqLiteDatabase.rawQuery(query_app, null);
            name_index = c.getColumnIndex("app_name");
            Integer app_time_index = c.getColumnIndex("minutes");
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        packageNames.add((c.getString(name_index)));
                        String duration = SleepTracker.formatSecondsHm(c.getString(app_time_index));
                        rowTexts.add((duration));
                        // 0 marks a row whose icon is loaded from the installed app
                        rowIcons.add(0);
                        rowTypes.add(2);
                    } while (c.moveToNext());
                }
            }
            c.close();

            String query_fit = "SELECT * FROM fitHistory WHERE date='" + date + "'";

            Cursor fit_cursor = sqLiteDatabase.rawQuery(query_fit, null);
            Integer historyWalking = fit_cursor.getColumnIndex("walking_time");
            Integer historyRunning = fit_cursor.getColumnIndex("running_time");
            Integer historyTravel = fit_cursor.getColumnIndex("traveling_time");
            Integer stepWalking = fit_cursor.getColumnIndex("steps");

            // Fit section: each fitHistory row adds four rows (walking, running, traveling,
            // steps). Unlike the device section, nothing is added when the date has no record.
            if (fit_cursor.getCount() > 0 && fit_cursor.moveToFirst()) {
                do {
                    rowTypes.add(4);
                    packageNames.add("0");
                    String duration = SleepTracker.formatSecondsHm(fit_cursor.getString(historyWalking));
                    rowTexts.add(duration + " Walking");
                    rowIcons.add(R.drawable.fit_walking);

                    rowTypes.add(4);
                    packageNames.add("0");
                    String running = SleepTracker.formatSecondsHm(fit_cursor.getString(historyRunning));
                    rowTexts.add(running + " Running");
                    rowIcons.add(R.drawable.fit_running_time);

                    rowTypes.add(4);
                    packageNames.add("0");
                    String traveling = SleepTracker.formatSecondsHm(fit_cursor.getString(historyTravel));
                    rowTexts.add(traveling + " Traveling");
                    rowIcons.add(R.drawable.fit_tarveling);

                    rowTypes.add(4);
                    packageNames.add("0");
                    rowTexts.add(fit_cursor.getString(stepWalking) + " Steps");
                    rowIcons.add(R.drawable.fit_steps);
                } while (fit_cursor.moveToNext());
            }
            fit_cursor.close();

            // Adds at most two places, highest minutes first, each as one row combining its
            // formatted duration with loc_name.
            String query_geofence = "SELECT * FROM GeofenceInfo WHERE date='" + date + "' ORDER BY minutes DESC LIMIT 2";
            Cursor geofence_cursor = sqLiteDatabase.rawQuery(query_geofence, null);
            Integer geofnece_name_index = geofence_cursor.getColumnIndex("loc_name");
            Integer geofence_time_index = geofence_cursor.getColumnIndex("minutes");
            if (geofence_cursor.getCount() > 0) {
                if (geofence_cursor.moveToFirst()) {
                    do {
                        rowTypes .add(5);
                        packageNames.add("0");
                        String duration = SleepTracker.formatSecondsHm(geofence_cursor.getString(geofence_time_index));
                        rowTexts.add(duration + " At " + geofence_cursor.getString(geofnece_name_index));
                        rowIcons.add(R.drawable.place);
                    } while (geofence_cursor.moveToNext());
                }
            }
            geofence_cursor.close();
            sqLiteDatabase.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // Before the first onDataSetChanged the lists are still null, so the count is 0.
        return this.rowTexts != null ? this.rowTexts.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A position past the end of the lists yields no view.
        if (position >= this.rowIcons.size()) return null;
        final RemoteViews view =
                new RemoteViews(context.getPackageName(),
                        R.layout.widget_list_row);
        ApplicationInfo applicationInfo = null;
        // An icon value of 0 marks an app row, whose image comes from the installed package. If
        // that package is not found, applicationInfo stays null and the row gets neither image nor
        // text.
        if (rowIcons.get(position) == 0) {
            try {
                applicationInfo = packageManager.getApplicationInfo(packageNames.get(position), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (applicationInfo != null) {
                Bitmap bitmap;
                Drawable d = applicationInfo.loadIcon(packageManager);
                // A bitmap-backed icon is used directly. Any other drawable is drawn onto a new
                // ARGB_8888 bitmap at its intrinsic size, because setImageViewBitmap needs a
                // Bitmap.
                if (d instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) d).getBitmap();
                } else {
                    bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    d.draw(canvas);
                }
                view.setImageViewBitmap(R.id.img_widget, bitmap);
                view.setTextViewText(R.id.txt_wigdet, rowTexts.get(position));
            }
        }else {
            view.setImageViewResource(R.id.img_widget, rowIcons.get(position));
            view.setTextViewText(R.id.txt_wigdet, rowTexts.get(position));
        }
        Intent clickIntent = new Intent();
        // The row type (2 to 5) is merged by the host into the PendingIntent template that
        // WidgetProvider sets on the list, so the started MainActivity can read activity_position.
        clickIntent.putExtra("activity_position",this.rowTypes.get(position));
        view.setOnClickFillInIntent(R.id.widget_list_row, clickIntent);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_list_row layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Re-queries all rows. WidgetProvider's notifyAppWidgetViewDataChanged calls lead here,
        // and blocking work such as these database reads is allowed in this callback.
        this.loadRows();
    }

    @Override
    public void onDestroy() {
    }

}

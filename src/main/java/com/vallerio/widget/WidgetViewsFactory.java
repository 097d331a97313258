/*
 * Supplies the rows of a home-screen collection widget that lists up to three installed apps with
 * the highest usage recorded for today. onDataSetChanged rebuilds two parallel lists from the
 * AppUsedHistory table, one of ApplicationInfo and one of raw usage strings, and getCount and
 * getViewAt read both by the same index. Each row shows the app icon and a formatted duration, and
 * carries a fill-in intent that marks it as the app-usage row type. Both lists are null until the
 * first reload, so onDataSetChanged must run before rows are requested.
 */
package com.vallerio.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.vallerio.database.My_SQliteHelper;
import com.vallerio.instant.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WidgetViewsFactory implements
        RemoteViewsService.RemoteViewsFactory {

    /**
     * The query matches the date column by exact string equality. Rows are found only if they were
     * stored with this same pattern in the same default locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");


    private Context ctxt=null;
    /**
     * Parallel to appsMinutesList: both are filled together, so index i of each list describes the
     * same app.
     */
    private List<ApplicationInfo> appsNameList=null;
    private List<String> appsMinutesList=null;
    private PackageManager packageManager;

    public WidgetViewsFactory(Context ctxt, Intent intent) {
        this.ctxt=ctxt;
        this.packageManager = ctxt.getPackageManager();

    }

    @Override
    public void onCreate() {
        // no-op
    }

    @Override
    public void onDestroy() {
        // no-op
    }

    @Override
    public int getCount() {
        // appsNameList starts null, so this throws if it is called before onDataSetChanged has
        // loaded the lists.
        return(appsNameList.size());
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row=new RemoteViews(ctxt.getPackageName(),
                R.layout.widget_list_row);
        ApplicationInfo data=appsNameList.get(position);

        if (data!=null) {

            //set Appicon
            Bitmap icon=drawableToBitmap(data.loadIcon(packageManager));
            row.setImageViewBitmap(R.id.img_widget_logo, icon);

            // The stored value is divided by 3600 for hours, so it is treated as seconds. For
            // example, 4000 gives hr = 1 and minutes = 400 / 60 = 6. A non-integer string would
            // make parseInt throw.
            int totalMinutes = Integer.parseInt(appsMinutesList.get(position));
            int hr = totalMinutes / 3600;
            int minutes =( totalMinutes% 3600) / 60;

            //set App minute
            if (hr > 0) {
                row.setTextViewText(
                        R.id.txt_widget_minute,hr + ctxt.getResources().getString(R.string.hour) + " " + minutes + ctxt.getResources().getString(R.string.minute) );

            } else {
                // Under one hour the value is shown in fractional minutes. For example, 90 becomes
                // 1.5 and formats as "1.5". The ".#" pattern drops the leading zero, so 30 shows
                // as ".5".
                Float minute = (float)( totalMinutes / 60.0);
                DecimalFormat twoDForm = new DecimalFormat(".#");

                row.setTextViewText(
                        R.id.txt_widget_minute,twoDForm.format(minute) + " " + ctxt.getResources().getString(R.string.minute) );
            }


        }
        // Every row is an app, row type 2, which the MainActivity template set by WidgetProvider
        // opens as app usage.
        Intent clickIntent = new Intent();
        clickIntent.putExtra("activity_position", 2);
        row.setOnClickFillInIntent(R.id.widget_list_row, clickIntent);
        return(row);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return(null);
    }

    @Override
    public int getViewTypeCount() {
        return(1);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, which hasStableIds declares stable.
        return(position);
    }

    @Override
    public boolean hasStableIds() {
        return(true);
    }

    @Override
    public void onDataSetChanged() {
        loadAppHistoryValues();
    }
    /**
     * Converts an app icon to a Bitmap for setImageViewBitmap. A BitmapDrawable is returned as is;
     * any other drawable is rendered onto a new canvas.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic size is -1 for drawables without one. createBitmap rejects zero or negative
        // sizes, so each side is clamped to at least 1 pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Replaces both lists with fresh, empty ones before querying, so rows from an earlier load
     * never linger.
     */
    private void loadAppHistoryValues() {
        appsNameList = new ArrayList<>();
        appsMinutesList = new ArrayList<>();


        // Any exception inside is caught and ignored. The lists then keep only the rows added
        // before the failure, and getCount reports that number.
        try {

            long date = System.currentTimeMillis();

            String dateString = sdf.format(date);
            // Opens the helper and database on each reload; both are closed at the end of the
            // block.
            SQLiteOpenHelper my_SQliteHelper = new My_SQliteHelper(ctxt, "MyDB", null, 1);
            SQLiteDatabase db = my_SQliteHelper.getWritableDatabase();


            // At most three rows for today, highest minutes first. Apps that are no longer
            // installed are skipped below, so fewer than three rows can appear.
            Cursor cr = db.rawQuery("SELECT * FROM AppUsedHistory WHERE date=? ORDER BY minutes DESC LIMIT 3", new String[]{dateString});
            Integer cindexAppName = cr.getColumnIndex("app_name");
            Integer cindexMinutes = cr.getColumnIndex("minutes");
            if (cr.getCount() > 0) {
                if (cr.moveToFirst()) {
                    do {

                        PackageManager packageManager = ctxt.getPackageManager();

                        try {

                            // minutes are only kept for installed apps so both lists stay aligned
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(cr.getString(cindexAppName), 0);
                            appsNameList.add(applicationInfo);
                            appsMinutesList.add(cr.getString(cindexMinutes));
                        } catch (PackageManager.NameNotFoundException e) {

                        }
                    } while (cr.moveToNext());
                }
            }


            cr.close();
            db.close();
            my_SQliteHelper.close();

        } catch (Exception e) {
        }


    }
}

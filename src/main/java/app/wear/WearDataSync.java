/*
 * Gathers today's activity figures from SharedPrefs and the local SQLite database and sends them
 * to a paired watch as one Wearable data item at path /data. sendDataToWearable is the entry
 * point. It writes the scalar totals, then calls loadPlaces and loadTopApps, which refill the four
 * list fields it reads right afterwards. Those fields are therefore meaningful only within one
 * call. App icons are encoded as Base64 PNG strings, and every error is printed and swallowed.
 */
package app.wear;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.vallerio.instant.MyInstant;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WearDataSync {

    /**
     * Source of the scalar totals written at the start of each sync.
     */
    private SharedPrefs prefs = new SharedPrefs();
    /**
     * Parallel lists filled by loadTopApps: entry i of the names matches entry i of the values,
     * which come from the minutes column. They stay null until the first sync.
     */
    private List<String> topAppNames = null;
    private List<String> topAppSeconds = null;
    /**
     * Parallel lists filled by loadPlaces, index for index, with names from loc_name and values
     * from minutes.
     */
    private List<String> placeSeconds;
    private List<String> placeNames;


    // Loads today's three most used apps and their seconds
    private void loadTopApps(Context context) {
        // Both lists are replaced before the try, so a failed query leaves them empty or partly
        // filled rather than null or holding the previous sync's rows.
        topAppNames = new ArrayList<String>();
        topAppSeconds = new ArrayList<String>();
        Integer appNameColumn,minutesColumn;
        try{
            long unixTime=System.currentTimeMillis();
            // Rows match only by exact string equality with this formatted date, so the stored
            // date column must use the same MyInstant.dateFormat output.
            String date=MyInstant.dateFormat.format(unixTime);

            TrackerDatabase h=new TrackerDatabase(context,"MyDB",null,1);
            SQLiteDatabase db=h.getWritableDatabase();
            // ORDER BY minutes DESC LIMIT 3 yields at most three rows; with a single row for
            // today, each list gets one entry.
            Cursor cursor=db.rawQuery("SELECT * FROM AppUsedHistory WHERE date='"+date+"' ORDER BY minutes DESC LIMIT 3",null);

            cursor.getColumnIndex("_id");
            // getColumnIndex returns -1 for a missing column, and getString(-1) then throws into
            // the catch below.
            appNameColumn= cursor.getColumnIndex("app_name");
            minutesColumn=cursor.getColumnIndex("minutes");
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()) {
                    do{
                        topAppNames.add(cursor.getString(appNameColumn));
                        topAppSeconds.add(cursor.getString(minutesColumn));
                    }
                    while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();
            h.close();
        }
        catch (Exception e){e.printStackTrace();}

    }

    // Loads up to two of today's geofence entries
    private void loadPlaces(Context context){
        long unixTime=System.currentTimeMillis();
        String date=MyInstant.dateFormat.format(unixTime);
        // As in loadTopApps, the lists are reset outside the try so the caller's loop never sees
        // null.
        placeSeconds=new ArrayList<String>();
        placeNames=new ArrayList<String>();

        try{
            TrackerDatabase h=new TrackerDatabase(context,"MyDB",null,1);
            SQLiteDatabase db=h.getWritableDatabase();
            // With LIMIT 2 and no ORDER BY, the query returns whichever two matching rows SQLite
            // yields first, so a third place for today is never sent.
            Cursor cursor=db.rawQuery("SELECT * FROM GeofenceInfo WHERE date='"+date+"' LIMIT 2",null);

            Integer placeNameColumn=cursor.getColumnIndex("loc_name");
            Integer minutesColumn=cursor.getColumnIndex("minutes");

            if(cursor.getCount()>0){
                if(cursor.moveToFirst()) {
                    do{
                        // Values and names are appended together, so both lists keep the same
                        // length.
                        placeSeconds.add(cursor.getString(minutesColumn));
                        placeNames.add(cursor.getString(placeNameColumn));
                    }
                    while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();
            h.close();
        }
        catch (Exception e){e.printStackTrace();}

    }


    /**
     * Builds one data map at path /data and hands it to the Wearable Data API through
     * mGoogleApiClient. putDataItem runs asynchronously, and its returned result is not examined.
     */
    public void sendDataToWearable(Context context,GoogleApiClient mGoogleApiClient){
        try {
            final PutDataMapRequest dataMapRequest =PutDataMapRequest.create("/data");

            // Longs become strings by concatenation, so a missing PREF_TOTAL_MINUTES arrives as
            // "0". The unlock count is already stored as a string.
            dataMapRequest.getDataMap().putString("minutes", ""+prefs.getLong(context, "PREF_TOTAL_MINUTES", 0L));
            dataMapRequest.getDataMap().putString("unlocks", prefs.getString(context, "SCREEN_UNLOCK_COUNT", "0"));
            dataMapRequest.getDataMap().putString("walking", ""+prefs.getLong(context, "PREF_WALKING_TIME", 0L));
            dataMapRequest.getDataMap().putString("running", ""+prefs.getLong(context, "PREF_RUNNING_TIME", 0L));
            dataMapRequest.getDataMap().putString("traveling", ""+prefs.getLong(context, "PREF_TRAVELING_TIME", 0L));
            dataMapRequest.getDataMap().putString("steps", ""+prefs.getLong(context, "PREF_STEPS_COUNT", 0L));

            // loadPlaces has to run before this loop because it creates the lists the loop reads.
            loadPlaces(context);
            for(int i=0;i<placeSeconds.size();i++){
                // This matches the place name case-insensitively.
                // A null name throws here, and the outer catch drops the whole update.
                if(placeNames.get(i).toLowerCase().contains("home")){
                    // "home" is tested before "work", so a place named "Homework" maps to home.
                    // Two entries that map to the same key leave only the later one's value.
                    dataMapRequest.getDataMap().putString("home",placeSeconds.get(i));
                }
                else if(placeNames.get(i).toLowerCase().contains("work")){
                    dataMapRequest.getDataMap().putString("work", placeSeconds.get(i));
                }
                else{
                    // Every other place shares the single "places" key, so with two such entries
                    // the second overwrites the first.
                    dataMapRequest.getDataMap().putString("places",placeSeconds.get(i));
                }
            }

            loadTopApps(context);

            PackageManager pm=context.getPackageManager();
            // app_name is passed to getApplicationInfo as a package name. If that package is not
            // installed, NameNotFoundException skips index i, so keys can have gaps, for example
            // app0 and app2 with no app1.
            for(int i=0;i<topAppNames.size();i++){
                try{
                    ApplicationInfo appInfo=pm.getApplicationInfo(topAppNames.get(i),0);
                    Drawable drawable=appInfo.loadIcon(pm);

                    // Render the app icon to a bitmap and send it as Base64 PNG
                    Bitmap bmp;
                    if( drawable instanceof BitmapDrawable ){
                        // A BitmapDrawable already holds a bitmap, so it is reused without
                        // drawing.
                        bmp=((BitmapDrawable) drawable).getBitmap();
                    }
                    else {
                        // getIntrinsicWidth is -1 for drawables without an intrinsic size.
                        // createBitmap then throws, and the inner catch skips only that icon.
                        bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output. The
                    // Base64 alphabet has no comma, so the value can be split at its last comma.
                    String appData = Base64.encodeToString(stream.toByteArray(), 0);
                    // Each value has the form "<base64 icon>,<minutes>"; a top app with 42 stored
                    // in minutes at index 1 becomes key app1 ending in ",42".
                    dataMapRequest.getDataMap().putString("app"+i,appData+","+topAppSeconds.get(i));
                }
                catch(PackageManager.NameNotFoundException | IllegalArgumentException e){e.printStackTrace();}
            }

            try
            {
                // The inner catch keeps a failure in building or sending the request from reaching
                // the outer catch. Both only print the trace.
                final PutDataRequest request = dataMapRequest.asPutDataRequest();
                Wearable.DataApi.putDataItem(mGoogleApiClient, request);
            }
            catch (NoClassDefFoundError | Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (NoClassDefFoundError | Exception e)
        {
            // Catching NoClassDefFoundError as well means that if the Wearable library classes are
            // absent at runtime, the stack trace is printed instead of the app crashing.
            e.printStackTrace();
        }
    }
}

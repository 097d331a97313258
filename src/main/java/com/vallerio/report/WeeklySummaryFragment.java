/*
 * Shows activity totals and visited places for a period that starts at MyInstant.reportDate and
 * runs for MyInstant.reportDays further days, and lets the user share a picture of that summary.
 * onCreateView binds the views and click handlers. onResume then starts SummaryLoadTask, which
 * empties the shared list fields, fills them from the database off the UI thread, and in
 * onPostExecute hands them to a WeekSummaryAdapter and builds an HTML map page for the WebView. On
 * Marshmallow or newer, any click first requires the storage permission. Each share row then
 * captures shareLayout as a bitmap without its bottom 50 pixels and sends it out.
 */
package com.vallerio.report;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.TrackerDatabase;
import app.oem.LocationService;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeeklySummaryFragment extends Fragment implements View.OnClickListener{
    private TextView monthText,dateText;
    private TableRow shareSummaryRow,shareFbRow,shareTwitterRow,shareInstaRow;
    /**
     * barLabels, barValues, valueLabels, iconIds and barIds are parallel lists: doInBackground
     * appends to all five together, so index i in each describes the same bar. Their order is
     * walking, travelling, sleeping, phone, and a category is left out when its total is zero.
     */
    private List<String> barLabels;
    private List<String> barValues;
    private List<String> valueLabels;
    private RecyclerView weekMapList;
    private WebView mapWebView;
    private SummaryLoadTask summaryTask;
    private List<Integer> iconIds;
    private List<Integer> barIds;
    /**
     * Holds the subscription flag read in onCreateView and the first-time flag for the storage
     * request used by showStoragePermissionDialog.
     */
    private SharedPrefs prefs=new SharedPrefs();
    /**
     * Entries are "lat,lng" strings, and the map markers are built from them. Entries from
     * GeofenceInfo have no cap, while ActiveLocationInfo entries are added only while the list
     * holds fewer than 5. placeNames gets an entry only for the second kind.
     */
    private List<String> locations;
    private List<String> placeNames;
    /**
     * The same name is used when the bitmap is written and again when the file is located for
     * FileProvider, so the two must stay equal.
     */
    private String imageFileName="instant_week.png";
    /**
     * Assigned in onCreateView from getActivity(). The task and the click handlers all rely on it,
     * so onCreateView must have run before either is used.
     */
    private Context context;
    private RelativeLayout shareLayout,inAppPurchaseLayout;
    private CardView inAppCard;

    public WeeklySummaryFragment() {
        // Required empty public constructor
    }


    /**
     * Loads the period's totals and places off the UI thread and then builds the bar list and the
     * map page. A new task runs on onResume unless the previous one is still loading.
     */
    private class SummaryLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * These are day-of-month numbers shown as "start-end". For example, reportDate Jan 30 with
         * reportDays 6 covers Jan 30 to Feb 5, which gives startDay 30, endDay 5 and monthName
         * "Jan", the month of the first day only.
         */
        int startDay,endDay;
        String monthName;
        String topLocation;
        /**
         * Starts at 1, so the value passed to the adapter is at least 1 even when no bar is added.
         */
        int maxMinutes=1;
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It replaces all seven lists with new
            // empty ones, so a rerun from onResume starts fresh instead of appending to the
            // previous run's bars and markers.
            super.onPreExecute();
            iconIds=new ArrayList<>();
            barIds=new ArrayList<>();
            barValues=new ArrayList<>();
            placeNames=new ArrayList<>();
            barLabels=new ArrayList<>();
            valueLabels=new ArrayList<>();
            locations=new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Calendar calendar=Calendar.getInstance();
            // Locale.ENGLISH keeps the month abbreviation the same whatever the device language
            // is.
            SimpleDateFormat monthFormat=new SimpleDateFormat("MMM", Locale.ENGLISH);
            String date;
            // Builds one "date like" test per day, from reportDate to reportDate + reportDays
            // inclusive. For example, reportDays 6 gives 7 days joined by "or". startDay and
            // monthName come from the first day and endDay from the last.
            if(MyInstant.reportDays > 0){
                date="";
                for(int i=0;i<=MyInstant.reportDays;i++){
                    // The calendar is reset to reportDate on every pass and then moved by i days,
                    // so each day is an offset from the base rather than from the previous day.
                    calendar.setTime(MyInstant.reportDate);
                    calendar.add(Calendar.DAY_OF_YEAR,i);
                    String day=MyInstant.dateFormat.format(calendar.getTimeInMillis());
                    if(i == 0){
                        date += "date like '" + day + "'";
                        startDay=calendar.get(Calendar.DAY_OF_MONTH);
                        monthName=monthFormat.format(calendar.getTime());
                    }
                    else {
                        date += " or date like '" + day + "'";
                        endDay=calendar.get(Calendar.DAY_OF_MONTH);
                    }
                }
            }
            else{
                // With a single day, startDay and endDay are both that day and monthName is its
                // month.
                calendar.setTime(MyInstant.reportDate);
                date="date like '"+MyInstant.dateFormat.format(calendar.getTimeInMillis())+"'";
                startDay=calendar.get(Calendar.DAY_OF_MONTH);
                endDay=startDay;
                monthName=monthFormat.format(calendar.getTime());
            }
            try {
                // Each SUM query below has no GROUP BY, so it yields one row. When no row matches,
                // SUM is NULL, and the null check adds no bar. Any exception, such as a sum that
                // Integer.parseInt cannot read, ends the whole load in the catch below. The lists
                // then keep only what was added before the failure.
                TrackerDatabase dbHelper=TrackerDatabase.getInstance(context);
                SQLiteDatabase database=dbHelper.getWritableDatabase();
                String query;
                Cursor cursor;
                query="SELECT SUM(walking_time),date from fitHistory WHERE "+date+";";
                cursor=database.rawQuery(query,null);
                if(cursor.getCount() > 0 && cursor.moveToFirst()){
                    do {
                        if(cursor.getString(0) != null){
                            // Integer division truncates. A sum of 150 gives 2, and a sum under 60
                            // gives 0, so no bar is added.
                            int minutes=Integer.parseInt(cursor.getString(0))/60;
                            if(minutes > 0){
                                barValues.add(""+minutes);
                                valueLabels.add(SleepTracker.formatMinuteString(""+minutes));
                                if(minutes > maxMinutes)
                                    maxMinutes=minutes;
                                iconIds.add(R.drawable.mapbox_walk);
                                barIds.add(R.drawable.custom_walking_summary_bar);
                                barLabels.add(context.getResources().getString(R.string.summary_walking));
                            }
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
                query="SELECT SUM(traveling_time),date from fitHistory WHERE "+date+";";
                cursor=database.rawQuery(query,null);
                if(cursor.getCount() > 0 && cursor.moveToFirst()){
                    do {
                        if(cursor.getString(0) != null){
                            // Same handling as the walking sum: divided by 60 and truncated, and
                            // added only when the result is positive.
                            int minutes=Integer.parseInt(cursor.getString(0))/60;
                            if(minutes > 0){
                                barValues.add(""+minutes);
                                valueLabels.add(SleepTracker.formatMinuteString(""+minutes));
                                if(minutes > maxMinutes)
                                    maxMinutes=minutes;
                                iconIds.add(R.drawable.mapbox_traveling);
                                barIds.add(R.drawable.custom_travling_summary_bar);
                                barLabels.add(context.getResources().getString(R.string.summary_travelling));
                            }
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
                query="SELECT SUM(minutes),date from sleepTimeHistory WHERE "+date+";";
                cursor=database.rawQuery(query,null);
                if(cursor.getCount() > 0 && cursor.moveToFirst()){
                    do {
                        if(cursor.getString(0) != null){
                            // Also divided by 60, so a sleep total under 60 adds no bar.
                            int minutes=Integer.parseInt(cursor.getString(0))/60;
                            if(minutes > 0){
                                barValues.add(""+minutes);
                                valueLabels.add(SleepTracker.formatMinuteString(""+minutes));
                                if(minutes > maxMinutes)
                                    maxMinutes=minutes;
                                iconIds.add(R.drawable.mapbox_sleep);
                                barIds.add(R.drawable.custom_sleeping_summary_bar);
                                barLabels.add(context.getResources().getString(R.string.sleeping));
                            }
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
                query = "SELECT SUM(minutes),date from HistoryRecord WHERE " + date + ";";
                cursor = database.rawQuery(query, null);
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cursor.getString(0) != null) {
                            // Unlike the three sums above, this one is used as it is, without
                            // dividing by 60.
                            int minutes = Integer.parseInt(cursor.getString(0));
                            if (minutes > 0) {
                                barValues.add("" + minutes);
                                valueLabels.add(SleepTracker.formatMinuteString("" + minutes));
                                if (minutes > maxMinutes)
                                    maxMinutes = minutes;
                                iconIds.add(R.drawable.mapbox_phone);
                                barIds.add(R.drawable.custom_phone_summary_bar);
                                barLabels.add(context.getResources().getString(R.string.phone_time));
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // This is shared by the GeofenceInfo and ActiveLocationInfo loops. topLocation
                // ends up as the single row with the most seconds across both tables. The
                // comparison is strict, so on a tie the earliest row wins.
                int mostSeconds=0;
                query="SELECT * from GeofenceInfo WHERE "+date+";";
                cursor=database.rawQuery(query,null);
                Integer latlong,minuteColumn;
                // Columns are looked up by name once per cursor and then read on every row.
                latlong=cursor.getColumnIndex("lat_long");
                minuteColumn=cursor.getColumnIndex("minutes");
                if(cursor.getCount() > 0 && cursor.moveToFirst()){
                    do {
                        // Adds each distinct non-null lat_long from this table, with no cap, and
                        // these entries count toward the cap of 5 applied to ActiveLocationInfo
                        // below.
                        if(cursor.getString(latlong) != null && !locations.contains(cursor.getString(latlong))){
                            locations.add(cursor.getString(latlong));
                        }
                        if(cursor.getString(latlong) != null && cursor.getString(minuteColumn) != null){
                            // The "minutes" column is parsed and compared as a plain integer
                            // against mostSeconds.
                            int seconds=Integer.parseInt(cursor.getString(minuteColumn));
                            if(seconds > mostSeconds){
                                mostSeconds=seconds;
                                topLocation=cursor.getString(latlong);
                            }
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
                Integer placeColumn;
                String latLng;
                Integer latIndex,longIndex;
                query="SELECT * FROM ActiveLocationInfo WHERE "+date+";";
                cursor=database.rawQuery(query,null);
                placeColumn=cursor.getColumnIndex("address");
                minuteColumn=cursor.getColumnIndex("minutes");
                latIndex=cursor.getColumnIndex("lat");
                longIndex=cursor.getColumnIndex("lang");
                if(cursor.getCount() > 0 && cursor.moveToFirst()){
                    do {
                        // The string is built in the same "lat,lng" form as lat_long, so
                        // contains() also removes duplicates between the two tables. If
                        // GeofenceInfo already supplied 5 or more points, no place from this table
                        // is added.
                        latLng=cursor.getString(latIndex)+","+cursor.getString(longIndex);
                        // A row is skipped if its address is null, its point is already listed,
                        // its address was already used by another point, or the cap is reached.
                        if(cursor.getString(placeColumn) != null && !locations.contains(latLng) && !placeNames.contains(cursor.getString(placeColumn)) && locations.size() < 5){
                            locations.add(latLng);
                            placeNames.add(cursor.getString(placeColumn));
                        }
                        if(cursor.getString(placeColumn) != null && cursor.getString(minuteColumn) != null){
                            int seconds=Integer.parseInt(cursor.getString(minuteColumn));
                            // topLocation can come from a row that was not added to locations, for
                            // example one past the cap. In that case the map centre has no marker
                            // of its own.
                            if(seconds > mostSeconds){
                                mostSeconds=seconds;
                                topLocation=latLng;
                            }
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
                database.close();
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Views are updated only while the fragment is visible. Otherwise the results are
            // dropped, and the next onResume starts a new task.
            if(isVisible()){
                int graphWidth=mapWebView.getMeasuredWidth();
                // Bars get at most 40% of the web view's width. Before layout the measured width
                // is 0, so screen width is used instead. For example, 1080 px gives 432.
                int maxGraphWidth=(int)(graphWidth * 0.4);
                if(maxGraphWidth == 0){
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);
                    graphWidth = Math.round(outMetrics.widthPixels);
                    maxGraphWidth=(int)(graphWidth * 0.4);
                }
                ViewGroup.LayoutParams pp = shareLayout.getLayoutParams();
                // The extra 50 pixels are the strip that the share paths remove again with
                // getHeight()-50.
                pp.height = graphWidth + 50;
                WeekSummaryAdapter adapter = new WeekSummaryAdapter(context, barLabels, barValues, valueLabels, iconIds, barIds, maxGraphWidth, maxMinutes);
                weekMapList.setAdapter(adapter);
                monthText.setText(monthName);
                dateText.setText(startDay+"-"+endDay);
                AssetManager assetManager=context.getAssets();
                String HTML="",line;
                try {
                    /*Buffer is used to read the contents of the file*/
                    InputStream inputStream=assetManager.open("map/mapscript.txt");
                    byte[] buffer=new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    HTML=new String(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(topLocation != null){
                    // Index 0 is the latitude and index 1 the longitude, matching the "lat,lng"
                    // form stored in locations.
                    String[] topLatLng=topLocation.split(",");
                    HTML+="(" + topLatLng[0] + "," + topLatLng[1] + "),mapTypeId: google.maps.MapTypeId.ROADMAP,disableDefaultUI: true,styles: style};";
                }
                else{
                    LocationService service=null;
                    // This fallback runs only when no place was found. On Marshmallow or newer,
                    // both location permissions must be granted. If the service is not created, no
                    // centre text is appended at all.
                    if(SleepTracker.isMarshmallowOrNewer()){
                        if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                            service=new LocationService(context);
                        }
                    }
                    else{
                        service=new LocationService(context);
                    }
                    if(service != null){
                        // A fix is requested only when getCanGetLocation() reports false. Latitude
                        // and longitude are read either way.
                        if(!service.getCanGetLocation()){
                            service.getLocation();
                        }
                        HTML+="(" + service.getLatitude() + "," + service.getLongitude() + "),mapTypeId: google.maps.MapTypeId.ROADMAP,disableDefaultUI: true,styles: style};";
                    }
                }
                line="\nvar map = new google.maps.Map(document.getElementById('map-canvas'),mapOptions);";
                HTML+=line;
                String markerHTML="";
                // Builds a JavaScript array of marker objects. The first element opens "[" and
                // later ones are joined by commas, so two locations give [{...},{...}]. Titles and
                // descriptions are empty.
                for (int i=0;i<locations.size();i++){
                    String[] arr=locations.get(i).split(",");
                    if(i == 0)
                        markerHTML="\nvar markers = [{\"title\": \"\",\"lat\":" + arr[0] + ",\"lng\":" +
                                arr[1] + ",\"description\": \"\"}";
                    else
                        markerHTML = markerHTML + ",{\"title\": \"\",\"lat\":" + arr[0] + ",\"lng\":" +
                                arr[1] + ",\"description\": \"\"}";
                }
                // The array is closed and the loop that creates markers is added only when at
                // least one location exists. With none, the page shows the map without markers.
                if(!markerHTML.equals("")){
                    markerHTML+="];";
                    HTML+=markerHTML;
                    HTML+="\nfor (i = 0; i < markers.length; i++) {var data = markers[i]\nvar latlng = new google.maps.LatLng(data.lat, data.lng);\n" +
                            "var marker = new google.maps.Marker({position: latlng,map: map,visible: true, title: 'gg',address: 'hh',icon: $marker_url});" +
                            "}";
                }
                // The leading "}" closes a block that the asset text opens. The page then
                // registers initialize to run on the window load event and ends the document.
                HTML+="}\ngoogle.maps.event.addDomListener(window, 'load', initialize);</script></head><body><div id=\"map-canvas\"></div></body></html>";
                // JavaScript must be enabled, because the page draws the map by running its
                // script.
                mapWebView.getSettings().setJavaScriptEnabled(true);
                mapWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                mapWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                mapWebView.getSettings().setLoadWithOverviewMode(true);
                mapWebView.getSettings().setUseWideViewPort(true);
                mapWebView.getSettings().setBuiltInZoomControls(false);
                mapWebView.getSettings().setGeolocationEnabled(true);
                mapWebView.getSettings().setLoadsImagesAutomatically(true);
                mapWebView.setWebChromeClient(new WebChromeClient());
                mapWebView.getSettings().setDomStorageEnabled(true);
                mapWebView.getSettings().setDatabaseEnabled(true);
                // The page is loaded from the string built above, with an empty base URL.
                mapWebView.loadDataWithBaseURL("",HTML,"text/html","UTF-8","");
            }
        }
    }

    /**
     * Writes a JPEG of shareLayout, minus its bottom 50 pixels, to an images folder under external
     * storage, then sends it through ACTION_SEND. An empty message opens a chooser. Otherwise the
     * first activity whose class name contains message receives the intent directly, with the
     * chooser used only when none matches.
     */
    private void shareWeeklySummary(String message) {
        try {
            FileOutputStream fileOutputStream;
            File file=new File(Environment.getExternalStorageDirectory() +
                    "/Android/data/com.vallerio.instant","images");
            if(!file.exists())
                file.mkdirs();
            fileOutputStream =new FileOutputStream(file+"/"+imageFileName);
            shareLayout.setDrawingCacheEnabled(true);
            shareLayout.buildDrawingCache(true);
            Bitmap b = shareLayout.getDrawingCache();
            // Removes the 50 pixel strip that onPostExecute added below the graph.
            Bitmap altBitmap=Bitmap.createBitmap(b,0,0, b.getWidth(),b.getHeight()-50);
            altBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
            shareLayout.setDrawingCacheEnabled(false);
            file=new File(Environment.getExternalStorageDirectory() +
                    "/Android/data/com.vallerio.instant","images");
            file=new File(file,imageFileName);
            Uri bmpUri;
            // The authority string must match a FileProvider declared in the app manifest, or
            // getUriForFile throws.
            bmpUri = FileProvider.getUriForFile(context,"com.vallerio.instant",file);
            if (null != bmpUri) {
                Intent shareIntent = new Intent();
                boolean found = false;
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                if (!message.equals("")) {
                    List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo info : resInfo) {
                        // The match is a case-sensitive substring test on the activity class name,
                        // and the first match wins.
                        if (info.activityInfo.name.contains(message)) {
                            shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                            found = true;
                            break;
                        }
                    }
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.weekly_summary_msg));
                // Lets the receiving app read the content URI, which it otherwise could not open.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                // When a matching activity was found, the intent goes to it directly, with no
                // chooser.
                if (!found)
                    shareIntent = Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_via));
                startActivity(shareIntent);
            }
        }
            catch(android.content.ActivityNotFoundException e){
            // Only the twitter and instagram messages show a toast. An empty message fails
            // silently.
            if (message.equals("twitter"))
                Toast.makeText(getActivity(), context.getResources().getString(R.string.you_donot_have_twitter), Toast.LENGTH_SHORT).show();
            else if (message.equals("instagram"))
                Toast.makeText(getActivity(), context.getResources().getString(R.string.you_donot_have_instagram), Toast.LENGTH_SHORT).show();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * On OK, if the system would not show a rationale and this is not the first request, the user
     * is sent to the app's settings page. A denial with "don't ask again" leaves
     * shouldShowRequestPermissionRationale false, just as before the first request, and the
     * first-time flag tells the two cases apart. Otherwise permission is requested with code 103
     * and the flag is cleared. Cancel does nothing.
     */
    public void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.storage_permission_msg));
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                boolean firstTime=prefs.getBoolean2(context,"PREF_FIRST_TIME_STORAGE",true);
                if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !firstTime){
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
                else{
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
                    prefs.putBoolean(context,"PREF_FIRST_TIME_STORAGE",false);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // The check runs before the switch, so it applies to every view this listener is set on,
        // including the purchase row.
        if(SleepTracker.isMarshmallowOrNewer()){
            if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                showStoragePermissionDialog();
                return;
            }
        }
        switch (v.getId()){
            case R.id.tr_share_summary:
                shareWeeklySummary("");
                break;
            case R.id.tr_share_fb:
                try{
                    // This path keeps the cropped bitmap in memory and passes it to the share
                    // dialog, with no file written. Any failure is only logged.
                    shareLayout.setDrawingCacheEnabled(true);
                    shareLayout.buildDrawingCache(true);
                    Bitmap b = shareLayout.getDrawingCache();
                    Bitmap altBitmap=Bitmap.createBitmap(b,0,0, b.getWidth(),b.getHeight()-50);
                    shareLayout.setDrawingCacheEnabled(false);
                    SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(altBitmap).build();
                    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
                    ShareDialog.show(getActivity(), content);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.tr_share_twitter:
                shareWeeklySummary("twitter");
                break;
            case R.id.tr_share_insta:
                shareWeeklySummary("instagram");
                break;
            case R.id.rl_inapp_purchase:
                Intent i=new Intent(context, InAppBillingActivity.class);
                startActivity(i);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_weekly_summary, container, false);
        // Every later use of context depends on this assignment, including the background task.
        context=getActivity();
        shareSummaryRow=rootView.findViewById(R.id.tr_share_summary);
        shareFbRow=rootView.findViewById(R.id.tr_share_fb);
        shareTwitterRow=rootView.findViewById(R.id.tr_share_twitter);
        shareInstaRow=rootView.findViewById(R.id.tr_share_insta);
        inAppPurchaseLayout = rootView.findViewById(R.id.rl_inapp_purchase);
        inAppCard = rootView.findViewById(R.id.cv_inapp_purchase_report);
        shareLayout=rootView.findViewById(R.id.rl_share);
        mapWebView=rootView.findViewById(R.id.map_web_view);
        weekMapList=rootView.findViewById(R.id.rv_week_summary_mapbox);
        monthText= (TextView) rootView.findViewById(R.id.txt_month);
        dateText=rootView.findViewById(R.id.txt_date);

        inAppPurchaseLayout.setOnClickListener(this);
        shareSummaryRow.setOnClickListener(this);
        shareFbRow.setOnClickListener(this);
        shareTwitterRow.setOnClickListener(this);
        shareInstaRow.setOnClickListener(this);
        RecyclerView.LayoutManager layoutManager =new LinearLayoutManager(context);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        weekMapList.setLayoutManager(layoutManager);
        boolean b = prefs.getBoolean2(context, "PREF_USER_SUBSCRIPTION", false);
        // Subscribers do not see the purchase card.
        if (b)
            inAppCard.setVisibility(View.GONE);
        else
            inAppCard.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background thread. After cancellation AsyncTask does not
        // call onPostExecute, so no views are touched after destroy.
        if (summaryTask!=null && !summaryTask.isCancelled())
            summaryTask.cancel(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("RequestPermissions", requestCode + ", " + permissions.length + ", " + grantResults.length);
        switch (requestCode) {
            case 103:
                // 103 is the code sent from showStoragePermissionDialog. A denial shows the dialog
                // again. A grant does nothing more here, so the user must tap the share row again.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showStoragePermissionDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task starts only when none exists or the last one has finished, so a pending or
        // running load is left alone. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks
        // instead of queuing on the default serial executor.
        if (summaryTask == null || summaryTask.getStatus() == AsyncTask.Status.FINISHED) {
            summaryTask=new SummaryLoadTask();
            summaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}

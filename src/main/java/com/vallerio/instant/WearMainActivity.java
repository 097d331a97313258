/*
 * Shows the watch's daily summary in a WearableListView, first from values cached in PrefsStore
 * and then from live "/data" items received through the Wearable Data API. onCreate waits for the
 * WatchViewStub to inflate, then loadCachedData fills three parallel row lists and an adapter is
 * attached. onResume connects the GoogleApiClient, onConnected registers this activity as a data
 * listener, and onPause disconnects. onDataChanged rebuilds the same lists with the same parsing
 * as GetDataFromDeviceService, saves each value under the same preference keys, and swaps in a new
 * adapter on the UI thread.
 */
package com.vallerio.instant;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.util.Log;

import com.vallerio.list.WearListAdapter;
import com.vallerio.prefs.PrefsStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The activity acts as its own connection callback, connection-failure listener and data listener,
 * so the client built in onCreate reports back here.
 */
public class WearMainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {
    private WearableListView listView;
    /**
     * Replaced on each live update; it is set both from the inflation callback and from the
     * UI-thread runnable in onDataChanged.
     */
    WearListAdapter adapter;
    /**
     * Built once in onCreate, then connected in onResume and disconnected in onPause.
     */
    private GoogleApiClient client;
    private PrefsStore prefs = new PrefsStore();
    /**
     * Parallel row lists. WearListAdapter keeps references to these same objects, so clearing or
     * adding to them changes what the current adapter reads until a new adapter is set.
     */
    private List<String> labels = new ArrayList<>();
    private List<Integer> iconIds = new ArrayList<>();
    private List<String> imageData = new ArrayList<>();

    /**
     * Same minute formatting as in the service: 135 becomes 2 with the hour text and 15 with the
     * minute text. Under an hour, the input text is kept and only the minute suffix is appended.
     */
    private String formatMinutes(String m) {
        String mDuration = "";
        int mMinutes = Integer.parseInt(m);
        int mHours = mMinutes/60;
        int mAvgMins = (mMinutes%60);
        if (mHours > 0) {
            mDuration = mHours + getString(R.string.hour) + " " + mAvgMins + getString(R.string.minute);
        } else {
            mDuration = m + getString(R.string.minute);
        }

        return mDuration;
    }
    /**
     * Rebuilds the rows from the strings saved by onDataChanged or by the service, appending them
     * in the order both writers use. Fixed rows fall back to zero-valued defaults before any data
     * has arrived. An optional row is skipped when its stored text contains "no data", which is
     * also the default, so a key never saved adds no row. The method appends without clearing, so
     * it relies on the lists being empty when it is called.
     */
    private void loadCachedData() {
        String s_totalMinutes = prefs.load(this, "PREF_TOTAL_MINUTES", "0s Today on device");
        labels.add(s_totalMinutes);
        iconIds.add(R.mipmap.minutes_on_device);
        imageData.add("0");

        String s_unlock = prefs.load(this, "SCREEN_UNLOCK_COUNT", "0 Unlocks today");
        labels.add(s_unlock);
        iconIds.add(R.mipmap.unlock_counts);
        imageData.add("0");

        String s_walking = prefs.load(this, "PREF_WALKING_TIME", "0s Walking");
        labels.add(s_walking);
        iconIds.add(R.mipmap.walking_time);
        imageData.add("0");
        String s_running = prefs.load(this, "PREF_RUNNING_TIME", "0s Running");
        prefs.save(this, "PREF_RUNNING_TIME", s_running);
        labels.add(s_running);
        iconIds.add(R.mipmap.running_time);
        imageData.add("0");
        String s_traveling = prefs.load(this, "PREF_TRAVELING_TIME", "0s Traveling");
        labels.add(s_traveling);
        iconIds.add(R.mipmap.traveling_time);
        imageData.add("0");
        String s_steps = prefs.load(this, "PREF_STEPS_COUNT", "0 Steps");
        labels.add(s_steps);
        iconIds.add(R.mipmap.stepts);
        imageData.add("0");

        String s_home = prefs.load(this, "PREF_HOME_TIME", "no data");
        if(!s_home.contains("no data")) {
            labels.add(s_home);
            iconIds.add(R.mipmap.home);
            imageData.add("0");
        }

        String s_work = prefs.load(this, "PREF_WORK_TIME", "no data");
        if(!s_work.contains("no data")) {
            labels.add(s_work);
            iconIds.add(R.mipmap.work);
            imageData.add("0");
        }

        String s_place = prefs.load(this, "PREF_PLACES_TIME", "no data");
        if(!s_place.contains("no data")) {
            labels.add(s_place);
            iconIds.add(R.mipmap.work);
            imageData.add("0");
        }

        String s_app_1 = prefs.load(this, "PREF_APP_1", "no data");
        if(!s_app_1.contains("no data")) {
            labels.add(s_app_1);
            // App rows read their image key only after the label passes the marker check; if the
            // image key is missing, "0" is used, with icon id 0 so the adapter decodes it as image
            // data.
            String s_img_1 = prefs.load(this, "PREF_APP_IMAGE_1", "0");
            imageData.add(s_img_1);
            iconIds.add(0);
        }

        String s_app_2 = prefs.load(this, "PREF_APP_2", "no data");
        if(!s_app_2.contains("no data")) {
            labels.add(s_app_2);
            String s_img_2 = prefs.load(this, "PREF_APP_IMAGE_2", "0");
            imageData.add(s_img_2);
            iconIds.add(0);
        }

        String s_app_3 = prefs.load(this, "PREF_APP_3", "no data");
        if(!s_app_3.contains("no data")) {
            labels.add(s_app_3);
            String s_img_3 = prefs.load(this, "PREF_APP_IMAGE_3", "0");
            imageData.add(s_img_3);
            iconIds.add(0);
        }

    }
    /**
     * Same second formatting as the service. It shows hours and minutes from one hour up, minutes
     * alone from 60 seconds up, and raw seconds below that. For example, 3725 gives 1 hour 2
     * minutes, and 45 gives 45 with the seconds text.
     */
    private String formatSeconds(String s) {
        String mDuration = "";
        int mSec = Integer.parseInt(s);
        int mHours = mSec / 3600;
        int mAvgMins = (mSec%3600)/60;
        if (mHours > 0) {
            mDuration = ""+mHours + getString(R.string.hour) + " ";
            mDuration = mDuration + mAvgMins + getString(R.string.minute);
        } else {
            if (mAvgMins > 0) {
                mDuration = ""+mAvgMins + getString(R.string.minute) ;
            } else {
                mDuration = mSec + getString(R.string.sec);
            }
        }

        return mDuration;
    }

    /**
     * Does nothing on suspension; live updates come only through this activity's data listener,
     * which onConnected registers.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.e("Conection", "Connected......");

        // Live updates start only after a successful connection; each reconnect from onResume
        // calls this again.
        Wearable.DataApi.addListener(client, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; the list keeps showing cached values, and the next onResume tries to
        // connect again.
        Log.e("Conection", "Failed");

    }


    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

        // The lists are cleared once per buffer. The attached adapter holds these same lists, so
        // it reads them empty until the rows below are added and a new adapter is set.
        labels.clear();
        iconIds.clear();
        imageData.clear();
        for (DataEvent event : dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                if (item.getUri().getPath().compareTo("/data") == 0) {
                    DataMap dataMapItem = DataMapItem.fromDataItem(item).getDataMap();
                    // The minutes field must be present and numeric; otherwise parseInt throws,
                    // and nothing from this event is saved or shown.
                    int total_minutes = Integer.parseInt(dataMapItem.getString("minutes"));
                    int avg_hours = total_minutes/60;
                    int avg_mins = total_minutes%60;
                    String total_duration = "";
                    // For example, 150 minutes gives 2 with the hour text and 30 with the minute
                    // text. Under an hour, the computed remainder is printed, and " Today on
                    // device" is then appended.
                    if (avg_hours > 0) {
                        total_duration = avg_hours + getString(R.string.hour) + " " + avg_mins + getString(R.string.minute);
                    } else {
                        total_duration = avg_mins + getString(R.string.minute);
                    }
                    total_duration = total_duration + " Today on device";
                    prefs.save(this, "PREF_TOTAL_MINUTES", total_duration);
                    labels.add(total_duration);
                    iconIds.add(R.mipmap.minutes_on_device);
                    imageData.add("0");

                    String s_unlock = dataMapItem.getString("unlocks") + " Unlocks today";
                    prefs.save(this, "SCREEN_UNLOCK_COUNT", s_unlock);
                    labels.add(s_unlock);
                    iconIds.add(R.mipmap.unlock_counts);
                    imageData.add("0");

                    String s_walking = formatMinutes(dataMapItem.getString("walking")) + " Walking";
                    prefs.save(this, "PREF_WALKING_TIME", s_walking);
                    labels.add(s_walking);
                    iconIds.add(R.mipmap.walking_time);
                    imageData.add("0");
                    String s_running = formatMinutes(dataMapItem.getString("running")) + " Running";
                    prefs.save(this, "PREF_RUNNING_TIME", s_running);
                    labels.add(s_running);
                    iconIds.add(R.mipmap.running_time);
                    imageData.add("0");
                    String s_traveling = formatMinutes(dataMapItem.getString("traveling")) + " Traveling";
                    prefs.save(this, "PREF_TRAVELING_TIME", s_traveling);
                    labels.add(s_traveling);
                    iconIds.add(R.mipmap.traveling_time);
                    imageData.add("0");
                    String s_steps = dataMapItem.getString("steps") + " Steps";
                    prefs.save(this, "PREF_STEPS_COUNT", s_steps);
                    labels.add(s_steps);
                    iconIds.add(R.mipmap.stepts);
                    imageData.add("0");
                    // When an optional field is present it gets a row. When it is absent, only "no
                    // data" is saved, which loadCachedData later treats as "no row".
                    if(dataMapItem.getString("home") != null) {
                        String s_home = formatSeconds(dataMapItem.getString("home")) + " Home";
                        prefs.save(this, "PREF_HOME_TIME", s_home);
                        labels.add(s_home);
                        iconIds.add(R.mipmap.home);
                        imageData.add("0");
                    } else {
                        prefs.save(this, "PREF_HOME_TIME", "no data");
                    }
                    if(dataMapItem.getString("work") != null) {
                        String s_work = formatSeconds(dataMapItem.getString("work")) + " Work";
                        prefs.save(this, "PREF_WORK_TIME", s_work);
                        labels.add(s_work);
                        iconIds.add(R.mipmap.work);
                        imageData.add("0");
                    } else {
                        prefs.save(this, "PREF_WORK_TIME", "no data");
                    }
                    if(dataMapItem.getString("places") != null) {
                        String s_place = formatSeconds(dataMapItem.getString("places")) + " Others";
                        prefs.save(this, "PREF_PLACES_TIME", s_place);
                        labels.add(s_place);
                        iconIds.add(R.mipmap.work);
                        imageData.add("0");
                    } else {
                        prefs.save(this, "PREF_PLACES_TIME", "no data");
                    }
                    // The app value must contain a comma: image data before it and a second count
                    // after it; otherwise app_details[1] throws ArrayIndexOutOfBoundsException.
                    if(dataMapItem.getString("app0") != null) {
                        String val = dataMapItem.getString("app0");
                        String[] app_details = val.split(",");
                        String s_app = formatSeconds(app_details[1]);
                        prefs.save(this, "PREF_APP_1", s_app);
                        prefs.save(this, "PREF_APP_IMAGE_1", app_details[0]);
                        labels.add(s_app);
                        imageData.add(app_details[0]);
                        iconIds.add(0);
                    } else {
                        prefs.save(this, "PREF_APP_1", "no data");
                        prefs.save(this, "PREF_APP_IMAGE_1", "");
                    }
                    if(dataMapItem.getString("app1") != null) {
                        String val = dataMapItem.getString("app1");
                        String[] app_details = val.split(",");
                        String s_app = formatSeconds(app_details[1]);
                        prefs.save(this, "PREF_APP_2", s_app);
                        prefs.save(this, "PREF_APP_IMAGE_2", app_details[0]);
                        labels.add(s_app);
                        imageData.add(app_details[0]);
                        iconIds.add(0);
                    } else {
                        prefs.save(this, "PREF_APP_2", "no data");
                        prefs.save(this, "PREF_APP_IMAGE_2", "");
                    }
                    if(dataMapItem.getString("app2") != null) {
                        String val = dataMapItem.getString("app2");
                        String[] app_details = val.split(",");
                        String s_app = formatSeconds(app_details[1]);
                        prefs.save(this, "PREF_APP_3", s_app);
                        prefs.save(this, "PREF_APP_IMAGE_3", app_details[0]);
                        labels.add(s_app);
                        imageData.add(app_details[0]);
                        iconIds.add(0);
                    } else {
                        prefs.save(this, "PREF_APP_3", "no data");
                        prefs.save(this, "PREF_APP_IMAGE_3", "");
                    }
                    // runOnUiThread runs this at once when already on the UI thread and otherwise
                    // posts it there. listView is assigned only in onLayoutInflated, so this step
                    // depends on the stub having inflated before a "/data" change arrives.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new WearListAdapter(WearMainActivity.this, labels, iconIds, imageData);
                            listView.setAdapter(adapter);

                        }
                    });


                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // Deleted items are only logged; the list and the saved values stay unchanged.
                Log.e("DataItem", "deleted");
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // WatchViewStub inflates its round or rectangular layout later, so the list view can only
        // be looked up inside this callback.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                listView = (WearableListView) stub.findViewById(R.id.listView);
                // Cached rows are loaded first so the list has content before any live data
                // arrives.
                loadCachedData();
                adapter = new WearListAdapter(WearMainActivity.this, labels, iconIds, imageData);
                listView.setAdapter(adapter);
            }
        });

        // Built without connecting; onResume makes the connection.
        client = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();

        // Stores today's day of the year as a decimal string each time the activity is created;
        // for example, the 32nd day of the year stores "32".
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int pre_day = c.get(Calendar.DAY_OF_YEAR);
        prefs.save(this, "PREF_PRE_DAY", ""+pre_day);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with connect in onResume, so no client connection is held while the activity is
        // paused.
        client.disconnect();
        Log.e("Conection", "Disconnect......");


    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("Conection", "Connecting......");

        client.connect();
    }
}

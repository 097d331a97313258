/*
 * Turns each changed "/data" item from the Wearable Data Layer into display strings for the
 * watch's summary rows, and saves each string in PrefsStore under a fixed key. onDataChanged reads
 * the fields in a set order. It formats minute counts with formatMinutes and second counts with
 * formatSeconds, then writes both a preferences entry and a row in three parallel lists. An
 * optional field that is absent is stored as the text "no data", the marker the activity's cache
 * loader checks when it rebuilds rows from these same keys.
 */
package com.vallerio.instant;

import android.util.Log;

import com.vallerio.prefs.PrefsStore;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.List;

public class GetDataFromDeviceService extends WearableListenerService {
    private PrefsStore prefs = new PrefsStore();
    /**
     * The three lists are parallel: index i of labels, iconIds and imageData describes one row, so
     * every branch that adds to one list adds to all three.
     */
    private List<String> labels = new ArrayList<>();
    private List<Integer> iconIds = new ArrayList<>();
    private List<String> imageData = new ArrayList<>();

    /**
     * Splits a decimal minute count into hours and leftover minutes, with the string resources as
     * unit suffixes: "135" gives 2, the hour text, a space, 15 and the minute text. Under an hour
     * it appends the minute text to the input string unchanged, so "45" stays "45". A null or
     * non-numeric input makes parseInt throw NumberFormatException.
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
     * Shows at most two units and drops anything smaller. For example, 3725 gives 1 hour and (125
     * / 60) = 2 minutes, so the 5 seconds are lost. An input of 125 gives 2 minutes, and only a
     * value under 60 is shown in seconds, so 45 gives 45 with the seconds text.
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

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
        Log.e("Data change", "wear service");
        // The lists are cleared once per buffer, not once per event, so if one buffer holds
        // several changed "/data" items their rows are appended one after another.
        labels.clear();
        iconIds.clear();
        imageData.clear();
        for (DataEvent event : dataEventBuffer) {
            // Only changed items are parsed; a deleted item is just logged, and the saved
            // preferences and the lists stay as they are.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                // Items on any other path are ignored; compareTo returns 0 only when the path is
                // exactly "/data".
                if (item.getUri().getPath().compareTo("/data") == 0) {
                    DataMap dataMapItem = DataMapItem.fromDataItem(item).getDataMap();
                    // The minutes field is required: when it is missing, getString returns null
                    // and parseInt throws, so nothing from this event is saved.
                    int total_minutes = Integer.parseInt(dataMapItem.getString("minutes"));
                    int avg_hours = total_minutes/60;
                    int avg_mins = total_minutes%60;
                    String total_duration = "";
                    // This is the same split as formatMinutes, except that under an hour it prints
                    // the computed remainder. For example, 30 gives 30 with the minute text, and "
                    // Today on device" is then appended.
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
                    // Unlock and step counts are shown as received, without parsing; a missing
                    // field turns into the text "null" before the label.
                    String s_unlock = dataMapItem.getString("unlocks") + " Unlocks today";
                    prefs.save(this, "SCREEN_UNLOCK_COUNT", s_unlock);
                    labels.add(s_unlock);
                    iconIds.add(R.mipmap.unlock_counts);
                    imageData.add("0");

                    // Walking, running and traveling arrive as minute counts, while home, work and
                    // places below are formatted from seconds.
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
                    // When an optional field is present it gets a row. When it is absent, only the
                    // "no data" marker is saved and no list entry is added, so the activity skips
                    // that row too.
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
                    // Each app field holds image data and a second count separated by a comma. The
                    // part before the comma becomes the row's image in imageData, and the part
                    // after it is formatted as the label. Without a comma, app_details[1] throws
                    // ArrayIndexOutOfBoundsException.
                    if(dataMapItem.getString("app0") != null) {
                        String val = dataMapItem.getString("app0");
                        String[] app_details = val.split(",");
                        String s_app = formatSeconds(app_details[1]);
                        prefs.save(this, "PREF_APP_1", s_app);
                        prefs.save(this, "PREF_APP_IMAGE_1", app_details[0]);
                        labels.add(s_app);
                        imageData.add(app_details[0]);
                        // An icon id of 0 sends WearListAdapter to imageData for this row's
                        // picture.
                        iconIds.add(0);
                    } else {
                        // An absent app slot stores "no data" and an empty image string; the
                        // activity reads the image key only when the label key lacks that marker.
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



                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.e("DataItem", "deleted");
            }
        }
    }
}

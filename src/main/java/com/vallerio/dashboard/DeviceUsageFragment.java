/*
 * Shows a dashboard card with today's device usage time and screen unlock count, and opens
 * View_Activity with className 0 when tapped. updateDeviceUsage fills both texts. It runs on every
 * resume and whenever a local broadcast with the message refresh_dash arrives, while the receiver
 * is registered between onResume and onStop. On HUAWEI and Xiaomi devices with usage-stats
 * permission the time comes from AppUsageTracker, and otherwise it is the stored
 * PREF_TOTAL_MINUTES value.
 */
package com.vallerio.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.oem.SharedPrefs;
import app.oem.SleepTracker;
import app.usage.AppUsageTracker;

import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;

import java.util.Locale;

public class DeviceUsageFragment extends Fragment {
    Context context;
    SharedPrefs prefs;
    TextView deviceHours,unlockCount,deviceTitle;
    LinearLayout deviceLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.dashboard_device_usage, container, false);
        context=getActivity();
        prefs = new SharedPrefs();
        deviceHours=(TextView)view.findViewById(R.id.device_txt_hour_dash);
        unlockCount=(TextView)view.findViewById(R.id.txt_dashboard_unlock_count);
        deviceTitle=(TextView)view.findViewById(R.id.device_usage_title);
        deviceLayout=(LinearLayout)view.findViewById(R.id.deviceUsageLayout1);
        TableRow tableRow=(TableRow)view.findViewById(R.id.history_tableRow);
        if(Locale.getDefault().getLanguage().equals("ar"))
            tableRow.setVisibility(View.GONE);
        else
            tableRow.setVisibility(View.VISIBLE);
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent detailedIntent = new Intent(getActivity().getApplication(), View_Activity.class);
                detailedIntent.putExtra("className", 0);
                context.startActivity(detailedIntent);
            }

        });
        Typeface typeface= Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        deviceTitle.setTypeface(typeface);
        return view;
    }
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String msg_for_me = intent.getStringExtra("message");
            // A broadcast without a message extra makes this equals call throw. The context passed
            // on is the fragment field, not the receiver's argument.
            if(msg_for_me.equals("refresh_dash")){
                updateDeviceUsage(context);

            }
        }
    };
    /**
     * Does nothing until onCreateView has found the views. The fallback shows the stored number as
     * bare text, so 95 minutes reads 95, while the usage-stats path formats seconds through
     * SleepTracker.formatMinutesRounded. The unlock count defaults to 0, which gives 0 followed by
     * the unlocks-today text.
     */
    public void updateDeviceUsage(Context context){
        if(deviceHours!=null){
            String time;
            long minutes;
            // Only these two manufacturers, matched without regard to case, try the usage-stats
            // path, and only when permission is granted.
            if(AppUsageTracker.getManufacturer().equalsIgnoreCase("HUAWEI") || AppUsageTracker.getManufacturer().equalsIgnoreCase("Xiaomi")){
                boolean usageStatsPermission= AppUsageTracker.hasUsageStatsPermission(this.context);
                if(usageStatsPermission) {
                    String totalSeconds = AppUsageTracker.getTotalSecondsToday(this.context);
                    time = SleepTracker.formatMinutesRounded(this.context, totalSeconds);
                }else{
                    minutes=prefs.getLong2(this.context, "PREF_TOTAL_MINUTES",0L);
                    time=String.valueOf(minutes);
                }

            }else{
                // Both callers pass the fragment's own context, so this parameter and this.context
                // are the same object.
                minutes=prefs.getLong2(context,"PREF_TOTAL_MINUTES",0L);
                time=String.valueOf(minutes);
            }
            deviceHours.setText(time);
            String unlockcount=prefs.getString2(this.context,"SCREEN_UNLOCK_COUNT","0");
            String unlocks=unlockcount+" "+this.context.getString(R.string.unlocks_today);
            unlockCount.setText(unlocks);

        }
    }
    @Override
    public void onResume() {
        super.onResume();
        updateDeviceUsage(context);
        // Unregistering before registering keeps a single registration across repeated resumes.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("local_receiver"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }



}

/*
 * Shows a dashboard card that lists up to three apps with the most recorded minutes today, read
 * from the AppUsedHistory table. onResume and a local broadcast with the message refresh_dash each
 * start a LoadUsageTask. The task fills fresh lists off the main thread, then on the main thread
 * publishes them to the fragment fields and hands them to a DashboardUsageAdapter. When no row
 * comes back, the current foreground app is added with zero usage unless AppNotTrackList excludes
 * it. Taps on the card lead to the usage-access settings, the history screen or the billing
 * screen, depending on two shared preferences.
 */
package com.vallerio.dashboard;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.usage.adapters.DashboardUsageAdapter;
import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DashBoardAppUsageFragment extends Fragment
{
    private ListView appListView;
    private Context context;
    private LinearLayout notSetupLayout;
    private SharedPrefs settings=new SharedPrefs();
    private TextView historyLink;
    /**
     * These are parallel lists in which index i describes the same app. They start null and are
     * assigned only in LoadUsageTask.onPostExecute.
     */
    private List<ApplicationInfo> appInfos = null;
    private List<String> usageSeconds = null;
    private List<String> usageDates = null;
    private List<String> usagePercents = null;
    private List<String> usageIds=null;

    /**
     * Runs from onPostExecute on the main thread when no history row was loaded, so it appends to
     * the lists that were just published. It looks up the top running task's package. If that
     * package is not excluded and has a launch intent, it is appended with usage 0, percent 0 and
     * today's date. usageIds gets no entry here, so it can be shorter than the other lists.
     */
    private void addForegroundApp() {
        long current = System.currentTimeMillis();
        String currentDate = MyInstant.dateFormat.format(current);
        String foregroundApp;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        foregroundApp = taskInfo.get(0).topActivity.getPackageName();
        int index = foregroundApp.indexOf("/");
        if (-1 != index) {
            foregroundApp = foregroundApp.substring(1,index);
        }
        boolean istracked = isAppTracked(foregroundApp);
        if (istracked) {
            PackageManager packageManager = context.getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(foregroundApp, 0);
                Intent intent = packageManager
                        .getLaunchIntentForPackage(applicationInfo.packageName);
                if (null != intent) {
                    appInfos.add(applicationInfo);
                    usageSeconds.add("0");
                    usageDates.add(currentDate);
                    usagePercents.add("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Removes every usage row stored under the given package name, and only logs failures. Called
     * for packages that no longer resolve.
     */
    private void deleteHistory(String foregroundApp){
        try{
            TrackerDatabase db = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase dbHandle = db.getWritableDatabase();
            dbHandle.delete("AppUsedHistory","app_name=?", new String[]{foregroundApp});
            dbHandle.close();
            db.close();


        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns false only when the package appears at least once in AppNotTrackList. Any database
     * error is swallowed and leaves the count at zero, so the app is then treated as tracked.
     */
    private boolean isAppTracked(String foregroundApp) {
        int totalnum = 0;
        try {
            TrackerDatabase db = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase dbHandle = db.getWritableDatabase();
            Cursor cursor = dbHandle.rawQuery("SELECT * FROM AppNotTrackList WHERE app_name=?",
                    new String[]{foregroundApp});
            totalnum = cursor.getCount();
            cursor.close();
            dbHandle.close();
            db.close();
        } catch (Exception e) {

        }
        if (totalnum > 0)
            return false;
        else
            return true;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.dashboard_appusage, container, false);
        context=getActivity();
        appListView=(ListView)view.findViewById(R.id.list1);
        notSetupLayout=(LinearLayout)view.findViewById(R.id.ll_app_usage_not_setup);
        TextView txtEnableAppUsagHyperLink=(TextView)view.findViewById(R.id.txt_enable_app_usage_hyperlink);
        historyLink=(TextView)view.findViewById(R.id.txt_appusages_view_history);
        TextView appUsageTitle=(TextView)view.findViewById(R.id.app_usage_title);
        TableRow tableRow=(TableRow)view.findViewById(R.id.history_tableRow);
        if(Locale.getDefault().getLanguage().equals("ar"))
            tableRow.setVisibility(View.GONE);
        else
            tableRow.setVisibility(View.VISIBLE);
        // The list only displays data, and its rows ignore taps. Card taps are handled by the
        // layout listener below.
        appListView.setEnabled(false);
        appListView.setLongClickable(false);
        appListView.setClickable(false);
        Typeface typeface= Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        txtEnableAppUsagHyperLink.setTypeface(typeface);
        appUsageTitle.setTypeface(typeface);
        txtEnableAppUsagHyperLink.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View view) {
                // The link acts only when usage-stats mode is on and the stats query comes back
                // empty, in which case it opens the system usage-access screen. In every other
                // case the tap does nothing.
                if(settings.getBoolean2(getActivity(),"PREF_APPUSAGE_SETTINGS_STATUS",false)){
                    if(SleepTracker.queryUsageStats(getActivity()).isEmpty()) {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(intent);
                    }

                }

            }
        });

        LinearLayout layout=(LinearLayout)view.findViewById(R.id.appUsageLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // When usage-stats mode is on and no stats come back, a dialog asks for usage
                    // access. Otherwise subscribers open View_Activity with className 1, and
                    // everyone else opens InAppBillingActivity. The subscription branch is the
                    // same whether usage-stats mode is on or off.
                    if(settings.getBoolean2(getActivity(),"PREF_APPUSAGE_SETTINGS_STATUS",false)){

                        if(SleepTracker.queryUsageStats(getActivity()).isEmpty()){
                            SleepTracker.showUsageAccessDialog(context,getString(R.string.ok),
                                    getString(R.string.dialog_usage_access));

                        }else{
                            Intent appUsageIntent;
                            if(settings.getBoolean2(getActivity(),"PREF_USER_SUBSCRIPTION",false)){
                                appUsageIntent=new Intent(getActivity().getApplication(), View_Activity.class);
                                appUsageIntent.putExtra("className",1);
                                getActivity().startActivity(appUsageIntent);
                            }
                            else {
                                appUsageIntent = new Intent(getActivity().getApplication(), InAppBillingActivity.class);
                                getActivity().startActivity(appUsageIntent);
                            }
                        }
                    }
                    else{
                        Intent appUsageIntent;
                        if(settings.getBoolean2(getActivity(),"PREF_USER_SUBSCRIPTION",false)){
                            appUsageIntent=new Intent(getActivity().getApplication(), View_Activity.class);
                            appUsageIntent.putExtra("className",1);
                            getActivity().startActivity(appUsageIntent);
                        }
                        else {
                            appUsageIntent = new Intent(getActivity().getApplication(), InAppBillingActivity.class);
                            getActivity().startActivity(appUsageIntent);
                        }
                     }
                }catch (ActivityNotFoundException ex){
                    ex.printStackTrace();
                    // If a target activity is missing, both usage-stats preferences are turned
                    // off, so later taps and resumes take the branch that skips the usage-stats
                    // query.
                    settings.putBoolean(getActivity(),"PREF_APPUSAGE_SETTINGS_STATUS",false);
                    settings.putBoolean(getActivity(),"PREF_APP_FIRST_CRASH_APPUSAGE",false);

                }

            }
        });
        return view;
    }
    /**
     * Each run owns its own lists, which shadow the fragment fields of the same names. They are
     * filled in the background and swapped in whole on the main thread, so the adapter never gets
     * a list that is still being filled.
     */
    private class LoadUsageTask extends AsyncTask<Void,Void,Void> {
        private List<ApplicationInfo> appInfos;
        private List<String> usageSeconds;
        private List<String> usageDates;
        private List<String> usagePercents;
        private List<String> usageIds;

        @Override
        protected Void doInBackground(Void... voids) {
            long current = System.currentTimeMillis();
            String currentDate = MyInstant.dateFormat.format(current);
            try {
                TrackerDatabase db = new TrackerDatabase(context, "MyDB", null, 1);
                SQLiteDatabase dbHandle = db.getWritableDatabase();
                // Returns at most three rows, largest minutes first. Rows match only when their
                // date column equals today's date as formatted by MyInstant.dateFormat.
                Cursor cursor = dbHandle.rawQuery("SELECT * FROM AppUsedHistory WHERE date=? ORDER BY minutes DESC LIMIT 3",new String[]{currentDate});
                Integer columnIndexId = cursor.getColumnIndex("_id");
                Integer columnIndexName = cursor.getColumnIndex("app_name");
                Integer columnIndexMinutes = cursor.getColumnIndex("minutes");
                Integer columnIndexDate = cursor.getColumnIndex("date");
                Integer columnIndexPercent=cursor.getColumnIndex("percent");
                if(cursor.getCount()>0){
                    if (cursor.moveToFirst()){
                        do {
                            PackageManager packageManager = context.getPackageManager();
                            try{
                                // A package that no longer resolves is skipped and its history
                                // deleted. As a result, a day can show fewer than three apps even
                                // when three rows matched.
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(cursor.getString(columnIndexName), 0);
                                    appInfos.add(applicationInfo);
                                    // The five appends happen together, and only after the lookup
                                    // succeeds, which keeps the lists aligned.
                                    usageIds.add(cursor.getString(columnIndexId));
                                    usageSeconds.add(cursor.getString(columnIndexMinutes));
                                    usageDates.add(cursor.getString(columnIndexDate));
                                    usagePercents.add(cursor.getString(columnIndexPercent));
                            }catch (PackageManager.NameNotFoundException e){
                                e.printStackTrace();
                                deleteHistory(cursor.getString(columnIndexName));

                            }
                        }while (cursor.moveToNext());
                    }

                }

                cursor.close();
                dbHandle.close();
                db.close();
            } catch (Exception e) {
                // A database failure is logged, and the lists keep whatever was added before it.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Loads are not cancelled when the card closes, so a result that arrives after the
            // fragment is detached is dropped.
            if (!isAdded()) {
                return;
            }
            // Publishing here on the main thread replaces the earlier lists instead of changing
            // them in place.
            DashBoardAppUsageFragment.this.appInfos = appInfos;
            DashBoardAppUsageFragment.this.usageSeconds = usageSeconds;
            DashBoardAppUsageFragment.this.usageDates = usageDates;
            DashBoardAppUsageFragment.this.usagePercents = usagePercents;
            DashBoardAppUsageFragment.this.usageIds = usageIds;
            // When usage-stats mode is on and no stats are available, the not-set-up layout
            // replaces the list, though the adapter is still set below. In every other case, an
            // empty result is filled with the foreground app.
            if(settings.getBoolean2(getActivity(),"PREF_APPUSAGE_SETTINGS_STATUS",false)){
                if (SleepTracker.queryUsageStats(context).isEmpty()) {
                    appListView.setVisibility(View.GONE);
                    notSetupLayout.setVisibility(View.VISIBLE);
                } else {
                    if (appInfos.size() == 0) {
                        addForegroundApp();
                    }
                    appListView.setVisibility(View.VISIBLE);
                    notSetupLayout.setVisibility(View.GONE);
                }
            }else{
                if (appInfos.size() == 0) {
                    addForegroundApp();
                }
            }
            // The adapter gets four of the five lists, and usageIds stays on the fragment only.
            DashboardUsageAdapter mTodayApplistAdapter = new DashboardUsageAdapter(context, R.layout.dashboard_appusage_item, appInfos,usageSeconds,usageDates,usagePercents);
            appListView.setAdapter(mTodayApplistAdapter);

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appInfos=new ArrayList<ApplicationInfo>();
            usageSeconds= new ArrayList<String>();
            usageDates= new ArrayList<String>();
            usagePercents=new ArrayList<String>();
            usageIds= new ArrayList<String>();

        }
    }


    /**
     * Registered only between onResume and onStop. The broadcast must carry a message extra,
     * because a missing one makes the equals call run on null and throw.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String msg_for_me = intent.getStringExtra("message");
            if(msg_for_me.equals("refresh_dash")){
                new LoadUsageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // A new load starts on every resume and runs on the shared thread pool, so loads can
        // overlap. Each load publishes its own lists when it finishes.
        new LoadUsageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Unregistering first means repeated resumes still leave a single registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("local_receiver"));
        // The history link text follows the same preferences as the card tap. It asks to enable
        // usage access when stats are empty, and otherwise invites subscribers to view history and
        // everyone else to upgrade.
        if(settings.getBoolean2(getActivity(),"PREF_APPUSAGE_SETTINGS_STATUS",false)){
            try{
                if(SleepTracker.queryUsageStats(getActivity()).isEmpty())
                    historyLink.setText(getResources().getString(R.string.enable_usage_access));
                else {
                    if(settings.getBoolean2(getActivity(),"PREF_USER_SUBSCRIPTION",false))
                        historyLink.setText(getResources().getString(R.string.view_app_usage_history));
                    else
                        historyLink.setText(getResources().getString(R.string.upgrade_for_history));

                }
            }catch (NoClassDefFoundError e){
                e.printStackTrace();
                // A NoClassDefFoundError from the usage-stats query turns off both usage-stats
                // preferences, so later resumes skip the query.
                settings.putBoolean(getActivity(),"PREF_APPUSAGE_SETTINGS_STATUS",false);
                settings.putBoolean(getActivity(),"PREF_APP_FIRST_CRASH_APPUSAGE",false);
            }

        }
        else{
            if(settings.getBoolean2(getActivity(),"PREF_USER_SUBSCRIPTION",false))
                historyLink.setText(getResources().getString(R.string.view_app_usage_history));
            else
                historyLink.setText(getResources().getString(R.string.upgrade_for_history));
        }



    }
    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onResume, so no refresh reaches the card while it is
        // stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }
}

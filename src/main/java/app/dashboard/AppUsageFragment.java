/*
 * Runs a dashboard card that lists up to three installed apps from today's rows in a local SQLite
 * usage history table, along with the number of today's rows. UsageLoadTask runs the query on the
 * thread pool and deletes the history of apps that are no longer installed. Back on the main
 * thread, it puts a new AppUsageAdapter into the RecyclerView. A load starts in each of these
 * cases: when the activity is created, on every resume, five seconds after each resume, and when a
 * local broadcast with a matching message arrives. onStop cancels the pending refresh, unregisters
 * the receivers and cancels the current task. Two preference flags, the usage-settings status and
 * the subscription, decide the permission prompt and where the view-more row leads.
 */
package app.dashboard;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallerio.instant.InAppBillingActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;
import app.usage.AppUsageTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

public class AppUsageFragment extends Fragment {

    private RecyclerView usageRecycler;
    private TextView usageCountText, usageMessageText, viewMoreText, noPermissionText;
    private AppUsageAdapter usageAdapter;
    private View rootView;
    /**
     * Set from getActivity() in onCreateView. Used as the context for the database, preferences
     * and adapters, including from background tasks.
     */
    private Context activity;
    private LinearLayout usageContainer, viewMoreLayout;
    private SharedPrefs prefs;
    /**
     * Bound to the main looper, so the delayed refresh posted by scheduleUsageRefresh runs on the
     * UI thread, where an AsyncTask must be started.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Opens the system usage access settings only when the settings-status flag is set and the
        // usage stats query comes back empty. In every other case a tap does nothing.
        noPermissionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.getBoolean2(getActivity(), "PREF_APPUSAGE_SETTINGS_STATUS", false)) {
                    if (SleepTracker.queryUsageStats(getActivity()).isEmpty()) {
                        Intent callGPSSettingIntent = new Intent(
                                Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(callGPSSettingIntent);

                    }
                }
            }
        });
        // With the settings-status flag set and no usage stats, a dialog asks for usage access.
        // Otherwise subscribers go to View_Activity with className 1 and everyone else goes to
        // InAppBillingActivity. When the flag is unset, the usage check is skipped and the
        // subscription choice is made directly.
        viewMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (prefs.getBoolean2(getActivity(), "PREF_APPUSAGE_SETTINGS_STATUS", false)) {
                        if (SleepTracker.queryUsageStats(getActivity()).isEmpty()) {
                            SleepTracker.showUsageAccessDialog(activity, getString(R.string.ok),
                                    getString(R.string.dialog_usage_access));
                        } else {
                            if (prefs.getBoolean2(getActivity(), "PREF_USER_SUBSCRIPTION", false)) {
                                Intent intent = new Intent(getActivity().getApplication(), View_Activity.class);
                                intent.putExtra("className", 1);
                                activity.startActivity(intent);

                            } else {


                                Intent intent = new Intent(getActivity().getApplication(), InAppBillingActivity.class);
                                getActivity().startActivity(intent);
                            }
                        }
                    } else {
                        if (prefs.getBoolean2(getActivity(), "PREF_USER_SUBSCRIPTION", false)) {
                            Intent intent = new Intent(getActivity().getApplication(), View_Activity.class);
                            intent.putExtra("className", 1);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity().getApplication(), InAppBillingActivity.class);
                            getActivity().startActivity(intent);
                        }

                    }
                } catch (ActivityNotFoundException e) {
                    // If the target activity cannot be started, both usage flags are set to false,
                    // so the flag checks in this class skip the usage stats query from then on.
                    e.printStackTrace();
                    prefs.putBoolean(getActivity(), "PREF_APPUSAGE_SETTINGS_STATUS", false);
                    prefs.putBoolean(getActivity(), "PREF_APP_FIRST_CRASH_APPUSAGE", false);
                }
            }
        });
        // VendorSetupTask runs on AsyncTask's default serial executor while UsageLoadTask uses the
        // thread pool, so the two can run at the same time.
        new VendorSetupTask().execute();
        usageTask = new  UsageLoadTask();
        usageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Same label logic as in onResume: an empty usage stats result asks for usage access,
        // otherwise the subscription flag picks the label.
        if (prefs.getBoolean2(getActivity(), "PREF_APPUSAGE_SETTINGS_STATUS", false)) {
            try {
                if (SleepTracker.queryUsageStats(getActivity()).isEmpty()) {
                    viewMoreText.setText(getResources().getString(R.string.enable_usage_access));
                } else {
                    if (prefs.getBoolean2(getActivity(), "PREF_USER_SUBSCRIPTION", false))
                        viewMoreText.setText(getResources().getString(R.string.view_app_usage_history));
                    else
                        viewMoreText.setText(getResources().getString(R.string.upgrade_for_history));
                }
            } catch (NoClassDefFoundError e) {
                // A NoClassDefFoundError from the usage stats query clears both flags. Every query
                // in this class is guarded by the settings-status flag, so none runs again until
                // that flag is set again.
                e.printStackTrace();
                prefs.putBoolean(getActivity(), "PREF_APPUSAGE_SETTINGS_STATUS", false);
                prefs.putBoolean(getActivity(), "PREF_APP_FIRST_CRASH_APPUSAGE", false);
            }
        } else {
            if (prefs.getBoolean2(getActivity(), "PREF_USER_SUBSCRIPTION", false))
                viewMoreText.setText(getResources().getString(R.string.view_app_usage_history));
            else
                viewMoreText.setText(getResources().getString(R.string.upgrade_for_history));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_new_dash_board_app_usage, container, false);
        activity = getActivity();
        prefs = new SharedPrefs();

        // Must run after rootView is inflated, because every view lookup goes through it.
        bindViews();

        Executors.newScheduledThreadPool(2);
        return rootView;
    }

    /**
     * Both receivers listen for the same local_receiver action and tell broadcasts apart by the
     * message extra. Each one starts a fresh UsageLoadTask and replaces usageTask without
     * cancelling the task already running.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equals("refresh_dash")) {
                usageTask = new  UsageLoadTask();
                usageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };
    private BroadcastReceiver appRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equals("refresh_app_dash")) {
                usageTask = new  UsageLoadTask();
                usageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Caches the views and sets fonts: regular for the count and permission text, light for the
     * message and view-more text. The vertical layout manager is set once here, and each load
     * later sets its own adapter.
     */
    private void bindViews() {

        usageRecycler = (RecyclerView) rootView.findViewById(R.id.rv_dashboard_app_usage);
        usageCountText = (TextView) rootView.findViewById(R.id.txt_app_usage_count);
        usageMessageText = (TextView) rootView.findViewById(R.id.txt_app_usage_msg);
        viewMoreText = (TextView) rootView.findViewById(R.id.txt_view_more);
        noPermissionText = (TextView) rootView.findViewById(R.id.txt_app_usage_no_permission);
        usageContainer = (LinearLayout) rootView.findViewById(R.id.ll_dashboard_main);
        viewMoreLayout = (LinearLayout) rootView.findViewById(R.id.ll_view_more);


        Typeface custom_font;

        custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Regular.ttf");
        Typeface custom_font_light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Light.ttf");
        usageCountText.setTypeface(custom_font);
        usageMessageText.setTypeface(custom_font_light);
        viewMoreText.setTypeface(custom_font_light);
        noPermissionText.setTypeface(custom_font);


        usageRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));


    }

    private class VendorSetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Usage collection is started only when the manufacturer name matches one of two
            // names, compared without regard to case.
            if (AppUsageTracker.getManufacturer().equalsIgnoreCase("HUAWEI") ||
                    AppUsageTracker.getManufacturer().equalsIgnoreCase("Xiaomi")) {

                AppUsageTracker.startUsageCollection(activity);

            }
            return null;
        }
    }

    private UsageLoadTask usageTask;
    /**
     * Each run creates its own list fields in onPreExecute rather than clearing shared ones. An
     * adapter built by an earlier run therefore keeps its own list objects, and the new adapter is
     * set in onPostExecute.
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Counts all of today's rows, including rows for uninstalled apps and repeat rows for the
         * same package, so it can exceed the number of apps listed.
         */
        int loadedCount = 0;
        private List<String> packageNames, usageSeconds;
        /**
         * The largest parsed usage value among the kept apps, passed to the adapter as the
         * full-bar value.
         */
        private int maxUsageSeconds;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            packageNames = new ArrayList<>();
            usageSeconds = new ArrayList<>();
            maxUsageSeconds = 0;
        }

        @Override
        protected Void doInBackground(Void... voids) {


            // Rows are matched on today's date formatted by MyInstant.dateFormat, so only rows
            // stored in that same format are found.
            String date = MyInstant.dateFormat.format(new Date());
            TrackerDatabase db_trackerDatabase;

            try {
                // Any exception anywhere in this block is logged, and the task then goes on to
                // onPostExecute with whatever the lists already hold.
                db_trackerDatabase = new TrackerDatabase(activity, "MyDB", null, 1);
                SQLiteDatabase mDatabase = db_trackerDatabase.getWritableDatabase();
                Cursor cursor = mDatabase.rawQuery("SELECT * FROM AppUsedHistory WHERE date=? ORDER BY minutes DESC",
                        new String[]{date});
                Integer app_name_Column = cursor.getColumnIndex("app_name");
                Integer minutes_Column = cursor.getColumnIndex("minutes");

                loadedCount = cursor.getCount();

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {

                            PackageManager packageManager = activity.getPackageManager();
                            try {

                                // throws if the app is no longer installed
                                packageManager.getApplicationInfo(cursor.getString(app_name_Column), 0);


                                String packageName = cursor.getString(app_name_Column);
                                // A package can appear in several rows. Only its first row in the
                                // descending order is kept.
                                if (!packageNames.contains(packageName)) {
                                    packageNames.add(packageName);
                                    usageSeconds.add(cursor.getString(minutes_Column));

                                    // A non-numeric minutes value throws after the entry was
                                    // already added to both lists. The outer catch then ends the
                                    // whole read.
                                    int appSeconds = Integer.parseInt(cursor.getString(minutes_Column));
                                    if (appSeconds > maxUsageSeconds) {
                                        maxUsageSeconds = appSeconds;
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                // An app that is no longer installed has all of its history rows
                                // deleted and is not listed.
                                removeAppHistory(cursor.getString(app_name_Column));

                            }


                            // Stops at three distinct installed apps. For example, rows A, A, B, C
                            // (uninstalled), D, E give the list A, B, D.
                            if (packageNames.size() == 3)
                                break;

                        } while ((cursor.moveToNext()));
                    }
                }

                cursor.close();
                mDatabase.close();
                db_trackerDatabase.close();

            } catch (Exception ex) {

                ex.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                // With the settings-status flag set and no usage stats, the count and message are
                // hidden and the permission prompt is shown. Both lists are also cleared, so the
                // adapter built below has no rows.
                if (prefs.getBoolean2(activity, "PREF_APPUSAGE_SETTINGS_STATUS", false)) {
                    if (SleepTracker.queryUsageStats(activity).isEmpty()) {
                        usageCountText.setVisibility(View.GONE);
                        usageMessageText.setVisibility(View.GONE);
                        noPermissionText.setVisibility(View.VISIBLE);
                        packageNames.clear();
                        usageSeconds.clear();
                    } else {
                        usageCountText.setVisibility(View.VISIBLE);
                        usageMessageText.setVisibility(View.VISIBLE);
                        noPermissionText.setVisibility(View.GONE);
                    }
                }
                if (usageCountText != null) {
                    usageCountText.setText(String.valueOf(loadedCount));

                    int barMaxWidth = (int) (usageContainer.getMeasuredWidth() * 0.5);//reserving 50 percent space. dynamically measuring it after layout creation
                    // Zero means the container has not been measured yet, so 40 percent of the
                    // display width is used instead. For a 1080 pixel wide display, that gives 432
                    // pixels.
                    if (barMaxWidth == 0) {


                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        display.getMetrics(outMetrics);
                        barMaxWidth = (int) (Math.round(outMetrics.widthPixels) * 0.4);

                    }

                    // Each run builds a new adapter over its own lists. If maxUsageSeconds is
                    // zero, the adapter leaves every bar width unset.
                    usageAdapter = new AppUsageAdapter(activity, packageNames, usageSeconds, barMaxWidth, maxUsageSeconds);

                    usageRecycler.setAdapter(usageAdapter);
                    usageAdapter.notifyDataSetChanged();
                }
            }catch (Exception ex){
                // Any failure here is logged and leaves the previous adapter in the RecyclerView.
                ex.printStackTrace();
            }

            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts one load here, and scheduleUsageRefresh below starts another one five
        // seconds later.
        usageTask = new  UsageLoadTask();
        usageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This only reveals the count and hides the prompt. Hiding the count when usage access is
        // missing is left to onPostExecute.
        if (AppUsageTracker.hasUsageStatsPermission(activity)) {
            usageCountText.setVisibility(View.VISIBLE);
            usageMessageText.setVisibility(View.VISIBLE);
            noPermissionText.setVisibility(View.GONE);
        }
        if (prefs.getBoolean2(getActivity(), "PREF_APPUSAGE_SETTINGS_STATUS", false)) {
            try {
                if (SleepTracker.queryUsageStats(getActivity()).isEmpty()) {
                    viewMoreText.setText(getResources().getString(R.string.enable_usage_access));
                } else {
                    if (prefs.getBoolean2(getActivity(), "PREF_USER_SUBSCRIPTION", false))
                        viewMoreText.setText(getResources().getString(R.string.view_app_usage_history));
                    else
                        viewMoreText.setText(getResources().getString(R.string.upgrade_for_history));
                }
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
                prefs.putBoolean(getActivity(), "PREF_APPUSAGE_SETTINGS_STATUS", false);
                prefs.putBoolean(getActivity(), "PREF_APP_FIRST_CRASH_APPUSAGE", false);
            }
        } else {
            if (prefs.getBoolean2(getActivity(), "PREF_USER_SUBSCRIPTION", false))
                viewMoreText.setText(getResources().getString(R.string.view_app_usage_history));
            else
                viewMoreText.setText(getResources().getString(R.string.upgrade_for_history));
        }

        // Unregistering first means each receiver ends up registered once, even if onResume runs
        // again before onStop.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appRefreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("local_receiver"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appRefreshReceiver,
                new IntentFilter("local_receiver"));

            scheduleUsageRefresh();




    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters what onResume registered.
        refreshHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        // cancel(true) may interrupt doInBackground, and the task then skips onPostExecute. The
        // second check below finds the same task already cancelled.
        if (usageTask != null && !usageTask.isCancelled())
            usageTask.cancel(true);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appRefreshReceiver);
        if (usageTask != null && !usageTask.isCancelled())
            usageTask.cancel(true);
    }

    /**
     * Deletes every AppUsedHistory row for the package on the calling thread. UsageLoadTask calls
     * it from doInBackground. Failures are only logged.
     */
    private void removeAppHistory(String packageName) {
        try {
            TrackerDatabase mTrackerDatabase = new TrackerDatabase(activity, "MyDB", null, 1);

            SQLiteDatabase mDatabase = mTrackerDatabase.getWritableDatabase();
            mDatabase.delete("AppUsedHistory", "app_name=?", new String[]{packageName});

            mDatabase.close();
            mTrackerDatabase.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing pending callbacks first keeps at most one refresh queued. The runnable does not
     * post itself again, so each resume gets one extra load rather than a repeating timer.
     */
    private void scheduleUsageRefresh() {

        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                usageTask = new  UsageLoadTask();
                usageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 5000);
    }


}

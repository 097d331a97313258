/*
 * Shows today's per-app usage from the AppUsedHistory table as a list and, in bar-graph mode, as a
 * chart of the top seven apps. Tapping a row opens a detail view with the app's full history and
 * total time. onResume starts AppUsageLoadTask, which refills the parallel list fields in the
 * background and binds them in onPostExecute. Tapping a row calls showAppDetails, which first runs
 * loadHistory to refill the history lists and totalSeconds. A long press on the app list or a tap
 * on the history list opens showActionDialog, whose delete, not-track and edit actions change the
 * database and then rerun the load task. The "minutes" column is handled as seconds throughout.
 */
package com.vallerio.instant;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;
import app.usage.adapters.AppUsageAdapter;
import app.usage.adapters.UsageHistoryAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the app list's item-click listener, which opens the detail view, and as the floating
 * button's click listener, which leaves it.
 */
public class AppUsageFragment2 extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener{

    private Context context;
    private SharedPrefs preferences = new SharedPrefs();
    /**
     * trackedApps, appPackageIds, usageSeconds, usageDates and usagePercents are parallel lists:
     * index i in each describes the same row, and the list position maps to that index.
     */
    private List<ApplicationInfo> trackedApps = null;
    /**
     * usageSeconds and historySeconds hold the raw "minutes" column as strings, which are seconds.
     */
    private List<String> usageSeconds = null, historySeconds = null, usageDates = null,
            historyDates = null,usagePercents=null,appPackageIds = null,historyIds = null;

    private FloatingActionButton floatingButton;
    private ImageView appIconView;
    private TextView appTitleView,usageTimeView,usageAccessLinkView;
    /**
     * Per instance, so a closed screen's views are not kept once it is destroyed.
     */
    public ListView appListView,historyListView;
    public LinearLayout detailLayout,barGraphLayout;

    /**
     * totalSeconds is a sum of seconds, set by loadHistory. selectedIndex is the trackedApps index
     * of the app whose detail view was last opened.
     */
    private int totalSeconds = 0,selectedIndex;
    /**
     * Filled by the load task with the first seven installed apps of today's rows, in descending
     * usage order, and passed to BarGraphFragment.
     */
    private String[] barLabels = {"","","","","","",""};
    private float[] barValues = {0,0,0,0,0,0,0};
    /**
     * Starts at 10 and is only ever raised, never reset between loads, so it holds the largest
     * per-app minute value seen since this fragment was created.
     */
    private int barMax = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_usage_today, container, false);
        context = getActivity();

        appListView = (ListView) view.findViewById(R.id.list);
        historyListView = (ListView) view.findViewById(R.id.list_app_history);
        detailLayout = (LinearLayout) view.findViewById(R.id.relativeLatyout);
        barGraphLayout = (LinearLayout)view.findViewById(R.id.barGraphLayout);
        appIconView = (ImageView) view.findViewById(R.id.imgAppLogo);
        appTitleView = (TextView) view.findViewById(R.id.txtAppTitle);
        usageTimeView =  (TextView) view.findViewById(R.id.txtAppUsagesTime);
        floatingButton = (FloatingActionButton) view.findViewById(R.id.appButtonFloat);
        usageAccessLinkView = (TextView) view.findViewById(R.id.txt_frament_enable_app_usage_hyperlink);

        floatingButton.setOnClickListener(this);
        appListView.setOnItemClickListener(this);
        appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView< ? > parent, View v, int position, long id) {
                // appPackageIds holds AppUsedHistory _id values and is empty when the list shows
                // only the placeholder row added by addForegroundApp, so a long press then does
                // nothing.
                if (appPackageIds.size() > 0)
                    showActionDialog(appPackageIds.get(position),position,1);
                return true;
            }

        });

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
                // historyIds is filled by loadHistory, so this list is only populated after a
                // detail view has been opened.
                if (historyIds.size() > 0)
                    showActionDialog(historyIds.get(position),position,2);
            }
        });

        usageAccessLinkView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The usage access settings screen opens only when this preference is set and the
                // usage stats query returns nothing.
                if (preferences.getBoolean2(context,"PREF_APPUSAGE_SETTINGS_STATUS",false))
                {
                    if (SleepTracker.queryUsageStats(getActivity()).isEmpty())
                    {
                        Intent dialogIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(dialogIntent);
                    }
                }
                
            }
        });
        return view;
    }

    /**
     * view stats for an individual app
     */
    private void showAppDetails(int selectedindex){

        String	rawApplicationName = "",applicationName = "";
        PackageManager packageManager = getActivity().getPackageManager();

        // The list position maps directly to the trackedApps index because the adapter is built
        // from that list.
        ApplicationInfo applicationInfo  =  trackedApps.get(selectedindex);
        rawApplicationName = applicationInfo.packageName;
        applicationName = SleepTracker.getAppShortName(context,rawApplicationName);

        // Shared flag, cleared again by onClick in list mode and by onStop.
        MyInstant.isDetailShown = true;

        // In bar-graph mode only the graph is hidden; otherwise the app list and floating button
        // are hidden to make room for the detail layout.
        if (SplashActivity.showBarGraph)
            barGraphLayout.setVisibility(View.GONE);
        else
        {
            appListView.setVisibility(View.GONE);
            floatingButton.setVisibility(View.GONE);
        }
        detailLayout.setVisibility(View.VISIBLE);

        // Must run before the time text below, because it sets totalSeconds and the history lists.
        loadHistory(applicationInfo.packageName);

        appIconView.setImageDrawable(applicationInfo.loadIcon(packageManager));
        appTitleView.setText(applicationName);

        // totalSeconds is seconds. Example: 93784 gives days 1, hours 26 - 24 = 2, and minutes
        // 1563 - 26 * 60 = 3.
        int days = (int) TimeUnit.SECONDS.toDays(totalSeconds);
        long hours = TimeUnit.SECONDS.toHours(totalSeconds) - (days * 24);
        long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) - (TimeUnit.SECONDS.toHours(totalSeconds) * 60);

        // Picks the largest non-zero unit: 93784 seconds shows days, hours and minutes; 5400 shows
        // "1" hour and "30" minutes; 300 shows only 5 with the singular minute label.
        if (days > 0)
            usageTimeView.setText( days+context.getResources().getString(R.string.day)+" "+hours+context.getResources().getString(R.string.hour)+" "+minutes+context.getResources().getString(R.string.min) );
        else if (hours > 0)
            usageTimeView.setText( hours+context.getResources().getString(R.string.hour)+" "+minutes+context.getResources().getString(R.string.min) );
        else
            usageTimeView.setText( minutes+context.getResources().getString(R.string.minute) );

        // Built from the lists loadHistory just replaced, so it always reflects the package shown
        // above.
        UsageHistoryAdapter usageHistoryAdapter = new UsageHistoryAdapter(context,R.layout.app_usages_history_list,historySeconds,
                historyDates,false);
        historyListView.setAdapter(usageHistoryAdapter);
    }

    @Override
    public void onClick(View v) {

        // Undoes showAppDetails for the mode in use, hiding the detail layout and showing either
        // the graph or the app list again.
        if (SplashActivity.showBarGraph)
        {
            barGraphLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
        }else
        {
            detailLayout.setVisibility(View.GONE);
            appListView.setVisibility(View.VISIBLE);
            MyInstant.isDetailShown = false;
        }
    }

    @Override
    public void onItemClick(AdapterView< ? > listView,View view,int position,long id)
    {
        // Stored so the dialogs can redraw this app's details after a change; their own index
        // argument may refer to a history row instead.
        this.selectedIndex = position;
        showAppDetails(position);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Uses execute(), like the reloads from the dialogs, so loads run one at a time. Every run
        // reassigns the same fields.
        new AppUsageLoadTask().execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen resets the shared flag so a later return starts in list state.
        MyInstant.isDetailShown = false;
    }

    /**
     * Loads today's rows off the main thread, then binds the list, handles the empty case and
     * rebuilds the graph on the main thread.
     */
    private class AppUsageLoadTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading application info...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The fields are reassigned to fresh lists rather than cleared, so the adapter bound
            // by the previous run keeps its own lists until onPostExecute binds a new one.
            trackedApps = new ArrayList<ApplicationInfo>();
            usageSeconds = new ArrayList<String>();
            usageDates = new ArrayList<String>();
            usagePercents = new ArrayList<String>();
            appPackageIds = new ArrayList<String>();
            int i = 0;
            long currentTime = System.currentTimeMillis();
            Date currentDate = new Date(currentTime);
            // Rows match only if their stored date string uses this same MyInstant.dateFormat
            // pattern.
            String todayDate = MyInstant.dateFormat.format(currentDate);

            // The graph arrays are reset on every load, unlike barMax.
            barLabels = new String[]{"","","","","","",""};
            barValues = new float[]{0,0,0,0,0,0,0};

            try {
                TrackerDatabase trackerDatabase = TrackerDatabase.getInstance(context);
                SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();
                // Largest usage first, so the first seven rows that resolve become the graph's top
                // seven.
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM AppUsedHistory WHERE date='"+todayDate+"' ORDER BY minutes DESC",null);
                Integer idColumn = cursor.getColumnIndex("_id");
                Integer appNameColumn = cursor.getColumnIndex("app_name");
                Integer minutesColumn = cursor.getColumnIndex("minutes");
                Integer dateColumn = cursor.getColumnIndex("date");
                Integer percentColumn = cursor.getColumnIndex("percent");

                // An empty result skips the loop, leaving every list empty for the fallback in
                // onPostExecute.
                if(cursor.getCount()>0 && cursor.moveToFirst()){
                    do {
                        PackageManager packageManager = context.getPackageManager();
                        try {
                            // Throws NameNotFoundException for a package that is no longer
                            // installed; the catch below then deletes that package's history rows.
                            ApplicationInfo app = packageManager.getApplicationInfo(cursor.getString(appNameColumn), 0);

                            // i counts only rows whose package resolved, so skipped rows leave no
                            // gap in the graph. A row of 5430 seconds gives the bar value 90.5 and
                            // a barMax candidate of 90 after integer division.
                            if (i<7)
                            {
                                barLabels[i] = cursor.getString(appNameColumn);
                                barValues[i] = Float.parseFloat(cursor.getString(minutesColumn))/60;
                                if (barMax < Integer.parseInt(cursor.getString(minutesColumn.intValue()))/60)
                                    barMax = Integer.parseInt(cursor.getString(minutesColumn.intValue()))/60;
                            }

                            // These five adds happen together so index i refers to the same row in
                            // every list.
                            trackedApps.add(app);
                            appPackageIds.add(cursor.getString(idColumn));
                            usageSeconds.add(cursor.getString(minutesColumn));
                            usageDates.add(cursor.getString(dateColumn));
                            usagePercents.add(cursor.getString(percentColumn));
                            i++;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            // i is not incremented here, so the lists stay aligned and the graph
                            // slot is reused by the next installed app.
                            deleteHistory(cursor.getString(appNameColumn));
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            progressDialog.dismiss();
            // With no rows for today, API 21 and above first check usage stats: none means access
            // is missing, so the settings link replaces the list; otherwise a zero-usage
            // placeholder row is added. Older versions just add the placeholder.
            if (trackedApps.size() == 0)
            {
                if (Build.VERSION.SDK_INT > 20)
                {
                    if (SleepTracker.queryUsageStats(context).isEmpty())
                    {
                        // Visibility is switched only from the opposite state, so repeated loads
                        // do not flip it back and forth.
                        if (appListView.getVisibility() == View.VISIBLE)
                        {
                            appListView.setVisibility(View.GONE);
                            usageAccessLinkView.setVisibility(View.VISIBLE);
                        }
                    }else
                    {
                        addForegroundApp();
                        if (usageAccessLinkView.getVisibility() == View.VISIBLE)
                        {
                            appListView.setVisibility(View.VISIBLE);
                            usageAccessLinkView.setVisibility(View.GONE);
                        }
                    }
                }else
                    addForegroundApp();
            }

            AppUsageAdapter adapter = new AppUsageAdapter(context, R.layout.app_usages_list, trackedApps, usageSeconds,usageDates,usagePercents);
            appListView.setAdapter(adapter);

            // isAdded guards the child fragment transaction for the case where the task finishes
            // after the fragment has been detached.
            if (SplashActivity.showBarGraph && isAdded())
            {
                BarGraphFragment fragobj=new BarGraphFragment();
                Bundle args=new Bundle();
                args.putStringArray("bar_labels", barLabels);
                args.putFloatArray("bar_values", barValues);
                args.putInt("bar_max",barMax);
                fragobj.setArguments(args);
                FragmentTransaction tx= getChildFragmentManager().beginTransaction();
                tx.replace(R.id.barGraph, fragobj);
                // Unlike commit, this does not throw when the activity has already saved its
                // state.
                tx.commitAllowingStateLoss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Appends the current foreground app as a zero-usage row dated today. It adds nothing to
     * appPackageIds, so this row has no database _id.
     */
    private void addForegroundApp()
    {
        long currentTime = System.currentTimeMillis();
        Date currentDate = new Date(currentTime);
        String todayDate = MyInstant.dateFormat.format(currentDate);

        String fgApp = "";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > 20) {
            // On API 21 and above the first running process is taken as the foreground app; below
            // that, the top activity of the most recent task is used.
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            fgApp = tasks.get(0).processName;
        } else {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            ComponentName componentInfo = tasks.get(0).topActivity;
            fgApp = componentInfo.getPackageName();
        }

        // For a name containing "/", keeps the characters from index 1 up to the slash: "xabcde/f"
        // gives "abcde".
        int last = fgApp.indexOf("/");
        if ((-1) != last) {
            fgApp = fgApp.substring(1, last);
        }

        if (!isInNotTrackList(fgApp)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                ApplicationInfo app = packageManager.getApplicationInfo(fgApp, 0);
                if (packageManager.getLaunchIntentForPackage(app.packageName) != null) {
                    trackedApps.add(app);
                    usageSeconds.add("0");
                    usageDates.add(todayDate);
                    usagePercents.add("0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ID is an AppUsedHistory _id. selectedindex is the position in the list that opened the
     * dialog, and listType is 1 for the today list and 2 for the history list. The delete button
     * removes that row. The middle button means "not track" for list 1 and "edit" for list 2.
     */
    private void showActionDialog(final String ID,final int selectedindex,final int listType) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_list);
        dialog.show();

        Button deleteButton = (Button) dialog.findViewById(R.id.btn_delete);
        final Button notTrackButton = (Button) dialog.findViewById(R.id.btn_delete_all);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

        // The label set here is read back on click to choose between the not-track and edit
        // actions.
        notTrackButton.setText((listType==1)?R.string.btn_not_track:R.string.btn_edit);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String rawApplicationName = "";
                try {
                    // Each of these handlers opens its own TrackerDatabase for "MyDB" version 1
                    // and closes it, while the load task uses the shared getInstance database and
                    // leaves it open.
                    TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null,
                            1);
                    SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();

                    // For the today list the package is also removed from AppNotTrackList, using
                    // the trackedApps entry at the same index as the deleted _id.
                    sqLiteDatabase.delete("AppUsedHistory", "_id=" + ID, null);
                    if (listType==1)
                    {
                        rawApplicationName = trackedApps.get(selectedindex).packageName;
                        sqLiteDatabase.delete("AppNotTrackList", "app_name='" + rawApplicationName+"'", null);
                    }

                    sqLiteDatabase.close();
                    trackerDatabase.close();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                // For a history row, the detail view is redrawn with the selectedIndex field (the
                // app), not selectedindex (the history row), and then today's list is reloaded.
                if (listType==1)
                    new AppUsageLoadTask().execute();
                else
                {
                    showAppDetails(selectedIndex);
                    new AppUsageLoadTask().execute();
                }
            }
        });

        notTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The action is chosen by comparing the button text with the not-track string,
                // ignoring case.
                if (notTrackButton.getText().toString().equalsIgnoreCase(getString(R.string.btn_not_track)))
                {
                    ApplicationInfo app = trackedApps.get(selectedindex);
                    if (null != app) {

                        // The check prevents a second AppNotTrackList row for the same package.
                        if (!isNotTracked(app.packageName)) {
                            addNotTrackedApp(app.packageName);

                            Toast.makeText(context, "Tracking disabled", Toast.LENGTH_SHORT).show();
                            String	rawApplicationName = app.packageName;

                            try {
                                TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null,
                                        1);
                                SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();

                                // Once tracking is off, every stored history row for the package
                                // is removed, not just today's.
                                sqLiteDatabase.delete("AppUsedHistory", "app_name='" + rawApplicationName+"'", null);
                                sqLiteDatabase.close();
                                trackerDatabase.close();
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            if (listType==1)
                                new AppUsageLoadTask().execute();
                            else
                            {
                                showAppDetails(selectedIndex);
                                new AppUsageLoadTask().execute();
                            }
                        } else {
                            Toast.makeText(context, "Already set not track", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(context, "Try again", Toast.LENGTH_SHORT).show();
                    }
                }else
                    showEditDialog(selectedindex);
            }
        });
    }

    /**
     * Edits one history row. selIndex indexes historySeconds, historyDates and historyIds.
     */
    private void showEditDialog(final int selIndex)
    {
        // The stored seconds are shown as whole minutes: 5430 becomes "90", and the remaining 30
        // seconds are dropped.
        final String minutes = String.valueOf(Integer.parseInt(historySeconds.get(selIndex)) / 60);
        final String ide = historyIds.get(selIndex);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_edit_dialog);
        dialog.show();

        final EditText editMinutesText = (EditText) dialog.findViewById(R.id.dailo_edi_txt_minutes);
        final TextView minutesView = (TextView) dialog.findViewById(R.id.dailo_txt_minutes);
        Button saveButton = (Button) dialog.findViewById(R.id.btn_save);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

        // Input is limited to four characters; the watcher below previews each value in formatted
        // form.
        editMinutesText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});

        editMinutesText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() < 5)
                {
                    if (s.length() > 0)
                    {
                        minutesView.setText("");
                        minutesView.setText(SleepTracker.formatMinuteString(s.toString()));
                    }
                    else
                        minutesView.setText("0m");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Set after the watcher is attached, so the preview shows the current value as soon as the
        // dialog opens.
        editMinutesText.setText(minutes);
        editMinutesText.setSelection(minutes.length());

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int minutesValue = 0;
                // Empty input leaves minutesValue at 0, and the check below rejects it.
                if (editMinutesText.getText().length() > 0)
                    minutesValue = Integer.parseInt(editMinutesText.getText().toString());

                // Accepts up to 1440 minutes, one full day, and stores the value back as seconds.
                if (minutesValue < 1441 && editMinutesText.getText().length() > 0) {
                    // stored usage values are in seconds
                    int secondsValue = minutesValue * 60;
                    String secondsStr = String.valueOf(secondsValue);
                    long currentTime = System.currentTimeMillis();
                    Date currentDate = new Date(currentTime);
                    String todayDateStr = MyInstant.dateFormat.format(currentDate);

                    // Only an edit to today's row adjusts the running totals, by the change in
                    // seconds. With a stored total of 7200, an old value of 5400 and a new one of
                    // 3600, the total becomes 5400 and PREF_TOTAL_MINUTES becomes 90. A minute
                    // total outside 0 to 1439 is stored as 0.
                    if (historyDates.get(selIndex).equalsIgnoreCase(todayDateStr))
                    {
                        int total = (int)(preferences.getLong2(context, "PREF_TOTAL_ALL_MINUTES", 0) + (secondsValue - Integer.parseInt(historySeconds.get(selIndex))));
                        preferences.putLong(context, "PREF_TOTAL_ALL_MINUTES", total);
                        total = total / 60;
                        total = ((total < 0) || (total > 1439)) ? 0 : total;
                        preferences.putLong(context, "PREF_TOTAL_MINUTES", total);
                    }

                    // The daily limit preference is a string of minutes, with 240 as the default.
                    // 90 minutes against 240 gives 90*100/240 = 37 percent in integer math;
                    // anything above the limit is capped at 100.
                    long dailyLimite = Long.parseLong(preferences.getString2(context, "SPINNER_DAILY_LIMITE_SELECION_VALUE","240"));
                    int p = 0;
                    if (minutesValue <= dailyLimite)
                        p = (int) (minutesValue * 100 / dailyLimite);
                    else
                        p = 100;


                    try {
                        TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null,
                                1);
                        SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();

                        ContentValues cv = new ContentValues();
                        cv.put("minutes",secondsStr);
                        cv.put("percent",p);
                        // Updates only the row with this _id, passed as a bound argument.
                        sqLiteDatabase.update("AppUsedHistory", cv, "_id=?", new String[]{ide});

                        sqLiteDatabase.close();
                        trackerDatabase.close();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    dialog.dismiss();
                    // Redraws the selected app's details so the history list shows the edited
                    // value, then reloads today's list.
                    showAppDetails(selectedIndex);
                    new AppUsageLoadTask().execute();
                } else {
                    Toast.makeText(context, getString(R.string.invalid_edit_value), Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Deletes every AppUsedHistory row for a package name. The load task calls it for packages
     * that are no longer installed.
     */
    private void deleteHistory(String historyApplicationName)
    {
        try {
            TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null,
                    1);
            SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();
            sqLiteDatabase.delete("AppUsedHistory", "app_name='" + historyApplicationName+"'", null);
            sqLiteDatabase.close();
            trackerDatabase.close();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Refills the history lists and totalSeconds for one package, newest _id first. On any error
     * the lists may be partly filled, and the error is not logged.
     */
    private void loadHistory(String packageName)
    {
        historySeconds = new ArrayList<String>();
        historyDates = new ArrayList<String>();
        historyIds = new ArrayList<String>();

        totalSeconds = 0;
        try {
            TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null,
                    1);
            SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM AppUsedHistory WHERE  "
                    + "app_name='" + packageName+"' ORDER BY _id DESC",null);
            Integer idColumnIndex = cursor.getColumnIndex("_id");
            Integer minutesColumnIndex = cursor.getColumnIndex("minutes");
            Integer dateColumnIndex = cursor.getColumnIndex("date");

            if(cursor.getCount()>0 && cursor.moveToFirst()) {
                do {
                    // The per-row seconds are summed for the detail header: rows of 3600 and 1800
                    // give totalSeconds 5400.
                    totalSeconds += Integer.parseInt(cursor.getString(minutesColumnIndex));
                    historyIds.add(cursor.getString(idColumnIndex));
                    historySeconds.add(cursor.getString(minutesColumnIndex));
                    historyDates.add(cursor.getString(dateColumnIndex));
                }while (cursor.moveToNext());
            }

            cursor.close();
            sqLiteDatabase.close();
            trackerDatabase.close();
        }catch (Exception e) {
        }
    }

    /**
     * True when AppNotTrackList has at least one row for the name; any error is swallowed and
     * yields false.
     */
    private boolean isInNotTrackList(String rawName)
    {
        int i = 0;
        try {
            TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null,
                    1);
            SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM AppNotTrackList WHERE app_name='"+rawName+"'",null);
            i = cursor.getCount();
            cursor.close();
            sqLiteDatabase.close();
            trackerDatabase.close();
        }catch (Exception e){}
        return ((i>0)?true:false);
    }

    /**
     * Same lookup as isInNotTrackList, except that errors are logged before false is returned.
     */
    private boolean isNotTracked(String rawName)
    {
        int i = 0;
        try {
            TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null,
                    1);
            SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM AppNotTrackList WHERE app_name='"+rawName+"'",null);
            i = cursor.getCount();
            cursor.close();
            sqLiteDatabase.close();
            trackerDatabase.close();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return ((i>0)?true:false);
    }

    /**
     * Inserts one AppNotTrackList row; the not-track handler checks isNotTracked first so that no
     * duplicate row is added.
     */
    protected void addNotTrackedApp(String packageName)
    {
        try {
            TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null,
                    1);
            SQLiteDatabase sqLiteDatabase = trackerDatabase.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("app_name", packageName);
            sqLiteDatabase.insert("AppNotTrackList", null, cv);
            sqLiteDatabase.close();
            trackerDatabase.close();
        }catch (Exception e){}
    }
}

/*
 * Shows a device-usage screen: a headline total for today and seven rows of daily minutes with
 * progress bars, today first and then going back six days. refreshUsage takes the total from the
 * usage tracker or a stored preference, reads the history table for the last seven dates into two
 * Sunday-first arrays, and hands them to bindDays, which rotates them so that today's weekday
 * lands in the first row. The refresh runs when the view is created, on every resume, and whenever
 * a "local_receiver" local broadcast arrives while the fragment is resumed. onStart and onStop
 * open and close a Flurry session and a timed event, and an optional hourly chart is hosted as a
 * child fragment.
 */
package com.vallerio.instant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;
import app.usage.AppUsageTracker;

import com.flurry.android.FlurryAgent;
import com.vallerio.dashboard.HourlyChartFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment holding direct references to every row widget, so that refreshUsage and bindDays can
 * rewrite the whole week in place without inflating anything again.
 */
public class DeviceUsageFragment extends Fragment {

    /**
     * Containers for rows 2 to 7. Row 1 is today and has no container field because bindDays never
     * hides it.
     */
    private RelativeLayout dayLayout2;
    private RelativeLayout dayLayout3;
    private RelativeLayout dayLayout4;
    private RelativeLayout dayLayout5;
    private RelativeLayout dayLayout6;
    private RelativeLayout dayLayout7;
    /**
     * Progress bars for rows 1 to 7. bindDays sets each one from the stored percent string with
     * Integer.parseInt.
     */
    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    /**
     * Preference reader used by refreshUsage for the stored total. It is created in onCreateView
     * before the first refresh, and refreshUsage depends on that order.
     */
    SharedPrefs helper;
    private ProgressBar progressBar3;
    private ProgressBar progressBar4;
    private ProgressBar progressBar5;
    private ProgressBar progressBar6;
    private ProgressBar progressBar7;
    /**
     * Host activity captured in onCreateView. It serves as the Context for preferences, resources,
     * the local broadcast manager and Flurry in every later lifecycle callback.
     */
    Context activity;
    private TextView minutesLabel1, minutesLabel2, minutesLabel3;
    private TextView minutesLabel4, minutesLabel5, minutesLabel6;
    private TextView minutesLabel7;
    private TextView totalMinutesText;
    private TextView minutesOnPhoneText;
    private TextView dayLabel1, dayLabel2, dayLabel3, dayLabel4, dayLabel5, dayLabel6, dayLabel7;
    private TextView todayLabel;
    /**
     * Views paired with rows 2 to 7: dayView1 is shown and hidden together with dayLayout2,
     * dayView2 with dayLayout3, and so on up to dayView6 with dayLayout7.
     */
    private View dayView1;
    private View dayView2;
    private View dayView3;
    private View dayView4;
    private View dayView5;
    private View dayView6;
    /**
     * Assigned only when SplashActivity.showLineGraph is true; otherwise it stays null.
     */
    private LinearLayout graphLayout;
    /**
     * Non-null only between onResume and onPause, while the receiver is registered with the local
     * broadcast manager.
     */
    private UsageReceiver usageReceiver;

    /**
     * Inflates the layout, styles the action bar and status bar, binds every widget to its field,
     * and then fills them once through refreshUsage. The helper and totalMinutesText must be set
     * before that call, because refreshUsage reads the helper and does nothing while
     * totalMinutesText is null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_usage, container, false);
        activity = getActivity();
        // The cast assumes the host is an AppCompatActivity, since the support action bar is taken
        // from it.
        AppCompatActivity appCompat=(AppCompatActivity)getActivity();
        ActionBar bar= appCompat.getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
       // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
       // default status bar colour.
       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.actionbar_primary_color));
        }


        helper = new SharedPrefs();

        totalMinutesText = (TextView) view.findViewById(R.id.txt1);
        // A static flag decides whether the hourly chart is added. When it is false the graph
        // container and its companion view keep the visibility set in the layout, and graphLayout
        // stays null.
        if (SplashActivity.showLineGraph) {
            View v1=view.findViewById(R.id.view_device_grapph_devider);
            graphLayout = (LinearLayout) view.findViewById(R.id.lineGraphLayout);
             v1.setVisibility(View.VISIBLE);
            graphLayout.setVisibility(View.VISIBLE);

            // The chart is placed with the child fragment manager, so it lives and dies with this
            // fragment. replace() swaps out any chart already in the container instead of stacking
            // a second one when the view is recreated.
            HourlyChartFragment simpleFragment = new HourlyChartFragment();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.lineGraphFragmentTab, simpleFragment);
            // commitAllowingStateLoss lets the transaction go through even after state has been
            // saved; if that happens, the chart is not restored with the saved state.
            fragmentTransaction.commitAllowingStateLoss();
        }

        progressBar1 = (ProgressBar) view.findViewById(R.id.pbar1);
        progressBar2 = (ProgressBar) view.findViewById(R.id.pbar2);
        progressBar3 = (ProgressBar) view.findViewById(R.id.pbar3);
        progressBar4 = (ProgressBar) view.findViewById(R.id.pbar4);
        progressBar5 = (ProgressBar) view.findViewById(R.id.pbar5);
        progressBar6 = (ProgressBar) view.findViewById(R.id.pbar6);
        progressBar7 = (ProgressBar) view.findViewById(R.id.pbar7);

        dayView1 = view.findViewById(R.id.viewdays1);
        dayView2 = view.findViewById(R.id.viewdays2);
        dayView3 = view.findViewById(R.id.viewdays3);
        dayView4 = view.findViewById(R.id.viewdays4);
        dayView5 = view.findViewById(R.id.viewdays5);
        dayView6 = view.findViewById(R.id.viewdays6);


        dayLayout2 = (RelativeLayout) view.findViewById(R.id.layoutDays2);
        dayLayout3 = (RelativeLayout) view.findViewById(R.id.layoutDays3);
        dayLayout4 = (RelativeLayout) view.findViewById(R.id.layoutDays4);
        dayLayout5 = (RelativeLayout) view.findViewById(R.id.layoutDays5);
        dayLayout6 = (RelativeLayout) view.findViewById(R.id.layoutDays6);
        dayLayout7 = (RelativeLayout) view.findViewById(R.id.layoutDays7);

        LinearLayout mainLinearLayout = (LinearLayout) view.findViewById(R.id.mainLinearLayout);

        minutesLabel1 = (TextView) view.findViewById(R.id.day_one_minutes);
        minutesLabel2 = (TextView) view.findViewById(R.id.day_two_minutes);
        minutesLabel3 = (TextView) view.findViewById(R.id.day_three_minutes);
        minutesLabel4 = (TextView) view.findViewById(R.id.day_four_minutes);
        minutesLabel5 = (TextView) view.findViewById(R.id.day_five_minutes);
        minutesLabel6 = (TextView) view.findViewById(R.id.day_six_minutes);
        minutesLabel7 = (TextView) view.findViewById(R.id.day_seven_minutes);
        minutesOnPhoneText = (TextView) view.findViewById(R.id.txt2);

        dayLabel1 = (TextView) view.findViewById(R.id.day_one);
        dayLabel2 = (TextView) view.findViewById(R.id.day_two);
        dayLabel3 = (TextView) view.findViewById(R.id.day_three);
        dayLabel4 = (TextView) view.findViewById(R.id.day_four);
        dayLabel5 = (TextView) view.findViewById(R.id.day_five);
        dayLabel6 = (TextView) view.findViewById(R.id.day_six);
        dayLabel7 = (TextView) view.findViewById(R.id.day_seven);
        todayLabel = (TextView) view.findViewById(R.id.txtToday);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.frame);

        // First fill of the screen. onResume calls refreshUsage again right after, so a newly
        // shown fragment is refreshed twice.
        refreshUsage(activity);

        // The font is loaded from assets on every view creation and applied only to the large
        // total.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        totalMinutesText.setTypeface(typeface);
        return view;
    }

    /**
     * Unregisters the receiver and clears the field, so broadcasts stop while the fragment is
     * paused and a second onPause is a no-op.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (usageReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(usageReceiver);
            usageReceiver = null;
        }
    }

    /**
     * Re-reads the data on every resume, because the history table and preferences may have
     * changed while the fragment was hidden. A fresh receiver is then registered for
     * "local_receiver" broadcasts; onPause removes it, so at most one is registered at a time.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUsage(activity);
        IntentFilter localBroadcastFilter = new IntentFilter("local_receiver");
        UsageReceiver localBroadcastReceiver = new UsageReceiver();
        usageReceiver = localBroadcastReceiver;
        LocalBroadcastManager.getInstance(activity).registerReceiver(localBroadcastReceiver, localBroadcastFilter);
    }

    /**
     * Starts a Flurry session with the API key from string resources, records a page view, and
     * starts the timed event "device_usage_fragment" (the final true makes it timed), with an
     * empty parameter map.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this.activity, getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();
        Map<String, String> params = new HashMap<>();
        FlurryAgent.logEvent("device_usage_fragment", params, true);

    }

    /**
     * Ends the Flurry session and the timed event begun in onStart, so each start/stop pair
     * measures one visible period.
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this.activity);
        FlurryAgent.endTimedEvent("device_usage_fragment");
    }

    /**
     * Inner receiver that triggers a refresh when the app broadcasts "local_receiver". It uses the
     * fragment's activity field rather than the broadcast's context.
     */
    private class UsageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isAdded() skips the refresh once the fragment is detached, when its resources and
            // views may no longer be usable.
            if (isAdded()) {
                refreshUsage(activity);
            }
        }
    }

    /**
     * Fills the total line and the seven daily rows. It returns without doing anything until
     * onCreateView has bound totalMinutesText, and any exception from the database, date parsing
     * or bindDays is caught and printed, leaving the views as they were.
     */
    private void refreshUsage(Context context) {
        if (totalMinutesText != null) {
            // Only on devices whose manufacturer string is HUAWEI or Xiaomi (case-insensitive) is
            // the total computed live from usage stats, and only if that permission is granted.
            // All other cases show the stored PREF_TOTAL_MINUTES value as a bare number, or 0 if
            // it was never stored.
            if (AppUsageTracker.getManufacturer().equalsIgnoreCase("HUAWEI")||AppUsageTracker.getManufacturer().equalsIgnoreCase("Xiaomi")) {
                if (AppUsageTracker.hasUsageStatsPermission(activity)) {
                    String totalSeconds = AppUsageTracker.getTotalSecondsToday(activity);
                    // The tracker gives the total as a string of seconds, and
                    // SleepTracker.formatMinutesRounded turns it into the display text.
                    totalMinutesText.setText(SleepTracker.formatMinutesRounded(activity, totalSeconds));
                } else {
                    totalMinutesText.setText(helper.getLong2(context, "PREF_TOTAL_MINUTES", 0L) + "");
                }
            } else {
                totalMinutesText.setText(helper.getLong2(context, "PREF_TOTAL_MINUTES", 0L) + "");
            }
            minutesOnPhoneText.setText(activity.getResources().getString(R.string.minutes_on_phone));

            // Match the records of today and the six days before it.
            String whereCondition = "";

            // Builds seven LIKE terms for offsets 0 to 6 days, joined by " or " with no leading "
            // or " on the first term. The result is "date like 'd0' or date like 'd1' … or date
            // like 'd6'", where d0 is today formatted with MyInstant.dateFormat.
            for (int j = 0; j <= 6; j++) {

                // A new Calendar is taken for each j so that each offset is counted back from now,
                // not from the previous iteration's date.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_YEAR, -j);

                if (j == 0) {
                    whereCondition = whereCondition + ("date like '" + MyInstant.dateFormat.format(cal.getTimeInMillis()) + "'");
                } else {
                    whereCondition = whereCondition + (" or date like '" + MyInstant.dateFormat.format(cal.getTimeInMillis()) + "'");
                }
            }

            try {
                // Opens the "MyDB" helper at version 1 on each refresh and closes it again below,
                // so no connection is kept between refreshes.
                TrackerDatabase myDatabase = new TrackerDatabase(context, "MyDB", null, 1);
                SQLiteDatabase databasers = myDatabase.getWritableDatabase();
                Cursor cursors = databasers.rawQuery("SELECT * from historyrecord WHERE " + whereCondition + ";", null);

                // Column positions are looked up once by name and reused for every row of the
                // cursor.
                Integer minutesCol = cursors.getColumnIndex("minutes");

                Integer percent = cursors.getColumnIndex("percent");

                Integer dateCol = cursors.getColumnIndex("date");

                // Indexed by day of week, Sunday first.
                String[] week = {"0", "0", "0", "0", "0", "0", "0"};
                // Filled in parallel with week. A day with no history row keeps "0" in both
                // arrays, which bindDays reads as no usage.
                String[] percentArray = {"0", "0", "0", "0", "0", "0", "0"};

                if (cursors.moveToFirst()) {
                    do {
                        // The stored date string is parsed with the same MyInstant.dateFormat used
                        // to build the query, so the format must round-trip. A failed parse throws
                        // and aborts the whole refresh into the catch below.
                        Date date = MyInstant.dateFormat.parse(cursors.getString(dateCol));
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(date);
                        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so
                        // subtracting 1 gives indexes 0 to 6. For example, a Tuesday row gives 3 -
                        // 1 = 2. The seven queried dates fall on seven different weekdays, so they
                        // never share a slot; if two rows carry the same date, the later row in
                        // the cursor overwrites the earlier one.
                        int intDay = cal2.get(Calendar.DAY_OF_WEEK) - 1;
                        week[intDay] = cursors.getString(minutesCol);
                        percentArray[intDay] = cursors.getString(percent);
                    } while (cursors.moveToNext());
                }
                // Cursor, database and helper are closed before binding, because bindDays works
                // only from the two arrays.
                cursors.close();
                databasers.close();
                myDatabase.close();
                // Today's weekday (1 to 7) sets both the header and the rotation that bindDays
                // applies.
                int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                String[] day_name = context.getResources().getStringArray(R.array.week_name);
                if (todayLabel != null) {
                    // week_name is indexed the same way as week, so the array resource must list
                    // days Sunday first. On a Thursday, for example, DAY_OF_WEEK is 5 and the
                    // header shows day_name[4] in upper case.
                    todayLabel.setText("" + day_name[dayOfWeek - 1].toUpperCase());
                }
                bindDays(context, String.valueOf(dayOfWeek), week, percentArray);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    // The first row shows today; each following row goes one day further back and is hidden when it has no usage.
    private void bindDays(Context context, String day_of_week, String[] week, String[] percentage) {
        // Row labels come from the same Sunday-first week_name array, using the same index as the
        // minutes for that row.
        String[] day_name = context.getResources().getStringArray(R.array.week_name);
        String today = context.getResources().getString(R.string.today);
        // Case for Sunday: today is index 0, and the rows before it wrap around to Saturday (6)
        // and count down to Monday (1).
        if (day_of_week.equals("1")) {
            dayLabel1.setText(today);
            minutesLabel1.setText(week[0]);
            progressBar1.setProgress(Integer.parseInt(percentage[0]));

            // Row 2 is yesterday, which for a Sunday is index 6, Saturday. Its view and container
            // are shown or hidden together.
            if (!week[6].equalsIgnoreCase("0")) {
                dayView1.setVisibility(View.VISIBLE);
                dayLayout2.setVisibility(View.VISIBLE);
                dayLabel2.setText(day_name[6]);
                minutesLabel2.setText(week[6]);
                progressBar2.setProgress(Integer.parseInt(percentage[6]));
            } else {
                dayView1.setVisibility(View.GONE);
                dayLayout2.setVisibility(View.GONE);
            }

            if (!week[5].equalsIgnoreCase("0")) {
                dayView2.setVisibility(View.VISIBLE);
                dayLayout3.setVisibility(View.VISIBLE);
                dayLabel3.setText(day_name[5]);
                minutesLabel3.setText(week[5]);
                progressBar3.setProgress(Integer.parseInt(percentage[5]));
            } else {
                dayView2.setVisibility(View.GONE);
                dayLayout3.setVisibility(View.GONE);
            }

            if (!week[4].equalsIgnoreCase("0")) {
                dayView3.setVisibility(View.VISIBLE);
                dayLayout4.setVisibility(View.VISIBLE);
                dayLabel4.setText(day_name[4]);
                minutesLabel4.setText(week[4]);
                progressBar4.setProgress(Integer.parseInt(percentage[4]));
            } else {
                dayView3.setVisibility(View.GONE);
                dayLayout4.setVisibility(View.GONE);
            }

            if (!week[3].equalsIgnoreCase("0")) {
                dayView4.setVisibility(View.VISIBLE);
                dayLayout5.setVisibility(View.VISIBLE);
                dayLabel5.setText(day_name[3]);
                minutesLabel5.setText(week[3]);
                progressBar5.setProgress(Integer.parseInt(percentage[3]));
            } else {
                dayView4.setVisibility(View.GONE);
                dayLayout5.setVisibility(View.GONE);
            }

            if (!week[2].equalsIgnoreCase("0")) {
                dayView5.setVisibility(View.VISIBLE);
                dayLayout6.setVisibility(View.VISIBLE);
                dayLabel6.setText(day_name[2]);
                minutesLabel6.setText(week[2]);
                progressBar6.setProgress(Integer.parseInt(percentage[2]));
            } else {
                dayView5.setVisibility(View.GONE);
                dayLayout6.setVisibility(View.GONE);
            }

            // Last row, six days back, which from Sunday is Monday at index 1.
            if (!week[1].equalsIgnoreCase("0")) {
                dayView6.setVisibility(View.VISIBLE);
                dayLayout7.setVisibility(View.VISIBLE);
                dayLabel7.setText(day_name[1]);
                minutesLabel7.setText(week[1]);
                progressBar7.setProgress(Integer.parseInt(percentage[1]));
            } else {
                dayView6.setVisibility(View.GONE);
                dayLayout7.setVisibility(View.GONE);
            }

        } else if (day_of_week.equals("2")) {
            dayLabel1.setText(today);
            // Today's minutes and percent are shown even when they are "0".
            minutesLabel1.setText(week[1]);
            progressBar1.setProgress(Integer.parseInt(percentage[1]));

            // Row 2 reads Sunday (index 0), the day before Monday.
            if (!week[0].equalsIgnoreCase("0")) {
                dayView1.setVisibility(View.VISIBLE);
                dayLayout2.setVisibility(View.VISIBLE);
                dayLabel2.setText(day_name[0]);
                minutesLabel2.setText(week[0]);
                progressBar2.setProgress(Integer.parseInt(percentage[0]));
            } else {
                dayView1.setVisibility(View.GONE);
                dayLayout2.setVisibility(View.GONE);
            }

            // Row 3 wraps around to Saturday (index 6), two days before Monday.
            if (!week[6].equalsIgnoreCase("0")) {
                dayView2.setVisibility(View.VISIBLE);
                dayLayout3.setVisibility(View.VISIBLE);
                dayLabel3.setText(day_name[6]);
                minutesLabel3.setText(week[6]);
                progressBar3.setProgress(Integer.parseInt(percentage[6]));
            } else {
                dayView2.setVisibility(View.GONE);
                dayLayout3.setVisibility(View.GONE);
            }

            if (!week[5].equalsIgnoreCase("0")) {
                dayView3.setVisibility(View.VISIBLE);
                dayLayout4.setVisibility(View.VISIBLE);
                dayLabel4.setText(day_name[5]);
                minutesLabel4.setText(week[5]);
                progressBar4.setProgress(Integer.parseInt(percentage[5]));
            } else {
                dayView3.setVisibility(View.GONE);
                dayLayout4.setVisibility(View.GONE);
            }

            if (!week[4].equalsIgnoreCase("0")) {
                dayView4.setVisibility(View.VISIBLE);
                dayLayout5.setVisibility(View.VISIBLE);
                dayLabel5.setText(day_name[4]);
                minutesLabel5.setText(week[4]);
                progressBar5.setProgress(Integer.parseInt(percentage[4]));
            } else {
                dayView4.setVisibility(View.GONE);
                dayLayout5.setVisibility(View.GONE);
            }

            if (!week[3].equalsIgnoreCase("0")) {
                dayView5.setVisibility(View.VISIBLE);
                dayLayout6.setVisibility(View.VISIBLE);
                dayLabel6.setText(day_name[3]);
                minutesLabel6.setText(week[3]);
                progressBar6.setProgress(Integer.parseInt(percentage[3]));
            } else {
                dayView5.setVisibility(View.GONE);
                dayLayout6.setVisibility(View.GONE);
            }

            // Row 7 reads Tuesday (index 2), six days before this Monday.
            if (!week[2].equalsIgnoreCase("0")) {
                dayView6.setVisibility(View.VISIBLE);
                dayLayout7.setVisibility(View.VISIBLE);
                dayLabel7.setText(day_name[2]);
                minutesLabel7.setText(week[2]);
                progressBar7.setProgress(Integer.parseInt(percentage[2]));
            } else {
                dayView6.setVisibility(View.GONE);
                dayLayout7.setVisibility(View.GONE);
            }
        } else if (day_of_week.equals("3")) {
            dayLabel1.setText(today);
            minutesLabel1.setText(week[2]);
            progressBar1.setProgress(Integer.parseInt(percentage[2]));

            if (!week[1].equalsIgnoreCase("0")) {
                dayView1.setVisibility(View.VISIBLE);
                dayLayout2.setVisibility(View.VISIBLE);
                dayLabel2.setText(day_name[1]);
                minutesLabel2.setText(week[1]);
                progressBar2.setProgress(Integer.parseInt(percentage[1]));
            } else {
                dayView1.setVisibility(View.GONE);
                dayLayout2.setVisibility(View.GONE);
            }

            if (!week[0].equalsIgnoreCase("0")) {
                dayView2.setVisibility(View.VISIBLE);
                dayLayout3.setVisibility(View.VISIBLE);
                dayLabel3.setText(day_name[0]);
                minutesLabel3.setText(week[0]);
                progressBar3.setProgress(Integer.parseInt(percentage[0]));
            } else {
                dayView2.setVisibility(View.GONE);
                dayLayout3.setVisibility(View.GONE);
            }

            // The wrap from Sunday back to Saturday falls at row 4 here.
            if (!week[6].equalsIgnoreCase("0")) {
                dayView3.setVisibility(View.VISIBLE);
                dayLayout4.setVisibility(View.VISIBLE);
                dayLabel4.setText(day_name[6]);
                minutesLabel4.setText(week[6]);
                progressBar4.setProgress(Integer.parseInt(percentage[6]));
            } else {
                dayView3.setVisibility(View.GONE);
                dayLayout4.setVisibility(View.GONE);
            }

            if (!week[5].equalsIgnoreCase("0")) {
                dayView4.setVisibility(View.VISIBLE);
                dayLayout5.setVisibility(View.VISIBLE);
                dayLabel5.setText(day_name[5]);
                minutesLabel5.setText(week[5]);
                progressBar5.setProgress(Integer.parseInt(percentage[5]));
            } else {
                dayView4.setVisibility(View.GONE);
                dayLayout5.setVisibility(View.GONE);
            }

            if (!week[4].equalsIgnoreCase("0")) {
                dayView5.setVisibility(View.VISIBLE);
                dayLayout6.setVisibility(View.VISIBLE);
                dayLabel6.setText(day_name[4]);
                minutesLabel6.setText(week[4]);
                progressBar6.setProgress(Integer.parseInt(percentage[4]));
            } else {
                dayView5.setVisibility(View.GONE);
                dayLayout6.setVisibility(View.GONE);
            }

            // Row 7 reads Wednesday (index 3), the weekday after today seen six days back.
            if (!week[3].equalsIgnoreCase("0")) {
                dayView6.setVisibility(View.VISIBLE);
                dayLayout7.setVisibility(View.VISIBLE);
                dayLabel7.setText(day_name[3]);
                minutesLabel7.setText(week[3]);
                progressBar7.setProgress(Integer.parseInt(percentage[3]));
            } else {
                dayView6.setVisibility(View.GONE);
                dayLayout7.setVisibility(View.GONE);
            }
        } else if (day_of_week.equals("4")) {
            dayLabel1.setText(today);
            minutesLabel1.setText(week[3]);
            progressBar1.setProgress(Integer.parseInt(percentage[3]));

            if (!week[2].equalsIgnoreCase("0")) {
                dayView1.setVisibility(View.VISIBLE);
                dayLayout2.setVisibility(View.VISIBLE);
                dayLabel2.setText(day_name[2]);
                minutesLabel2.setText(week[2]);
                progressBar2.setProgress(Integer.parseInt(percentage[2]));
            } else {
                dayView1.setVisibility(View.GONE);
                dayLayout2.setVisibility(View.GONE);
            }

            if (!week[1].equalsIgnoreCase("0")) {
                dayView2.setVisibility(View.VISIBLE);
                dayLayout3.setVisibility(View.VISIBLE);
                dayLabel3.setText(day_name[1]);
                minutesLabel3.setText(week[1]);
                progressBar3.setProgress(Integer.parseInt(percentage[1]));
            } else {
                dayView2.setVisibility(View.GONE);
                dayLayout3.setVisibility(View.GONE);
            }

            if (!week[0].equalsIgnoreCase("0")) {
                dayView3.setVisibility(View.VISIBLE);
                dayLayout4.setVisibility(View.VISIBLE);
                dayLabel4.setText(day_name[0]);
                minutesLabel4.setText(week[0]);
                progressBar4.setProgress(Integer.parseInt(percentage[0]));
            } else {
                dayView3.setVisibility(View.GONE);
                dayLayout4.setVisibility(View.GONE);
            }

            // The wrap to Saturday (index 6) falls at row 5.
            if (!week[6].equalsIgnoreCase("0")) {
                dayView4.setVisibility(View.VISIBLE);
                dayLayout5.setVisibility(View.VISIBLE);
                dayLabel5.setText(day_name[6]);
                minutesLabel5.setText(week[6]);
                progressBar5.setProgress(Integer.parseInt(percentage[6]));
            } else {
                dayView4.setVisibility(View.GONE);
                dayLayout5.setVisibility(View.GONE);
            }

            if (!week[5].equalsIgnoreCase("0")) {
                dayView5.setVisibility(View.VISIBLE);
                dayLayout6.setVisibility(View.VISIBLE);
                dayLabel6.setText(day_name[5]);
                minutesLabel6.setText(week[5]);
                progressBar6.setProgress(Integer.parseInt(percentage[5]));
            } else {
                dayView5.setVisibility(View.GONE);
                dayLayout6.setVisibility(View.GONE);
            }

            // Row 7 reads Thursday (index 4), six days before this Wednesday.
            if (!week[4].equalsIgnoreCase("0")) {
                dayView6.setVisibility(View.VISIBLE);
                dayLayout7.setVisibility(View.VISIBLE);
                dayLabel7.setText(day_name[4]);
                minutesLabel7.setText(week[4]);
                progressBar7.setProgress(Integer.parseInt(percentage[4]));
            } else {
                dayView6.setVisibility(View.GONE);
                dayLayout7.setVisibility(View.GONE);
            }
        } else if (day_of_week.equals("5")) {
            dayLabel1.setText(today);
            minutesLabel1.setText(week[4]);
            progressBar1.setProgress(Integer.parseInt(percentage[4]));

            if (!week[3].equalsIgnoreCase("0")) {
                dayView1.setVisibility(View.VISIBLE);
                dayLayout2.setVisibility(View.VISIBLE);
                dayLabel2.setText(day_name[3]);
                minutesLabel2.setText(week[3]);
                progressBar2.setProgress(Integer.parseInt(percentage[3]));
            } else {
                dayView1.setVisibility(View.GONE);
                dayLayout2.setVisibility(View.GONE);
            }

            if (!week[2].equalsIgnoreCase("0")) {
                dayView2.setVisibility(View.VISIBLE);
                dayLayout3.setVisibility(View.VISIBLE);
                dayLabel3.setText(day_name[2]);
                minutesLabel3.setText(week[2]);
                progressBar3.setProgress(Integer.parseInt(percentage[2]));
            } else {
                dayView2.setVisibility(View.GONE);
                dayLayout3.setVisibility(View.GONE);
            }

            if (!week[1].equalsIgnoreCase("0")) {
                dayView3.setVisibility(View.VISIBLE);
                dayLayout4.setVisibility(View.VISIBLE);
                dayLabel4.setText(day_name[1]);
                minutesLabel4.setText(week[1]);
                progressBar4.setProgress(Integer.parseInt(percentage[1]));
            } else {
                dayView3.setVisibility(View.GONE);
                dayLayout4.setVisibility(View.GONE);
            }

            // Row 5 reaches Sunday (index 0), three days back, before the wrap to Saturday.
            if (!week[0].equalsIgnoreCase("0")) {
                dayView4.setVisibility(View.VISIBLE);
                dayLayout5.setVisibility(View.VISIBLE);
                dayLabel5.setText(day_name[0]);
                minutesLabel5.setText(week[0]);
                progressBar5.setProgress(Integer.parseInt(percentage[0]));
            } else {
                dayView4.setVisibility(View.GONE);
                dayLayout5.setVisibility(View.GONE);
            }

            // Row 6 wraps around to Saturday (index 6).
            if (!week[6].equalsIgnoreCase("0")) {
                dayView5.setVisibility(View.VISIBLE);
                dayLayout6.setVisibility(View.VISIBLE);
                dayLabel6.setText(day_name[6]);
                minutesLabel6.setText(week[6]);
                progressBar6.setProgress(Integer.parseInt(percentage[6]));
            } else {
                dayView5.setVisibility(View.GONE);
                dayLayout6.setVisibility(View.GONE);
            }

            // Row 7 reads Friday (index 5), six days back.
            if (!week[5].equalsIgnoreCase("0")) {
                dayView6.setVisibility(View.VISIBLE);
                dayLayout7.setVisibility(View.VISIBLE);
                dayLabel7.setText(day_name[5]);
                minutesLabel7.setText(week[5]);
                progressBar7.setProgress(Integer.parseInt(percentage[5]));
            } else {
                dayView6.setVisibility(View.GONE);
                dayLayout7.setVisibility(View.GONE);
            }

        } else if (day_of_week.equals("6")) {
            dayLabel1.setText(today);
            minutesLabel1.setText(week[5]);
            progressBar1.setProgress(Integer.parseInt(percentage[5]));
            if (!week[4].equalsIgnoreCase("0")) {
                dayView1.setVisibility(View.VISIBLE);
                dayLayout2.setVisibility(View.VISIBLE);
                dayLabel2.setText(day_name[4]);
                minutesLabel2.setText(week[4]);
                progressBar2.setProgress(Integer.parseInt(percentage[4]));
            } else {
                dayView1.setVisibility(View.GONE);
                dayLayout2.setVisibility(View.GONE);
            }

            if (!week[3].equalsIgnoreCase("0")) {
                dayView2.setVisibility(View.VISIBLE);
                dayLayout3.setVisibility(View.VISIBLE);
                dayLabel3.setText(day_name[3]);
                minutesLabel3.setText(week[3]);
                progressBar3.setProgress(Integer.parseInt(percentage[3]));
            } else {
                dayView2.setVisibility(View.GONE);
                dayLayout3.setVisibility(View.GONE);
            }

            if (!week[2].equalsIgnoreCase("0")) {
                dayView3.setVisibility(View.VISIBLE);
                dayLayout4.setVisibility(View.VISIBLE);
                dayLabel4.setText(day_name[2]);
                minutesLabel4.setText(week[2]);
                progressBar4.setProgress(Integer.parseInt(percentage[2]));
            } else {
                dayView3.setVisibility(View.GONE);
                dayLayout4.setVisibility(View.GONE);
            }

            if (!week[1].equalsIgnoreCase("0")) {
                dayView4.setVisibility(View.VISIBLE);
                dayLayout5.setVisibility(View.VISIBLE);
                dayLabel5.setText(day_name[1]);
                minutesLabel5.setText(week[1]);
                progressBar5.setProgress(Integer.parseInt(percentage[1]));
            } else {
                dayView4.setVisibility(View.GONE);
                dayLayout5.setVisibility(View.GONE);
            }

            // Row 6 reaches Sunday (index 0), five days back.
            if (!week[0].equalsIgnoreCase("0")) {
                dayView5.setVisibility(View.VISIBLE);
                dayLayout6.setVisibility(View.VISIBLE);
                dayLabel6.setText(day_name[0]);
                minutesLabel6.setText(week[0]);
                progressBar6.setProgress(Integer.parseInt(percentage[0]));
            } else {
                dayView5.setVisibility(View.GONE);
                dayLayout6.setVisibility(View.GONE);
            }

            // Only the last row wraps around, to Saturday (index 6), six days before this Friday.
            if (!week[6].equalsIgnoreCase("0")) {
                dayView6.setVisibility(View.VISIBLE);
                dayLayout7.setVisibility(View.VISIBLE);
                dayLabel7.setText(day_name[6]);
                minutesLabel7.setText(week[6]);
                progressBar7.setProgress(Integer.parseInt(percentage[6]));
            } else {
                dayView6.setVisibility(View.GONE);
                dayLayout7.setVisibility(View.GONE);
            }

        } else if (day_of_week.equals("7")) {
            dayLabel1.setText(today);
            // Saturday's own entry is the last array slot.
            minutesLabel1.setText(week[6]);
            progressBar1.setProgress(Integer.parseInt(percentage[6]));

            if (!week[5].equalsIgnoreCase("0")) {
                dayView1.setVisibility(View.VISIBLE);
                dayLayout2.setVisibility(View.VISIBLE);
                dayLabel2.setText(day_name[5]);
                minutesLabel2.setText(week[5]);
                progressBar2.setProgress(Integer.parseInt(percentage[5]));
            } else {
                dayView1.setVisibility(View.GONE);
                dayLayout2.setVisibility(View.GONE);
            }

            if (!week[4].equalsIgnoreCase("0")) {
                dayView2.setVisibility(View.VISIBLE);
                dayLayout3.setVisibility(View.VISIBLE);
                dayLabel3.setText(day_name[4]);
                minutesLabel3.setText(week[4]);
                progressBar3.setProgress(Integer.parseInt(percentage[4]));
            } else {
                dayView2.setVisibility(View.GONE);
                dayLayout3.setVisibility(View.GONE);
            }

            if (!week[3].equalsIgnoreCase("0")) {
                dayView3.setVisibility(View.VISIBLE);
                dayLayout4.setVisibility(View.VISIBLE);
                dayLabel4.setText(day_name[3]);
                minutesLabel4.setText(week[3]);
                progressBar4.setProgress(Integer.parseInt(percentage[3]));
            } else {
                dayView3.setVisibility(View.GONE);
                dayLayout4.setVisibility(View.GONE);
            }

            if (!week[2].equalsIgnoreCase("0")) {
                dayView4.setVisibility(View.VISIBLE);
                dayLayout5.setVisibility(View.VISIBLE);
                dayLabel5.setText(day_name[2]);
                minutesLabel5.setText(week[2]);
                progressBar5.setProgress(Integer.parseInt(percentage[2]));
            } else {
                dayView4.setVisibility(View.GONE);
                dayLayout5.setVisibility(View.GONE);
            }

            if (!week[1].equalsIgnoreCase("0")) {
                dayView5.setVisibility(View.VISIBLE);
                dayLayout6.setVisibility(View.VISIBLE);
                dayLabel6.setText(day_name[1]);
                minutesLabel6.setText(week[1]);
                progressBar6.setProgress(Integer.parseInt(percentage[1]));
            } else {
                dayView5.setVisibility(View.GONE);
                dayLayout6.setVisibility(View.GONE);
            }

            // Row 7 reaches Sunday (index 0), the first slot, six days back. Calendar.DAY_OF_WEEK
            // only yields 1 to 7, so one of the seven branches always runs.
            if (!week[0].equalsIgnoreCase("0")) {
                dayView6.setVisibility(View.VISIBLE);
                dayLayout7.setVisibility(View.VISIBLE);
                dayLabel7.setText(day_name[0]);
                minutesLabel7.setText(week[0]);
                progressBar7.setProgress(Integer.parseInt(percentage[0]));
            } else {
                dayView6.setVisibility(View.GONE);
                dayLayout7.setVisibility(View.GONE);
            }
        }
    }
}

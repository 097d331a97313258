/*
 * Shows today's device usage on a dashboard card: a total-time figure, an unlock count and a line
 * chart of usage per hour up to the current hour. refreshUsage drives each update by setting the
 * two texts, calling loadHourlyData to fill the shared chart arrays and peak value, then drawChart
 * to plot them. It runs on every resume and whenever a local broadcast carrying the matching
 * message arrives. The receivers are registered in onResume and removed in onStop.
 */
package app.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;
import app.usage.AppUsageTracker;
import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.animation.Animation;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;

import java.util.Calendar;
import java.util.Date;

public class DeviceUsageFragment extends Fragment {
    /**
     * Preference helper, created in onCreateView; it supplies the stored total minutes and the
     * unlock count.
     */
    private SharedPrefs usageTracker;
    private Context context;
    private View rootView;
    private TextView minutesText, unlockText;
    private LinearLayout viewMoreLayout;
    private LineChartView chart;
    /**
     * One entry per hour from 0 to the current hour, filled by loadHourlyData and read by
     * drawChart.
     */
    private float[] hourlyMinutes;
    /**
     * Labels matching hourlyMinutes index for index; all are empty strings, so the chart shows no
     * hour names.
     */
    private String[] hourLabels;
    /**
     * Largest value in hourlyMinutes, used as the chart's upper axis bound.
     */
    private int maxHourlyMinutes = 0;

    /**
     * Needs rootView already inflated; the headline numbers use the regular font and their
     * captions the light font, both loaded from the app's assets.
     */
    private void initViews() {
        minutesText = (TextView) rootView.findViewById(R.id.txt_minutes);
        TextView txtMinText = (TextView) rootView.findViewById(R.id.txt_minutes_txt);
        unlockText = (TextView) rootView.findViewById(R.id.txt_unlock);
        TextView txtunlockText = (TextView) rootView.findViewById(R.id.txt_unlock_txt);
        TextView txt_today = (TextView) rootView.findViewById(R.id.txt_today);
        TextView txt_view_more = (TextView) rootView.findViewById(R.id.txt_view_more);

        chart = (LineChartView) rootView.findViewById(R.id.line_chart);

        viewMoreLayout = (LinearLayout) rootView.findViewById(R.id.ll_view_more);

        Typeface custom_heading_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Regular.ttf");
        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Light.ttf");

        minutesText.setTypeface(custom_heading_font);
        unlockText.setTypeface(custom_heading_font);
        txtMinText.setTypeface(custom_font);
        txtunlockText.setTypeface(custom_font);
        txt_today.setTypeface(custom_font);
        txt_view_more.setTypeface(custom_font);
    }

    private void drawChart() {
        // Keep a non-zero upper bound for the chart axis
        if (maxHourlyMinutes == 0)
            maxHourlyMinutes = 2;
        // Equals the peak, so a peak of 5 gives axis values 0, 5 and 5.
        int maxLimit = maxHourlyMinutes;

        try {
            chart.reset();

            LineSet dataSet = new LineSet(hourLabels, hourlyMinutes);
            dataSet.setColor(getResources().getColor(R.color.card_yellow));
            dataSet.setThickness(Tools.fromDpToPx(3.0F));
            dataSet.setDashedPhase(0);
            chart.addData(dataSet);

            ChartView chartView = chart;
            chartView.setBorderSpacing(Tools.fromDpToPx(4.0F));
            chartView.setXAxis(false);
            chartView.setXLabels(AxisController.LabelPosition.NONE);
            chartView.setYAxis(false);
            chartView.setYLabels(AxisController.LabelPosition.NONE);

            chartView.setAxisBorderValues(0, maxHourlyMinutes, maxLimit);

            Animation ng = new Animation();
            ng.setStartPoint(-1f, .5f);
            chartView.show(ng);

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            getActivity().finish();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the current hour as the upper bound, so at 14:xx the arrays hold 15 slots, indices 0 to
     * 14, and rows for later hours are excluded by the query.
     */
    public void loadHourlyData() {
        try {
            TrackerDatabase db = new TrackerDatabase(context, "MyDB", null, 1);
            SQLiteDatabase database = db.getWritableDatabase();
            String dateToday = MyInstant.dateFormat.format(new Date());
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            Cursor cursor = database.rawQuery("SELECT * FROM HourlyTracking WHERE date='" + dateToday + "' AND (hour BETWEEN 0 AND " + currentHour + ")", null);

            hourlyMinutes = new float[currentHour + 1];
            hourLabels = new String[currentHour + 1];
            // Hours with no row stay at 0, so gaps plot as zero usage rather than missing points.
            for (int i = 0; i <= currentHour; i++) {
                hourlyMinutes[i] = 0;
                hourLabels[i] = "";
            }

            // Reset before reading so a peak from an earlier refresh does not carry over.
            maxHourlyMinutes = 0;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int hour = Integer.parseInt(cursor.getString(cursor.getColumnIndex("hour")));
                    // The stored value is integer-divided by 60: 150 becomes 2 and anything below
                    // 60 becomes 0.
                    int minutes = Integer.parseInt(cursor.getString(cursor.getColumnIndex("minutes"))) / 60;
                    // A later row for the same hour overwrites an earlier one.
                    hourlyMinutes[hour] = minutes;
                    if (minutes > maxHourlyMinutes)
                        maxHourlyMinutes = minutes;
                } while (cursor.moveToNext());
            }

            cursor.close();
            database.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshUsage() {
        // minutesText is null until onCreateView has run, so a broadcast or call arriving earlier
        // does nothing.
        if (minutesText != null) {
            // On Huawei and Xiaomi devices with usage access, read the total from usage stats
            if (AppUsageTracker.getManufacturer().equalsIgnoreCase("HUAWEI") || AppUsageTracker.getManufacturer().equalsIgnoreCase("Xiaomi")) {
                if (AppUsageTracker.hasUsageStatsPermission(context)) {
                    String total_time_spent = AppUsageTracker.getTotalSecondsToday(context);
                    minutesText.setText(SleepTracker.formatSecondsText(context, total_time_spent));
                } else {
                    // Without usage access, falls back to the stored minute total, default 0,
                    // formatted as minutes instead of seconds.
                    String total_time_spent = String.valueOf(usageTracker.getLong2(context, "PREF_TOTAL_MINUTES", 0L));
                    minutesText.setText(SleepTracker.formatMinuteString(total_time_spent));
                }
            } else {
                // All other manufacturers always use the stored minute total.
                String total_time_spent = String.valueOf(usageTracker.getLong2(context, "PREF_TOTAL_MINUTES", 0L));
                minutesText.setText(SleepTracker.formatMinuteString(total_time_spent));
            }
            unlockText.setText(usageTracker.getString2(context, "SCREEN_UNLOCK_COUNT", "0"));
            // Must run before drawChart, which reads the arrays and peak this fills.
            loadHourlyData();
            drawChart();
        }
    }

    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact message string triggers a refresh; other messages on this action are
            // ignored.
            if (intent.getStringExtra("message").equals("refresh_dash")) {
                refreshUsage();
            }
        }
    };

    private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same refresh, triggered by a different action and message, so either sender can
            // update the card.
            if (intent.getStringExtra("message").equals("refresh__phone_dash")) {
                refreshUsage();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // viewMoreLayout is set in onCreateView, which runs before this callback.
        viewMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplication(), View_Activity.class);
                // Extra 0 is read by View_Activity to pick what it shows.
                i.putExtra("className", 0);
                context.startActivity(i);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_dashboard_device_usage, container, false);
        // The host activity doubles as the context for database, preference and usage lookups.
        context = getActivity();
        usageTracker = new SharedPrefs();
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUsage();
        // Unregistering first keeps each receiver registered once even if onResume repeats without
        // an onStop in between; unregistering a receiver that is not registered does nothing.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(phoneReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localReceiver, new IntentFilter("local_receiver"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(phoneReceiver, new IntentFilter("phone_usage_receiver"));

        // Re-reads the unlock count one second later, so a value written to preferences within
        // that second still appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                unlockText.setText(usageTracker.getString2(context, "SCREEN_UNLOCK_COUNT", "0"));
            }
        }, 1000L);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so no refresh broadcasts reach the fragment
        // while it is stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(phoneReceiver);
    }
}

/*
 * Reads sleep records from the sleepTimeHistory table into three parallel lists, averages the
 * newest tracked nights and buckets the first seven rows into weekday hours for a bar chart.
 * onCreateView binds the views, then runs loadHistory, setupChart and a new list adapter in that
 * order. The delete and edit paths behind a long press rerun the same three steps so that list,
 * chart and average follow the table. The chart's animation end action calls drawBars, which puts
 * a value tooltip over each bar. A tap opens a detail screen for the row's _id, and analytics
 * events are logged on create, start and stop.
 */
package com.vallerio.sleep;

import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.db.chart.view.BarChartView;
import com.db.chart.view.Tooltip;
import com.db.chart.view.ChartView;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import app.usage.adapters.UsageHistoryAdapter;
import app.database.TrackerDatabase;
import app.oem.SleepTracker;

import com.db.chart.model.BarSet;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sleep history list with a weekly chart
 */

public class SleepHistoryFragment extends Fragment {

    /**
     * ids, secondsList and dates are parallel lists, newest _id first, so one index refers to one
     * table row. The adapter and the click handlers rely on that.
     */
    UsageHistoryAdapter adapter;
    /**
     * Hidden by loadHistory, together with showing noSleepText and emptyImage, when the table has
     * no rows.
     */
    LinearLayout contentLayout;
    ImageView emptyImage;
    List<String> ids = null;
    List<String> secondsList = null;
    List<String> dates = null;
    private TextView averageText,noSleepText;
    private BarChartView chart;
    private String[] weekNames;

    private ListView historyList;
    private String averageTimeText;
    /**
     * Whole hours per weekday, where index 0 is Sunday because the slot is Calendar.DAY_OF_WEEK
     * minus 1. The array is final and refilled in place by loadHistory, then read by setupChart
     * and drawBars.
     */
    private final float[] weekHours = {0f, 0f, 0f, 0f, 0f, 0f, 0f};
    /**
     * Largest whole-hour value among the rows counted for the average; setupChart later overwrites
     * it with the rounded axis maximum.
     */
    private int maxHours = 0;
    /**
     * Set in onCreateView and used for resources, dialogs and the database, so every method that
     * reads it must run after onCreateView.
     */
    private Context activity;

    /**
     * Replaces the three lists with new objects, so an adapter built earlier still points at the
     * old lists; each caller builds a new adapter afterwards.
     */
    private void loadHistory() {
        ids = new ArrayList<>();
        secondsList = new ArrayList<>();
        dates = new ArrayList<>();
        // Weekdays without a row among the first seven rows keep a zero bar.
        Arrays.fill(weekHours, 0f);

        // Shadows the field. The field is reset here, then written when a new local maximum is found.
        int maxHours = 0;
        this.maxHours = 0;
        int count = 0;
        int totalTimeInSec = 0;

        try {
            // Opens a helper for the "MyDB" database at version 1; cursor and helper are closed at
            // the end of the try.
            TrackerDatabase db = new TrackerDatabase(getActivity(), "MyDB", null, 1);
            SQLiteDatabase sql = db.getWritableDatabase();

            // Cursor
            Cursor cursor = sql.rawQuery("SELECT * FROM sleepTimeHistory ORDER BY _id DESC", null, null);

            Integer _id = cursor.getColumnIndex("_id");
            Integer _minutes = cursor.getColumnIndex("minutes");
            Integer _sleep_start_time = cursor.getColumnIndex("sleep_start_time");
            Integer _wakeup_time = cursor.getColumnIndex("wakeup_time");
            Integer _date = cursor.getColumnIndex("date");

            if (cursor.getCount() > 0)
            {
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getString(_id));
                        // A row missing minutes, start time or wake time stores the not_tracked
                        // text instead of a number; later code compares against that text before
                        // calling Integer.parseInt.
                        secondsList.add((cursor.getString(_minutes) == null || cursor.getString(_sleep_start_time) == null
                                || cursor.getString(_wakeup_time) == null) ? activity.getResources().getString(R.string.not_tracked)
                                : cursor.getString(_minutes));
                        dates.add(cursor.getString(_date));

                        // The minutes column is treated as seconds here: it is divided by 3600 for
                        // hours and by 60 for the average, so "27000" gives 7 hours.
                        int seconds = ((cursor.getString(_minutes) == null || cursor.getString(_sleep_start_time) == null
                                || cursor.getString(_wakeup_time) == null) ? 0 : Integer.parseInt(cursor.getString(_minutes)));

                        int hours = seconds / 3600;

                        // Only for 7 days
                        if(count < 7) {
                            if(seconds > 0)
                                count++;

                            totalTimeInSec += seconds;
                            // The local and the field are written together, so after the loop the
                            // field holds the same maximum the local does.
                            if(hours > maxHours) {
                                this.maxHours = hours;
                                maxHours = hours;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            else
            {
                // Only the empty-table case changes visibility; the average and chart still run
                // and show zero values.
                contentLayout.setVisibility(View.GONE);
                noSleepText.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
            }

            // Average minutes per counted night, with a divisor of 1 when nothing was counted so
            // the result is 0. Example: three nights totalling 75600 seconds give 75600 / 180 =
            // 420 minutes.
            double d = (double) totalTimeInSec / (60 * (count == 0 ? 1 : count));
            averageTimeText = SleepTracker.formatMinutesLong(activity, (int) d);

            // Uses the first seven rows, not the last seven calendar days. When two of them fall
            // on the same weekday, the later index, which is the older row, overwrites the slot.
            for (int i = 0; i < 7; i++) {
                // Skips indexes past the end when fewer than seven rows exist.
                if (dates.size() <= i || secondsList.size() <= i)
                    continue;

                int seconds = secondsList.get(i).equals(activity.getResources().getString(R.string.not_tracked)) ? 0
                        : Integer.parseInt(secondsList.get(i));

                SimpleDateFormat format = MyInstant.dateFormat;
                // A parse failure jumps to the catch below, leaving the remaining weekday slots as
                // they were filled so far.
                Date date = format.parse(dates.get(i));

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                // Integer division truncates, so 27000 seconds becomes 7 and 25000 becomes 6.
                weekHours[calendar.get(Calendar.DAY_OF_WEEK) - 1] = (seconds / 3600);
            }
            cursor.close();
            sql.close();
            db.close();
        } catch (Exception e) {
            // Any failure is only printed, and the lists keep whatever rows were read before it.
            e.printStackTrace();
        }
    }

    /**
     * seconds holds seconds or the not_tracked text. The field shows whole minutes, e.g. "27000"
     * becomes "450".
     */
    private void showEditDialog(final String seconds, final String id) {
        // An untracked row opens the editor at 0 instead of parsing the text.
        String currentEditSeconds = seconds.equals(activity.getResources().getString(R.string.not_tracked)) ? "0" : seconds;
        int time = Integer.parseInt(currentEditSeconds);
        // Whole minutes, truncated: 27030 seconds gives "450".
        final String minute = String.valueOf(time / 60);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_edit_dialog);

        final EditText editText = (EditText) dialog.findViewById(R.id.dailo_edi_txt_minutes);
        final TextView textView = (TextView) dialog.findViewById(R.id.dailo_txt_minutes);
        final Button saveBtn = (Button) dialog.findViewById(R.id.btn_save);
        final Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);

        // Caps the entry at four characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The preview is refreshed only below four characters; a four-digit entry leaves
                // the previous preview in place, and an empty field shows "0m".
                if (s.length() < 4) {
                    if (s.length() > 0) {
                        textView.setText("");
                        String min = s.toString();
                        textView.setText(SleepTracker.formatMinuteString(min));
                    } else {
                        textView.setText("0m");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Setting the text fires onTextChanged, so the preview is filled before the dialog shows;
        // the cursor then goes to the end.
        editText.setText(minute);
        editText.setSelection(minute.length());
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepted values are non-empty and below 720 minutes (12 hours); 0 passes. The
                // value is stored back as seconds, so 450 becomes "27000".
                int inputMinute = editText.getText().length() > 0 ? Integer.parseInt(editText.getText().toString()) : 0;
                if (inputMinute < 720 && editText.getText().length() > 0) {
                    String newSeconds = editText.getText().length() > 0 ? Integer.parseInt(editText.getText().toString()) * 60 + "" : "0";
                    TrackerDatabase db = null;
                    try {
                        db = TrackerDatabase.getInstance(activity);
                        SQLiteDatabase sql = db.getWritableDatabase();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("minutes", newSeconds);
                        // Updates the row by _id; a failure is only printed, and the refresh below
                        // runs anyway.
                        sql.update("sleepTimeHistory", contentValues, "_id=?", new String[]{id});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reload, rechart and a new adapter, because loadHistory replaced the lists
                    // the old adapter held.
                    loadHistory();
                    setupChart();
                    averageText.setText(averageTimeText);
                    adapter = new UsageHistoryAdapter(activity, R.layout.app_usages_history_list, secondsList, dates, false);
                    historyList.setAdapter(adapter);

                    dialog.dismiss();
                } else {
                    Toast.makeText(activity, getString(R.string.sleep_invalid_edit_value), Toast.LENGTH_LONG).show();
                }

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_sleep, null);

        // Must come before loadHistory and setupChart, which read activity for strings, tooltips
        // and the database.
        activity = getActivity();

        historyList = (ListView) rootView.findViewById(R.id.lv_sleep_time);
        chart = (BarChartView) rootView.findViewById(R.id.barchart_sleep_time);
        averageText = (TextView) rootView.findViewById(R.id.txt_sleep_avg_time);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_sleep);
        noSleepText = (TextView) rootView.findViewById(R.id.txt_no_sleep_tracked);
        emptyImage = (ImageView) rootView.findViewById(R.id.img_sleep_not_tracked);

        // Order matters: setupChart reads weekHours and maxHours, and the adapter reads the
        // lists filled here.
        loadHistory();
        setupChart();
        averageText.setText(averageTimeText);


        adapter = new UsageHistoryAdapter(activity, R.layout.app_usages_history_list, secondsList, dates, false);
        historyList.setAdapter(adapter);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(activity, SleepDetailActivity.class);
                // The list position maps to the same index in ids because the adapter was built
                // from secondsList and dates in the same order.
                i.putExtra("SLEEP_SELECTED_ID", ids.get(position));
                startActivity(i);
            }
        });

        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the row's stored value (seconds or the not_tracked text) and its _id on
                // to the action dialog.
                showItemDialog(secondsList.get(position), ids.get(position));
                return true;
            }
        });
        return rootView;
    }

    /**
     * Runs as the animation end action from setupChart and adds one tooltip per weekday bar,
     * placed on the entry areas of data set 0 and showing the value from weekHours at the same
     * index.
     */
    private void drawBars() {
        ArrayList<ArrayList<Rect>> rectArrays = new ArrayList<>();

        rectArrays.add(chart.getEntriesArea(0));
        for (int i = 0; i < weekHours.length; i++) {
            Tooltip tip = new Tooltip(activity, R.layout.barchart_tooltip, R.id.value);
            tip.prepare(rectArrays.get(0).get(i), weekHours[i]);
            tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA,1));
            tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
            chart.showTooltip(tip, true);
        }
    }

    /**
     * Delete, edit and cancel choices for one row; the layout's btn_delete_all button is
     * relabelled as the edit button.
     */
    private void showItemDialog(final String seconds, final String id) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_list);

        Button deleteBtn = (Button) dialog.findViewById(R.id.btn_delete);
        Button editBtn = (Button) dialog.findViewById(R.id.btn_delete_all);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
        editBtn.setText(R.string.btn_edit);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerDatabase db = null;
                try {
                    db = TrackerDatabase.getInstance(activity);
                    SQLiteDatabase sql = db.getWritableDatabase();
                    // Removes the row by _id, then runs the same refresh sequence as the save path
                    // in the edit dialog.
                    sql.delete("sleepTimeHistory", "_id=?", new String[]{id});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadHistory();
                setupChart();
                averageText.setText(averageTimeText);

                adapter = new UsageHistoryAdapter(activity, R.layout.app_usages_history_list, secondsList, dates, false);
                historyList.setAdapter(adapter);

                dialog.dismiss();
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog first, then opens the editor with the seconds and id captured
                // at the long press.
                dialog.dismiss();
                showEditDialog(seconds, id);
            }
        });

        dialog.show();
    }

    private void setupChart() {
        // Clearing tooltips and data first keeps repeated calls after an edit or delete from
        // stacking bar sets.
        chart.dismissAllTooltips();
        chart.reset();

        weekNames = getResources().getStringArray(R.array.graph_week_name);
        try {
            Tooltip tip = new Tooltip(activity, R.layout.barchart_tooltip);
            tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1));
            tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
            chart.setTooltips(tip);

            // Labels pair with weekHours by index, so the graph_week_name array is read in the
            // same Sunday-first order.
            BarSet barSet = new BarSet(weekNames, weekHours);
            barSet.setColor(getResources().getColor(R.color.bar_fill2));

            chart.addData(barSet);
            chart.setSetSpacing(com.db.chart.Tools.fromDpToPx(0f));
            chart.setBarSpacing(com.db.chart.Tools.fromDpToPx(14f));
            chart.setRoundCorners(com.db.chart.Tools.fromDpToPx(1f));

            // Round the axis maximum up to a multiple of the label step
            int labelsSpace = 2;
            // Rounds the axis up to a multiple of the label step: 23 hours gives a step of 3 and a
            // maximum of 30, 7 gives a step of 4 and a maximum of 8, and 0 gives a maximum of 2
            // with a step of 2.
            if (maxHours > 20) {
                labelsSpace = (int) Math.ceil(maxHours / 10.0);
                maxHours = labelsSpace * 10;
            } else if (maxHours <= 0) {
                maxHours = 2;
            } else {
                labelsSpace = (int) Math.ceil(maxHours / 2.0);
                maxHours = labelsSpace * 2;
            }



            ChartView barChartView = chart;
            int[] order = {0, 1, 2, 3, 4, 5, 6};
            // Both axis lines and the Y labels are hidden; only the weekday labels under the bars
            // remain.
            barChartView.setBorderSpacing(0f);
            barChartView.setAxisBorderValues(0, maxHours, labelsSpace);
            barChartView.setYAxis(false);
            barChartView.setXAxis(false);
            barChartView.setXLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
            barChartView.setYLabels(com.db.chart.view.AxisController.LabelPosition.NONE);
            barChartView.setAxisColor(getResources().getColor(R.color.bar_fill2));


            Runnable barsAction = new Runnable() {
                @Override
                public void run() {
                    drawBars();
                }
            };

            ChartView chartView = chart;
            com.db.chart.view.animation.Animation anim = new com.db.chart.view.animation.Animation();
            // Bars animate in the order 0 to 6, each starting halfway through the previous one.
            anim.setOverlap(0.5f, order);
            anim.setEndAction(barsAction);

            chartView.show(anim);

        } catch (Exception e) {
            e.printStackTrace();
            // Any chart failure closes the host activity.
            getActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.action_bar_menu, menu);
        // Shows the two sleep menu items from the shared action bar menu.
        menu.findItem(R.id.menu_sleep_info).setVisible(true);
        menu.findItem(R.id.menu_sleep_setting).setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Logs one content-view event each time the fragment is created.
        Answers answers = Answers.getInstance();
        ContentViewEvent contentEvent = new ContentViewEvent();
        contentEvent.putContentName("Sleep History");
        contentEvent.putContentType("InstantHome");
        answers.logContentView(contentEvent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Opens an analytics session with the key from a string resource and starts a timed event;
        // onStop ends both.
        FlurryAgent.onStartSession(activity, getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();
        Map<String, String> articleParams = new HashMap<String, String>();
        FlurryAgent.logEvent("sleep_fragment", articleParams, true);
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(activity);
        FlurryAgent.endTimedEvent("sleep_fragment");
    }
}

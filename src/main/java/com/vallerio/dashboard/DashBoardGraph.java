/*
 * Shows screen-time charts inside a fragment, where a spinner picks one of four views. The first
 * view hides the bar chart and swaps a separate line-graph fragment into its container. The other
 * three fill the static barLabels and barValues arrays and the BAR_MAX scale from shared
 * preferences or the local SQLite tables, then call updateBarChart to redraw. The arrays, the
 * scale, the chart view and the context are static, so they are shared by every instance and by
 * the static loader. Tapping a bar shows a tooltip with its value, and tapping elsewhere on the
 * chart hides it.
 */
package com.vallerio.dashboard;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.BarSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.BarChartView;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.BaseEasingMethod;
import com.db.chart.view.animation.easing.quint.QuintEaseOut;
import com.vallerio.database.My_SQliteHelper;
import com.vallerio.instant.HistoryValues;
import com.vallerio.instant.R;
import com.vallerio.util.SharedPreferencesUtils;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DashBoardGraph extends Fragment {
    View rootView;
    private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
    private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();
    private TextView mBarTooltip;
    static float[] tempData;
    private Paint mBarGridPaint;
    static int value = 0;
    /**
     * Set in initBarChart on every resume and cleared in onDestroyView, so it is only usable while
     * the view exists.
     */
    private static BarChartView mBarChart;
    private static String[] barLabels;
    private static float[] barValues;
    SharedPreferencesUtils spu;
    public static int graphTypeSelected = 0;
    Spinner spinnerGraphType;
    ArrayAdapter<String> adapterGraphType;
    List<String> appNameArrayList = null;
    List<String> appMinutesArrayList = null;
    LinearLayout layout;
    /**
     * Application context captured in onCreateView; the static loadHistoryValues and the database
     * helpers depend on it being set first.
     */
    static Context mContext;

    /**
     * Produces strings such as "Mar 4, 2021", which must match the text in the AppUsedHistory date
     * column for today's rows to be found.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
    /**
     * Upper bound of the y axis; each view sets it, and updateBarChart then rounds it up to a
     * whole number of steps.
     */
    private static int BAR_MAX = 2;
    private static final int BAR_MIN = 0;

    private static ArrayList<HistoryValues> historyData;

    private final OnEntryClickListener barEntryListener = new OnEntryClickListener() {
        @Override
        public void onClick(int setIndex, int entryIndex, Rect rect) {
            // A tap shows a tooltip when none is open; otherwise it closes the open one, and
            // dismissBarTooltip then reopens it on the tapped entry.
            if (mBarTooltip == null) showBarTooltip(setIndex, entryIndex, rect);
            else dismissBarTooltip(setIndex, entryIndex, rect);
        }
    };
    private static float mOldStartX;
    private static float mOldStartY;

    private static float mCurrStartX;
    private static float mCurrStartY;
    private static float mOldOverlapFactor;
    private static float mCurrOverlapFactor;
    private static int mCurrAlpha;
    private static int mOldAlpha;
    private static int[] mOldOverlapOrder;
    private static int[] mCurrOverlapOrder;
    private final View.OnClickListener barClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passing -1 as the entry index tells dismissBarTooltip to close without opening a new
            // tooltip.
            if (mBarTooltip != null) dismissBarTooltip(-1, -1, null);
        }
    };
    /**
     * Given to show() as the end action of the enter animation; it does nothing.
     */
    private final Runnable mEnterEndAction = new Runnable() {
        @Override
        public void run() {
        }
    };
    private static BaseEasingMethod mOldEasing;
    private static BaseEasingMethod mCurrEasing;

    /**
     * Binds the chart view from the inflated layout and wires both tap listeners, so onCreateView
     * must have run first.
     */
    private void initBarChart() {
        mBarChart = (BarChartView) rootView.findViewById(R.id.barchart);
        mBarChart.setOnEntryClickListener(barEntryListener);
        mBarChart.setOnClickListener(barClickListener);
        mBarGridPaint = new Paint();
        mBarGridPaint.setColor(getResources().getColor(R.color.bar_grid));
        mBarGridPaint.setStyle(Paint.Style.STROKE);
        mBarGridPaint.setAntiAlias(true);
        mBarGridPaint.setStrokeWidth(Tools.fromDpToPx(.75f));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard_graph_fragment, container, false);
        // The static context is refreshed on every view creation and is later used by the static
        // loader even when no instance is at hand.
        mContext = getActivity().getApplicationContext();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chart, spinner and animation settings are rebuilt on every resume, because onDestroyView
        // drops the static chart reference.
        spu = new SharedPreferencesUtils();

        initBarChart();

        spinnerGraphType = (Spinner) rootView.findViewById(R.id.spinner);
        layout = (LinearLayout) rootView.findViewById(R.id.layout_graph);
        // An overlap factor of 1, a start x of -1 and an alpha of -1 are the starting animation
        // settings that getAnimation(true) passes to the chart.
        mCurrOverlapFactor = 1;
        mCurrEasing = new QuintEaseOut();
        mCurrStartX = -1;
        mCurrStartY = 0;
        mCurrAlpha = -1;

        mOldOverlapFactor = 1;
        mOldEasing = new QuintEaseOut();
        mOldStartX = -1;
        mOldStartY = 0;
        mOldAlpha = -1;
        String[] graphTypeName = getResources().getStringArray(R.array.graph_menu);
        adapterGraphType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, graphTypeName);
        adapterGraphType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGraphType.setAdapter(adapterGraphType);
        spinnerGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                try {
                    // Position 0 shows layout_BarChart and loads a separate graph fragment into
                    // it, leaving the bar chart hidden.
                    if (position == 0) {
                        LinearLayout barLayout = (LinearLayout) rootView.findViewById(R.id.layout_graph);
                        LinearLayout lineLayout = (LinearLayout) rootView.findViewById(R.id.layout_BarChart);
                        barLayout.setVisibility(View.INVISIBLE);
                        lineLayout.setVisibility(View.VISIBLE);
                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        DashBoard_NewGraph dashBoard_newGraph = new DashBoard_NewGraph();
                        transaction.replace(R.id.lineGraphFragment,
                                dashBoard_newGraph);
                        // Committing with state loss allowed lets the swap go through even if the
                        // activity state has already been saved.
                        transaction.commitAllowingStateLoss();
                    } else if (position == 1) {
                        LinearLayout barLayout = (LinearLayout) rootView.findViewById(R.id.layout_graph);
                        LinearLayout lineLayout = (LinearLayout) rootView.findViewById(R.id.layout_BarChart);
                        barLayout.setVisibility(View.VISIBLE);
                        lineLayout.setVisibility(View.INVISIBLE);
                        mBarChart.dismissAllTooltips();
                        mBarTooltip = null;
                        // Six slots: slot 0 holds the whole-device total, and slots 1 to 5 hold
                        // today's top five apps, matching the limit of 5 passed below.
                        barLabels = new String[]{"", "", "", "", "", ""};
                        barValues = new float[]{(float) 0, (float) 0, (float) 0, (float) 0, (float) 0, (float) 0};

                        loadAppHistoryValues(5);
                        // Total device minutes are read from shared preferences and default to 0
                        // when the key is absent.
                        long totalminutes = spu.fechSharedPreferenesLong(mContext, "PREF_TOTAL_MINUTES", 0L);
                        barLabels[0] = "Device";
                        barValues[0] = totalminutes;
                        // Fewer than five apps leave the remaining slots as empty labels with zero
                        // bars.
                        for (int i = 0; i < appMinutesArrayList.size(); i++) {
                            barValues[i + 1] = Float.parseFloat(appMinutesArrayList.get(i));
                            barLabels[i + 1] = appNameArrayList.get(i);
                        }
                        // The device total sets the scale, since it should be at least as large as
                        // any single app's bar.
                        BAR_MAX = (int) totalminutes;
                        updateBarChart();
                    } else if (position == 2) {
                        LinearLayout barLayout = (LinearLayout) rootView.findViewById(R.id.layout_graph);
                        LinearLayout lineLayout = (LinearLayout) rootView.findViewById(R.id.layout_BarChart);
                        barLayout.setVisibility(View.VISIBLE);
                        lineLayout.setVisibility(View.INVISIBLE);
                        mBarChart.dismissAllTooltips();
                        mBarTooltip = null;
                        // Seven slots, one per weekday name; loadHistoryValues writes the
                        // TimeRecord rows into these slots and sets BAR_MAX to the largest row.
                        barLabels = new String[]{"", "", "", "", "", "", ""};
                        barValues = new float[]{(float) 0, (float) 0, (float) 0, (float) 0, (float) 0, (float) 0, (float) 0};
                        // historyData must be non-null before loadHistoryValues runs, because that
                        // method clears it.
                        historyData = new ArrayList<HistoryValues>();
                        loadHistoryValues();
                        String[] weekName = getResources().getStringArray(R.array.graph_week_name);
                        for (int i = 0; i < 7; i++) {
                            barLabels[i] = weekName[i];
                        }
                        updateBarChart();
                    } else if (position == 3) {
                        LinearLayout barLayout = (LinearLayout) rootView.findViewById(R.id.layout_graph);
                        LinearLayout lineLayout = (LinearLayout) rootView.findViewById(R.id.layout_BarChart);
                        barLayout.setVisibility(View.VISIBLE);
                        lineLayout.setVisibility(View.INVISIBLE);
                        mBarChart.dismissAllTooltips();
                        mBarTooltip = null;
                        // Six slots for today's top six apps, with no device total.
                        barLabels = new String[]{"", "", "", "", "", ""};
                        barValues = new float[]{(float) 0, (float) 0, (float) 0, (float) 0, (float) 0, (float) 0};

                        loadAppHistoryValues(6);
                        // App rows start at slot 0 here, because this view has no device bar.
                        for (int i = 0; i < appMinutesArrayList.size(); i++) {
                            barValues[i] = Float.parseFloat(appMinutesArrayList.get(i));
                            barLabels[i] = appNameArrayList.get(i);
                        }
                        // With no usage rows today, the scale falls back to zero and the chart is
                        // redrawn empty.
                        BAR_MAX = appMinutesArrayList.isEmpty() ? 0 : Integer.parseInt(appMinutesArrayList.get(0));
                        updateBarChart();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Redraws the chart from the current static arrays, after rounding BAR_MAX up so that the axis
     * steps divide it evenly.
     */
    private void updateBarChart() {
        try {
            // Reset clears earlier sets, so only the one BarSet built here is drawn.
            mBarChart.reset();
            BarSet barSet = new BarSet();
            barSet.addBars(barLabels, barValues);
            barSet.setColor(getResources().getColor(R.color.bar_fill2));
            mBarChart.addData(barSet);
            mBarChart.setSetSpacing(Tools.fromDpToPx(3));
            mBarChart.setBarSpacing(Tools.fromDpToPx(14));

            int step;

            // Above 20 the axis gets ten steps: a BAR_MAX of 47 gives step ceil(4.7) = 5 and a top
            // of 50, and 21 gives step 3 and a top of 30.
            if (BAR_MAX > 20) {
                step = (int) Math.ceil((double) BAR_MAX / 10);
                BAR_MAX = step * 10;
            } else if (BAR_MAX > 0) {
                step = (int) Math.ceil((double) BAR_MAX / 2);
                BAR_MAX = step * 2;
            } else {
                BAR_MAX = 2;
                step = 2;
            }

            mBarChart.setBorderSpacing(0)
                    .setAxisBorderValues(0, BAR_MAX, step)
                    .setYAxis(true)
                    .setXLabels(AxisController.LabelPosition.OUTSIDE)
                    .setYLabels(AxisController.LabelPosition.OUTSIDE)
                    .show(getAnimation(true).setEndAction(mEnterEndAction));
        } catch (Exception e) {
            e.printStackTrace();
            // A drawing failure closes the whole host activity rather than leaving a broken chart.
            getActivity().finish();
        }
    }

    /**
     * Builds the animation from the current settings when newAnim is true, and from the older
     * settings otherwise; this class only calls it with true.
     */
    private Animation getAnimation(boolean newAnim) {

        return ((newAnim) ? new Animation()
                .setAlpha(mCurrAlpha)
                .setEasing(mCurrEasing)
                .setOverlap(mCurrOverlapFactor, mCurrOverlapOrder)
                .setStartPoint(mCurrStartX, mCurrStartY) :

                new Animation()
                        .setAlpha(mOldAlpha)
                        .setEasing(mOldEasing)
                        .setOverlap(mOldOverlapFactor, mOldOverlapOrder)
                        .setStartPoint(mOldStartX, mOldStartY));
    }

    /*
     * Loads today's most used apps (at most historyCount rows) with their usage in minutes.
     */
    private void loadAppHistoryValues(int historyCount) {
        // New lists are made on each call, so callers only see this call's rows; if the query
        // fails the lists stay empty or partly filled.
        appNameArrayList = new ArrayList<String>();
        appMinutesArrayList = new ArrayList<String>();
        try {
            long date = System.currentTimeMillis();
            // Today's date is formatted with sdf and matched as an exact string against the date
            // column.
            String dateString = sdf.format(date);

            SQLiteOpenHelper helper = new My_SQliteHelper(mContext,
                    "MyDB", null, 1);

            SQLiteDatabase db = helper.getWritableDatabase();
            // Rows are ordered by the minutes column from largest to smallest and capped at
            // historyCount, so the first list entry belongs to the first row returned.
            String query = "SELECT * FROM AppUsedHistory"
                    + " WHERE date='"
                    + dateString + "'" + " ORDER BY minutes DESC" + " LIMIT "
                    + historyCount;
            Cursor cr = db.rawQuery(query, null);
            Integer cindexId = cr
                    .getColumnIndex("_id");
            Integer cindexAppName = cr
                    .getColumnIndex("app_name");
            Integer cindexMinutes = cr
                    .getColumnIndex("minutes");
            // Nothing is added when the query finds no rows for today.
            if (cr.getCount() > 0 && cr.moveToFirst()) {

                do {
                    PackageManager packageManager = mContext.getPackageManager();
                    ApplicationInfo applicationInfo;
                    try {
                        applicationInfo = packageManager
                                .getApplicationInfo(
                                        cr.getString(cindexAppName), 0);
                        String appName = applicationInfo
                                .loadLabel(packageManager).toString();
                        // Only the first word of the app label is kept to fit under a bar; for
                        // example "Clock Widget" becomes "Clock".
                        String[] appNameArray = appName.split(" ");
                        appNameArrayList.add(appNameArray[0]);
                        // The stored value is divided by 60 with integer division, so a stored 185
                        // is listed as 3 and anything under 60 as 0.
                        int minutes = Integer.parseInt(cr.getString(cindexMinutes)) / 60;
                        appMinutesArrayList.add(minutes + "");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // A package that is no longer installed has its rows deleted and is
                        // skipped, so the lists can hold fewer than historyCount entries.
                        deleteNotInstallAppHIstory(cr.getString(cindexAppName));
                    }

                } while (cr.moveToNext());

            }
            cr.close();
            db.close();
            helper.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     /*Delete entries from app history table which have not installed in mobile*/
    public void deleteNotInstallAppHIstory(String appName) {
        // Deletes every AppUsedHistory row for the given package on every date, using a bound
        // argument for the name.
        try {
            SQLiteOpenHelper helper = new My_SQliteHelper(mContext,
                    "MyDB", null, 1);
            SQLiteDatabase db = helper.getWritableDatabase();

            db.delete("AppUsedHistory",
                    "app_name=?", new String[]{appName});

            db.close();
            helper.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads all TimeRecord rows into barValues in cursor order and sets BAR_MAX to the largest
     * minutes value; it needs mContext, historyData and barValues to be set up first.
     */
    public static void loadHistoryValues() {

        SQLiteOpenHelper helper = new My_SQliteHelper(mContext,
                "MyDB", null, 1);

        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cr = db.query(
                "TimeRecord",
                null, null, null, null, null, null);
        Integer cindexDay = cr
                .getColumnIndex("day");
        Integer cindexMinutes = cr
                .getColumnIndex("minutes");
        // historyData is cleared here but not filled again by this method.
        historyData.clear();
        tempData = new float[]{(float) 0, (float) 0, (float) 0, (float) 0,
                (float) 0, (float) 0, (float) 0};
        int counterForMax = 0;
        BAR_MAX = 0;
        int i = 0;
        // An empty table leaves all bars at zero, and updateBarChart then falls back to a 0 to 2
        // axis.
        if (cr.moveToFirst()) {
            do {
                String day = cr.getString(cindexDay);
                int minuteValue = Integer.parseInt(cr.getString(cindexMinutes));
                if (minuteValue > counterForMax) {
                    counterForMax = minuteValue;
                    BAR_MAX = counterForMax;
                }
                // Rows fill barValues in cursor order, so barValues must already hold a slot for
                // every TimeRecord row (seven for the week view). BAR_MAX is only raised when a
                // row exceeds zero, so with no rows or all zeros it stays at zero.
                barValues[i] = minuteValue;
                i = i + 1;
            }

            while (cr.moveToNext());
        }
        cr.close();
        db.close();
        helper.close();

    }

    /**
     * Inflates a tooltip the size of the tapped bar's rectangle and positions it over that bar.
     */
    @SuppressLint("NewApi")
    private void showBarTooltip(final int setIndex, final int entryIndex, final Rect rect) {

        mBarTooltip = (TextView) getActivity().getLayoutInflater().inflate(R.layout.bar_tooltip, null);
        // Shows the whole-number part of the tapped bar's value, so 12.7 is shown as 12;
        // entryIndex is taken to index barValues directly.
        mBarTooltip.setText(Integer.toString((int) barValues[entryIndex]));
        mBarTooltip.setTextSize(16);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        mBarTooltip.setLayoutParams(layoutParams);

        // On API 12 and later the tooltip grows from zero height and full transparency to full
        // size over 200 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mBarTooltip.setAlpha(0);
            mBarTooltip.setScaleY(0);
            mBarTooltip.animate().setDuration(200).alpha(1).scaleY(1).setInterpolator(enterInterpolator);
        }

        mBarChart.showTooltip(mBarTooltip);
    }

    /**
     * Closes the open tooltip, then opens one on entryIndex unless it is -1; mBarTooltip must be
     * non-null when this is called.
     */
    @SuppressLint("NewApi")
    private void dismissBarTooltip(final int setIndex, final int entryIndex, final Rect rect) {

        // On API 16 and later the close runs as a 100 ms shrink and fade, and removal and any
        // reopening wait for the animation to finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            mBarTooltip.animate()
                    .setDuration(100)
                    .scaleY(0)
                    .alpha(0)
                    .setInterpolator(exitInterpolator)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mBarChart.removeView(mBarTooltip);
                            // Clearing the reference marks the tooltip closed, so the next bar tap
                            // opens one instead of closing it.
                            mBarTooltip = null;


                            if (entryIndex != -1) showBarTooltip(setIndex, entryIndex, rect);
                        }
                    });

        } else {
            // Before API 16 the tooltip is removed straight away, with no animation.
            mBarChart.dismissTooltip(mBarTooltip);
            mBarTooltip = null;


            if (entryIndex != -1) showBarTooltip(setIndex, entryIndex, rect);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts an analytics session keyed by a string resource and logs a page view each time
        // the fragment starts.
        FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the analytics session opened in onStart.
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the static chart reference when the view is destroyed; onResume binds it again
        // when a new view exists.
        mBarChart = null;
    }
}

/*
 * Draws a seven-bar usage chart whose content is chosen with a spinner: today's phone total with
 * the top four apps plus walking and traveling time, minutes per weekday over the last seven days,
 * or today's top seven apps together with an AppUsageAdapter grid over their package names. A
 * spinner selection or a "refresh_dash" local broadcast calls updateChart. updateChart fills
 * chartLabels, chartValues and maxValue, taking the data from loadAppUsage, loadWeekHistory or
 * SharedPrefs. setupBarChart then draws the bars, and when the animation ends showBarTooltips
 * places one tooltip per bar. Views are bound in onCreateView before any update can run, and the
 * receiver lives from onResume to onStop.
 */
package com.vallerio.dashboard;

import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.db.chart.view.BarChartView;
import com.db.chart.view.Tooltip;
import com.vallerio.instant.AppUsageEntry;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;
import com.vallerio.report.AppUsageAdapter;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import com.db.chart.Tools;
import com.db.chart.model.BarSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Dashboard bar chart section.
 *
 */
public class DashboardGraphFragment extends Fragment {
    private BarChartView barChart;
    /**
     * Parallel to chartValues and rebuilt on each update; setupBarChart turns both arrays into one
     * BarSet, so they must keep the same length.
     */
    private String[] chartLabels;
    /**
     * Seven bar heights, read by index in showBarTooltips to match each bar rectangle.
     */
    private float[] chartValues;
    private Spinner spinner;
    private Context context;
    /**
     * shortAppNames, packageNames and minuteValues are filled together by loadAppUsage, so one
     * index refers to the same database row in all three lists.
     */
    private List<String> shortAppNames = null;
    private List<String> packageNames = null;
    private List<String> minuteValues = null;
    private AppUsageAdapter my_usage_adapter;
    private GridView appUsageGrid;
    private RelativeLayout contLayout;
    private ArrayList<AppUsageEntry> weekEntries;
    private TextView usageTitle;
    /**
     * Comes from the "dash_board_selected" argument; when false, onCreateView hides the title and
     * graph and lets the container fill the screen.
     */
    private boolean dashBoardSelected = true;
    /**
     * Last spinner position, reused by the broadcast refresh so the chosen view is redrawn rather
     * than reset.
     */
    private int selectedIndex = 0;
    private ArrayAdapter<String> gAdapter;
    private LinearLayout barChartLayout;
    private SharedPrefs preferenceReader;
    /**
     * Raw highest value of the current data; setupBarChart rounds it up in place to the top of the
     * y axis.
     */
    private int maxValue = 2;
    private LinearLayout graphUsageLayout;
    private View view;
    private BroadcastReceiver mDateTimeUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Only this message redraws, and it uses the current spinner position.
            if (message.equals("refresh_dash")) {
                try {
                    updateChart(DashboardGraphFragment.this.context,
                            DashboardGraphFragment.this.selectedIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while redrawing closes the hosting activity.
                    DashboardGraphFragment.this.getActivity().finish();
                }
            }
        }

    };

    /**
     * Resets the three lists first, then reads today's AppUsedHistory rows, largest minutes first,
     * up to limit rows. If the query fails, the lists stay empty or partly filled, so callers must
     * size their loops on the lists and not on limit.
     */
    private void loadAppUsage(int limit) {
        shortAppNames = new ArrayList<>();
        packageNames = new ArrayList<>();
        minuteValues = new ArrayList<>();

        try {
            long dateMillis = System.currentTimeMillis();
            // Formatted with the shared MyInstant.dateFormat so the string matches the stored date
            // column exactly, because the query compares with '='.
            String currentDate = MyInstant.dateFormat.format(Long
                    .valueOf(dateMillis));

            TrackerDatabase db = new TrackerDatabase(context,
                    "MyDB", null, 1);
            SQLiteDatabase dbRead = db.getWritableDatabase();
            Cursor cursor = dbRead.rawQuery("SELECT * FROM AppUsedHistory WHERE date='"
                    + currentDate + "' ORDER BY minutes DESC LIMIT " + limit, null);

            cursor.getColumnIndex("_id");
            Integer columnName = cursor.getColumnIndex("app_name");
            Integer columnMinute = cursor.getColumnIndex("minutes");

            int seconds = 0;
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        packageNames.add(cursor.getString(columnName));
                        shortAppNames.add(shortAppName(context, cursor.getString(columnName)));
                        // The minutes column is handled as seconds and converted with integer
                        // division, e.g. 150 becomes 2 minutes and 59 becomes 0.
                        seconds = Integer.parseInt(cursor.getString(columnMinute));
                        int minutes = seconds / 60;
                        minuteValues.add(minutes + "");
                    } while (cursor.moveToNext());
                }
            }

            // Cursor, connection and helper are closed on the success path only; an exception
            // skips straight to the catch.
            cursor.close();
            dbRead.close();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** updating the chart graph data.
     *
     * @param selectedContext context to get preference values
     * @param selectedMenuItem item selected menu value to display graph view
     */
    private void updateChart(Context selectedContext, int selectedMenuItem) {
        // Each branch sets the visibility of the chart, grid and layout and clears the old
        // tooltips before it fills the arrays. Positions other than 0 to 2 leave the chart
        // untouched.
        try {
            if (selectedMenuItem == 0) {
                barChart.setVisibility(View.VISIBLE);
                appUsageGrid.setVisibility(View.GONE);
                barChartLayout.setVisibility(View.GONE);
                barChart.dismissAllTooltips();
                chartLabels = new String[] {"", "", "", "", "", "", ""};
                chartValues = new float[] {0, 0, 0, 0, 0, 0, 0};
                // Four app rows fit between the phone total at slot 0 and the walking and
                // traveling slots at the end.
                loadAppUsage(4);

                long lastUpdateTime = preferenceReader.getLong2(selectedContext,
                        "PREF_TOTAL_MINUTES", 0);
                chartLabels[0] = context.getResources().getString(R.string.menu_phone);
                chartValues[0] = lastUpdateTime;
                maxValue = (int) lastUpdateTime;
                // i is declared outside the loop because its final value, the number of apps read,
                // positions the walking and traveling bars.
                int i = 0;
                for (i = 0; i < minuteValues.size(); i++) {
                    chartValues[i + 1] = Float.parseFloat(minuteValues.get(i));
                    chartLabels[i + 1] = shortAppNames.get(i);
                    if (chartValues[i + 1] > maxValue) {
                        maxValue = (int) chartValues[i + 1];
                    }
                }

                // With four apps, i is 4, so walking goes to slot 5 and traveling to slot 6. With
                // two apps they land at 3 and 4, and slots 5 and 6 keep an empty label and a zero.
                chartValues[i + 1] = preferenceReader.getLong2(selectedContext,
                        "PREF_WALKING_TIME", 0);
                chartLabels[i + 1] = context.getResources().getString(R.string.walk);
                chartValues[i + 2] = preferenceReader.getLong2(selectedContext,
                        "PREF_TRAVELING_TIME", 0);
                chartLabels[i + 2] = context.getResources().getString(R.string.travel);
                if (chartValues[i + 1] > maxValue) {
                    maxValue = (int) chartValues[i + 1];
                }
                if (chartValues[i + 2] > maxValue) {
                    maxValue = (int) chartValues[i + 2];
                }
            } else if (selectedMenuItem == 1) {
                barChart.setVisibility(View.VISIBLE);
                appUsageGrid.setVisibility(View.GONE);
                barChartLayout.setVisibility(View.GONE);
                barChart.dismissAllTooltips();
                // Week labels come from a resource array and line up by index with the
                // Sunday-first slots that loadWeekHistory fills.
                chartLabels = getResources().getStringArray(R.array.graph_week_name);
                chartValues = new float[] {0, 0, 0, 0, 0, 0, 0};
                // loadWeekHistory clears this list, so it has to exist before that call.
                weekEntries = new ArrayList<>();
                loadWeekHistory();
            } else if (selectedMenuItem == 2) {
                // Starting value, kept when no app rows come back.
                maxValue = 2;
                barChart.setVisibility(View.VISIBLE);
                appUsageGrid.setVisibility(View.VISIBLE);
                barChartLayout.setVisibility(View.GONE);
                barChart.dismissAllTooltips();
                chartLabels = new String[] {"", "", "", "", "", "", ""};
                chartValues = new float[] {0, 0, 0, 0, 0, 0, 0};
                loadAppUsage(7);
                for (int i = 0; i < minuteValues.size(); i++) {
                    // The rows arrive sorted descending, so the first entry is the largest and
                    // sets maxValue.
                    maxValue = Integer.parseInt(minuteValues.get(0));
                    chartValues[i] = Float.parseFloat(minuteValues.get(i));
                }
                // This branch draws the chart itself and returns, because the grid adapter has to
                // be attached afterwards.
                setupBarChart();
                my_usage_adapter = new AppUsageAdapter(context, packageNames,
                        null, null);

                appUsageGrid.setAdapter(my_usage_adapter);
                return;

            } else {
                return;
            }
            // Branches 0 and 1 fall through to this shared draw.
            setupBarChart();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** bind views.
     *
     */
    private void bindViews() {
        barChart = (BarChartView) view.findViewById(R.id.barchart);
        barChartLayout = (LinearLayout) view.findViewById(R.id.layout_BarChart);
    }

    /**
     * Matches the bar rectangles of the first data set to chartValues by index, so it relies on
     * the chart having drawn one bar per value. Tooltips are skipped while the fragment has no
     * activity.
     */
    private void showBarTooltips() {
        ArrayList<ArrayList<Rect>> barsRects =  new ArrayList<>();
        barsRects.add(barChart.getEntriesArea(0));
        for (int i = 0; i < chartValues.length; i++) {
            if (getActivity() != null) {
                Tooltip tip = new Tooltip(getActivity(), R.layout.barchart_tooltip,
                        R.id.value);
                tip.prepare(barsRects.get(0).get(i), chartValues[i]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1));
                    tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
                }

                barChart.showTooltip(tip, true);
            }
        }
    }

    /**
     * Dismisses the old tooltips and clears the old data before adding the new set, so only one
     * BarSet is ever drawn.
     */
    private void setupBarChart() {
        try {
            barChart.dismissAllTooltips();
            barChart.reset();
            Tooltip tip = new Tooltip(getActivity(),
                    R.layout.barchart_tooltip);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1));
                tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
            }
            barChart.setTooltips(tip);

            BarSet barSet = new BarSet(chartLabels, chartValues);
            barSet.setColor(getResources().getColor(R.color.bar_fill2));

            barChart.addData(barSet);

            barChart.setSetSpacing(Tools.fromDpToPx(0));
            barChart.setBarSpacing(Tools.fromDpToPx(14));
            barChart.setRoundCorners(Tools.fromDpToPx(1));
            // Rounds the axis top up. Above 20 it uses tens: 47 gives iSteps 5 and a top of 50.
            // From 1 to 20 it uses twos: 7 gives iSteps 4 and a top of 8. Zero or less falls back
            // to a top of 2.
            int iSteps = 2;
            if (maxValue > 20) {
                double value = maxValue;
                iSteps = (int) Math.ceil(value / 10.0D);
                maxValue = iSteps * 10;

            } else if (maxValue <= 0) {
                maxValue = 2;
                iSteps = 2;

            } else {
                double value = maxValue;
                iSteps = (int) Math.ceil(value / 2.0D);
                maxValue = iSteps * 2;

            }
            // Animation order of the seven entries, so bars rise left to right, each overlapping
            // half of the previous one.
            int[] order = {0, 1, 2, 3, 4, 5, 6};

            barChart.setBorderSpacing(0.0F);
            barChart.setAxisBorderValues(0, maxValue, iSteps);
            barChart.setYAxis(true);
            barChart.setXLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
            barChart.setYLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
            barChart.setAxisColor(getResources().getColor(R.color.bar_fill2));

            Runnable action = new Runnable() {

                @Override
                public void run() {
                    // williamchart still runs a cancelled end action; after reset() the chart holds another set.
                    if (barChart.getData().contains(barSet)) showBarTooltips();
                }
            };

            // The tooltips are placed only after the animation ends, when the bar rectangles have
            // their final positions.
            com.db.chart.view.animation.Animation gridStyle = new com.db.chart.view.animation.Animation();
            gridStyle.setOverlap(0.5f, order).setEndAction(action);
            barChart.show(gridStyle);

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            // An index error while drawing closes the hosting activity.
            getActivity().finish();
        }

    }

    /** short the application name.
     *
     * @param context context to pass in search of package
     * @param packageName name of application user want to short the name of application
     * @return short the title of the application
     */
    public String shortAppName(Context context, String packageName) {
        // Keeps the first word of the app label. A word longer than seven characters is cut to its
        // first six, so "Calculator" becomes "Calcul", while a seven-letter word stays whole. An
        // unknown package returns the package name unchanged.
        PackageManager packageManager = context.getPackageManager();
        try {
            String appName = packageManager.getApplicationInfo(packageName, 0)
                    .loadLabel(packageManager).toString();
            String[] elements = appName.split(" ");
            String shortName;
            if (elements[0].length() > 7) {
                shortName = elements[0].substring(0, 6);
            } else {
                shortName = elements[0];
            }
            return shortName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /** Loads the minutes of the last seven days into the chart values.
     *
     */
    public void loadWeekHistory() {
        // Builds a condition with seven ORs, covering today and each of the six days before, in
        // the same date format that the rows store.
        String dateSelection = "";
        for (int i = 0; i <= 6; i++) {
            String day;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_YEAR, -i);

            day = MyInstant.dateFormat.format(Long.valueOf(calendar
                    .getTimeInMillis()));

            if (i == 0) {
                dateSelection = dateSelection + "date like '" + day + "'";
            } else {
                dateSelection = dateSelection + " or date like '" + day + "'";
            }
        }
        try {
            TrackerDatabase db = new TrackerDatabase(context,
                    "MyDB", null, 1);
            SQLiteDatabase dbRead = db.getWritableDatabase();
            Cursor cursor = dbRead.rawQuery("SELECT * from historyrecord WHERE " + dateSelection + ";",
                    null);

            Integer columnId = cursor.getColumnIndex("minutes");
            Integer columnDate = cursor.getColumnIndex("date");
            // Relies on updateChart having created weekEntries; a null list throws here, and the
            // catch below swallows the exception.
            weekEntries.clear();
            int highestMinutes = 0;
            int currentMinutes = 0;
            // Reset before reading, so a week with no rows leaves the axis to setupBarChart's
            // fallback of 2.
            maxValue = 0;
            if (cursor.moveToFirst()) {
                do {
                    String lastUpdate = cursor.getString(columnDate);
                    Date lastUpdateDate = MyInstant.dateFormat.parse(lastUpdate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lastUpdateDate);
                    // DAY_OF_WEEK starts with Sunday as 1, so slot 0 is Sunday and slot 6 is
                    // Saturday, whatever day today is. Two rows for the same date overwrite each
                    // other, and the last row read wins.
                    int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    currentMinutes = Integer.parseInt(cursor.getString(columnId));
                    chartValues[day] = currentMinutes;
                    // maxValue only changes when a row exceeds the running highest, so with no
                    // rows it stays at zero.
                    if (currentMinutes > highestMinutes) {
                        highestMinutes = currentMinutes;
                        maxValue = highestMinutes;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbRead.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments, dashBoardSelected keeps its default of true.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            dashBoardSelected = args.getBoolean("dash_board_selected");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dashboard_graph_fragment, container,
                false);
        // Kept for database, resource and adapter calls made later from listeners and the
        // receiver.
        context = getActivity();
        ((androidx.appcompat.app.AppCompatActivity) getActivity())
                .getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                        R.color.actionbar_color)));
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getActivity().getWindow().setStatusBarColor(
                    getResources().getColor(R.color.actionbar_primary_color));
        }

        preferenceReader = new SharedPrefs();
        // Needs view to be inflated first, because both lookups go through it.
        bindViews();
        spinner = (Spinner) view.findViewById(R.id.spinner);
        LinearLayout barChartLayout = (LinearLayout) view
                .findViewById(R.id.layout_graph);

        appUsageGrid = (GridView) view.findViewById(R.id.gv_appusage_graph);
        usageTitle = (TextView) view
                .findViewById(R.id.graph_usage_title);
        View graphView = (View) view
                .findViewById(R.id.graph_view);
        contLayout = (RelativeLayout) view
                .findViewById(R.id.relativeLayout1);
        graphUsageLayout = (LinearLayout) view
                .findViewById(R.id.graphUsageLayout);
        TableRow tableRow = (TableRow) view.findViewById(R.id.history_tableRow);
        // The history row is hidden when the device language is Arabic.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            tableRow.setVisibility(View.GONE);
        } else {
            tableRow.setVisibility(View.VISIBLE);
        }

        // The grid is for display only, so it takes no clicks or long clicks.
        appUsageGrid.setEnabled(false);
        appUsageGrid.setLongClickable(false);
        appUsageGrid.setClickable(false);
        String[] values = getResources().getStringArray(R.array.graph_menu);

        gAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, values);
        gAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(gAdapter);

        // The spinner also reports its initial selection, so the first chart is drawn through this
        // listener.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    // Stored before drawing so a later refresh broadcast redraws the same view.
                    selectedIndex = position;
                    updateChart(context, selectedIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    getActivity().finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (!dashBoardSelected) {
            usageTitle
                    .setVisibility(View.GONE);
            graphView
                    .setVisibility(View.GONE);
            contLayout
                    .setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
            // INVISIBLE rather than GONE, so the layout keeps its space.
            graphUsageLayout
                    .setVisibility(View.INVISIBLE);
        }

        graphUsageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens View_Activity with className 4 as its only extra.
                Intent mIntent = new Intent(getActivity().getApplication(),
                        View_Activity.class);
                mIntent.putExtra("className", 4);
                getActivity().startActivity(
                        mIntent);
            }
        });

        Typeface type = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Light.ttf");
        usageTitle.setTypeface(type);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps repeated resumes from registering the receiver twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDateTimeUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDateTimeUpdateReceiver,
                new IntentFilter("local_receiver"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // After the fragment stops, no refresh reaches views that may be gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDateTimeUpdateReceiver);
    }
}

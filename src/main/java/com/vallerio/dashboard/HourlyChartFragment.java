/*
 * Draws a line chart of up to seven rows from the local HourlyTracking table. It has a solid
 * dotted line for unlock counts and a dashed line for the minutes value divided by 60.
 * onCreateView inflates the layout, setupChart finds the chart view and builds the grid paint,
 * loadData fills the nine-slot label and value arrays and the y-axis maximum, and drawChart builds
 * both line sets and rounds the axis. That order matters: setupChart needs rootView, and drawChart
 * reads chartData, maxY and gridPaint from the two earlier steps.
 */
package com.vallerio.dashboard;

import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.db.chart.view.animation.style.DashAnimation;
import com.vallerio.instant.R;

import app.database.TrackerDatabase;
import com.db.chart.Tools;
import com.db.chart.model.LineSet;

//This class creates the hourly chart in dashboard.
public class HourlyChartFragment extends Fragment {

    private LineChartView chart;
    private Context context;
    /**
     * Top of the y axis; loadData sets it from the data and drawChart rounds it up before use.
     */
    private int maxY;
    private int minY;
    private String[] hourLabels;
    /**
     * Values per chart slot, nine long so slots 0 and 8 frame up to seven data points; index n
     * pairs with hourLabels[n].
     */
    private float[] unlockCounts;
    private float[] durations;
    /**
     * Row 0 holds unlockCounts and row 1 durations; drawChart indexes both rows, so it must run
     * after loadData.
     */
    private float[][] chartData;
    private Paint gridPaint;
    View rootView;

    /**
     * Starts with nine zero slots, empty labels and a maxY of 10, the same shape loadData gives
     * these fields.
     */
    public HourlyChartFragment() {
        unlockCounts = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        durations = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        maxY = 10;
        minY = 0;
        hourLabels = new String[]{"", "", "", "", "", "", "", "", ""};

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.line_graph, container, false);
        // Set activity to variable
        context = getActivity();

        setupChart();

        loadData(context);

        drawChart();
        return rootView;
    }

    private void setupChart() {

        chart = (LineChartView) rootView.findViewById(R.id.linechart);

        // Define a grid
        gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.line_grid));
        gridPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(0.75f));

    }

    private void drawChart() {

        // Axis step; it keeps the value 2 when maxY is zero or less, and is recomputed below
        // otherwise.
        int steps = 2;

        try {
            chart.reset();

            Tooltip tip = new Tooltip(getActivity(), R.layout.linrchart_tooltip, R.id.value);

            // The tooltip fades and scales in to full size on enter, and fades and shrinks to zero
            // on exit; older platforms get no tooltip animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //Using a library specific animation
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                PropertyValuesHolder pvhZ = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);

                tip.setEnterAnimation(pvhX, pvhY, pvhZ);


                PropertyValuesHolder hide_pvhx = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);
                PropertyValuesHolder hide_pvhy = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
                PropertyValuesHolder hide_pvhz = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);

                tip.setExitAnimation(hide_pvhx, hide_pvhy, hide_pvhz);
            }

            chart.setTooltips(tip);

            // Data
            LineSet sonyLine = new LineSet(hourLabels, chartData[0]);
            sonyLine.setColor(getResources().getColor(R.color.line));
            sonyLine.setThickness(Tools.fromDpToPx(3f));
            sonyLine.setDotsStrokeThickness(Tools.fromDpToPx(2f));
            sonyLine.setDotsStrokeColor(getResources().getColor(R.color.line));
            sonyLine.setDotsColor(Color.WHITE);
            // The solid line spans every slot, from index 0 to the label count of nine.
            sonyLine.beginAt(0);
            sonyLine.endAt(hourLabels.length);
            chart.addData(sonyLine);

            // Second set added, so it has index 1, the one animateSet targets with the dash
            // animation below.
            LineSet panasonicLine = new LineSet(hourLabels, chartData[1]);
            panasonicLine.setColor(getResources().getColor(R.color.line));
            panasonicLine.setThickness(Tools.fromDpToPx(3f));
            panasonicLine.setDashed(new float[]{5, 5});
            chart.addData(panasonicLine);

            // Round the maximum up so that the axis steps divide it evenly
            if (maxY > 20) {
                // Example: maxY 37 gives steps ceil(3.7) = 4 and maxY 40; below, maxY 7 gives
                // steps ceil(3.5) = 4 and maxY 8, so the top is a multiple of steps.
                steps = (int) Math.ceil((double) maxY / 10);
                maxY = steps * 10;
            } else if (maxY <= 0) {
                // With no positive value the axis still spans 0 to 2, using the initial step of 2.
                maxY = 2;
            }else {
                steps = (int) Math.ceil((double) maxY / 2);
                maxY = steps * 2;
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            // An index error while building the sets finishes the hosting activity instead of
            // drawing a partial chart.
            e.printStackTrace();
            getActivity().finish();
            return;
        }
        try {
            chart.setBorderSpacing(Tools.fromDpToPx(4f));
            chart.setGrid(com.db.chart.view.ChartView.GridType.HORIZONTAL, gridPaint);
            chart.setXAxis(true);
            chart.setXLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
            chart.setYAxis(true);
            chart.setYLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
            // steps is passed as the third argument, and maxY is a multiple of it after the
            // rounding above.
            chart.setAxisBorderValues(minY, maxY, steps);

            com.db.chart.view.animation.Animation anim = new com.db.chart.view.animation.Animation();
            anim.setStartPoint(-1f, 0.5f);
            chart.show(anim);

            // Set 1 is the dashed durations line added second.
            chart.animateSet(1, new DashAnimation());
        } catch (ArrayIndexOutOfBoundsException e) {

            e.printStackTrace();
            getActivity().finish();
        }

    }

    /**
     * Reads the latest 7 HourlyTracking rows (up to 7) into slots 1 to 7 of nine-slot arrays. Slots 0 and 8 stay
     * zero with empty labels, so the line starts and ends at zero.
     */
    public void loadData(Context contexts){ //Retrieves info from database to populate chart
        // Declared outside the try so the finally block can close whatever was opened, even when
        // opening fails partway.
        TrackerDatabase appHelperWrite = null;
        SQLiteDatabase dbWrite = null;
        Cursor cursor = null;
        try {
        appHelperWrite = new TrackerDatabase(contexts, "MyDB",
                null, 1);

        dbWrite = appHelperWrite.getWritableDatabase();

        // The latest 7 of the hours kept, oldest first.
        cursor = dbWrite.rawQuery("SELECT * FROM (SELECT * FROM HourlyTracking ORDER BY _id DESC LIMIT 7) ORDER BY _id",
                null);

        // The arrays are rebuilt on every load, so values from an earlier load never carry over.
        unlockCounts = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        durations = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        hourLabels = new String[]{"", "", "", "", "", "", "", "", ""};

        // Index count - 1 is written, so the first row lands in slot 1 and the seventh in slot 7,
        // leaving slot 8 at zero.
        int count = 2;

        if (cursor.getCount() > 0) { //Checks if there are entries in the database

            if (cursor.moveToFirst()) {

                int maxValue=0;
                unlockCounts[0] = 0;
                durations[0] = 0;

                do {

                        int colId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));
                        int colHour = Integer.parseInt(cursor.getString(cursor.getColumnIndex("hour")));
                        // Integer division: a stored 150 becomes 2, and anything under 60 becomes
                        // 0.
                        int colMin = Integer.parseInt(cursor.getString(cursor.getColumnIndex("minutes"))) / 60;
                        int colunlockCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("unlockCount")));

                         //Tracks the largest value seen so far to scale the y axis
                        if(colunlockCount==0&&colMin==0){
                            // maxY ends as whatever the last row sets. Rows (5 unlocks, 3) then
                            // (0, 0) give maxValue 5 and a final maxY of max(5, 10) = 10. A zero
                            // row followed by (5, 3) ends with the running maximum, 5.
                            maxY=Math.max(maxValue, 10);
                        }
                        else if(colunlockCount<colMin){
                            if(maxValue<colMin) {
                                maxY = colMin;
                                maxValue=colMin;
                            }
                            else
                                maxY = maxValue;
                        }
                        else{
                            if(maxValue<colunlockCount) {
                                maxY = colunlockCount;
                                maxValue=colunlockCount;
                            }
                            else
                                maxY = maxValue;

                        }

                        // Hours 13 to 23 become 1 to 11 with the PM string, 0 becomes 12 AM, 12
                        // becomes 12 PM, and 1 to 11 keep the AM string.
                        if (colHour > 12) {
                            colHour = colHour - 12;
                            hourLabels[count - 1] = colHour+getResources().getString(R.string.PM);
                        } else if (colHour == 0) {
                            hourLabels[count - 1] = "12"+getResources().getString(R.string.AM);
                        } else if (colHour == 12) {
                            hourLabels[count - 1] = "12"+getResources().getString(R.string.PM);
                        } else {
                            hourLabels[count - 1] = colHour+getResources().getString(R.string.AM);
                        }

                        unlockCounts[count - 1] = colunlockCount;
                        durations[count - 1] = colMin;
                        count++;
                }while (cursor.moveToNext());
                unlockCounts[8] = 0;
                durations[8] = 0;
            }

        }
            } catch (Exception e) {
        // Any failure is only logged; the arrays keep whatever they held at that point, and the
        // chart is still drawn from them.
        e.printStackTrace();
    } finally {
        if (cursor != null) cursor.close();
        if (dbWrite != null) dbWrite.close();
        if (appHelperWrite != null) appHelperWrite.close();
    }

        // Built after the finally block, so chartData is set even when the query failed.
        chartData = new float[][]{
                unlockCounts,
                durations,
        };
    }
}

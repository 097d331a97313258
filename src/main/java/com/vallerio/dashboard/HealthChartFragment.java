/*
 * Draws a line chart from values kept in MyInstant: a solid line from chartValues and a dashed
 * line from chartDashedValues, both over chartLabels. onCreateView inflates the layout and calls
 * initChart, which finds the chart and builds the dashed grid paint. drawChart then builds both
 * data sets and rounds MyInstant.chartMaxValue up to set the y-axis. A Flurry analytics session
 * spans onStart to onStop.
 */
package com.vallerio.dashboard;

import android.animation.PropertyValuesHolder;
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
import com.db.chart.view.animation.style.DashAnimation;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import com.db.chart.Tools;

public class HealthChartFragment extends Fragment {
    /**
     * Row 0 feeds the solid line and row 1 the dashed one; both are filled from MyInstant in
     * onCreateView before drawing.
     */
    private float[][] chartData;
    private LineChartView chart;
    /**
     * Bottom of the y-axis.
     */
    private int minValue = 0;
    private Paint gridPaint;

    View rootView;

    public HealthChartFragment() {
    }

    /**
     * Must run before drawChart, which uses both chart and gridPaint.
     */
    private void initChart() {
        chart = rootView.findViewById(R.id.healthLineChart);
        // Grid
        gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.line_grid));
        gridPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(Tools.fromDpToPx(0.75f));
    }

    private void drawChart() {
        // Data
        this.chart.reset();
        com.db.chart.view.Tooltip tooltip = new com.db.chart.view.Tooltip(getActivity(), R.layout.linrchart_tooltip, R.id.value);
        // The tooltip fades and scales in and out only on API 14 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tooltip.setEnterAnimation(
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));

            tooltip.setExitAnimation(
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f));
        }
        this.chart.setTooltips(tooltip);
        com.db.chart.model.LineSet dataset = new com.db.chart.model.LineSet(MyInstant.chartLabels, this.chartData[0]);
        dataset.setColor(getResources().getColor(R.color.line));
        dataset.setThickness(Tools.fromDpToPx(3f));
        dataset.setDotsStrokeThickness(Tools.fromDpToPx(2f));
        dataset.setDotsStrokeColor(getResources().getColor(R.color.line));
        dataset.setDotsColor(Color.WHITE);
        // The solid line spans every label, from index 0 to chartLabels.length.
        dataset.beginAt(0);
        dataset.endAt(MyInstant.chartLabels.length);
        this.chart.addData(dataset);

        // Dashed line
        com.db.chart.model.LineSet dashedDataset =
                new com.db.chart.model.LineSet(MyInstant.chartLabels, this.chartData[1]);
        dashedDataset.setColor(getResources().getColor(R.color.line));
        dashedDataset.setThickness(Tools.fromDpToPx(3f));
        dashedDataset.setDashed(new float[]{5f, 5f});
        this.chart.addData(dashedDataset);
        // Chart
        int nodes = 2;
        if (MyInstant.chartMaxValue > 20) {
            nodes = (int) Math.ceil(MyInstant.chartMaxValue / 10d);
            MyInstant.chartMaxValue = nodes * 10;
        } else if (MyInstant.chartMaxValue <= 0) {
            MyInstant.chartMaxValue = 2;
        } else {
            nodes = (int) Math.ceil(MyInstant.chartMaxValue / 2d);
            MyInstant.chartMaxValue = nodes * 2;
        }
        try {
            com.db.chart.view.ChartView chartView = this.chart;
            chartView.setBorderSpacing(Tools.fromDpToPx(4f));
            chartView.setGrid(com.db.chart.view.ChartView.GridType.HORIZONTAL, this.gridPaint);
            chartView.setXAxis(true);
            chartView.setXLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
            chartView.setYAxis(true);
            chartView.setYLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
            chartView.setAxisBorderValues(this.minValue, MyInstant.chartMaxValue, nodes);
            com.db.chart.view.animation.Animation animation = new com.db.chart.view.animation.Animation();
            animation.setStartPoint(-1, 0.5f);
            chartView.show(animation);
            // Index 1 is the dashed set, added second, so it gets the dash animation.
            this.chart.animateSet(1, new DashAnimation());
        } catch (NullPointerException e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.health_line_graph, container, false);
        initChart();
        // The arrays are read once here and drawn right after, so MyInstant must be filled before
        // this fragment's view is created.
        this.chartData = new float[][]{MyInstant.chartValues, MyInstant.chartDashedValues};
        drawChart();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session key comes from the FLURRY_API_KEY string resource; onStop ends the session.
        com.flurry.android.FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
    }

    @Override
    public void onStop() {
        super.onStop();
        com.flurry.android.FlurryAgent.onEndSession(getActivity());
    }
}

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
import com.db.chart.view.animation.redraw.b;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import f.b.a.a;

/**
 * Draws a line chart of MyInstant.chartValues as a solid line and chartDashedValues as a dashed
 * line, both over MyInstant.chartLabels.
 */
public class HealthChartFragment extends Fragment {
    /**
     * Row 0 holds the solid line and row 1 the dashed line; both are read against the same labels.
     */
    private float[][] chartData;
    private LineChartView chart;
    private int minValue = 0;
    private Paint gridPaint;

    View rootView;

    public HealthChartFragment() {
    }

    private void initChart() {
        chart = rootView.findViewById(R.id.healthLineChart);
        // Grid
        gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.line_grid));
        // Grid lines are drawn as 5 on, 5 off.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(a.a(0.75f));
    }

    private void drawChart() {
        // Data
        this.chart.c();
        com.db.chart.view.d_2 tooltip = new com.db.chart.view.d_2(getActivity(), R.layout.linrchart_tooltip, R.id.value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tooltip.a(
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));

            tooltip.b(
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f));
        }
        this.chart.setTooltips(tooltip);
        f.b.a.c.e_2 dataset = new f.b.a.c.e_2(MyInstant.chartLabels, this.chartData[0]);
        dataset.f(getResources().getColor(R.color.line));
        dataset.c(a.a(3f));
        dataset.b(a.a(2f));
        dataset.i(getResources().getColor(R.color.line));
        dataset.h(Color.WHITE);
        dataset.d(0);
        dataset.e(MyInstant.chartLabels.length);
        this.chart.a(dataset);

        // Dashed line
        f.b.a.c.e_2 dashedDataset =
                new f.b.a.c.e_2(MyInstant.chartLabels, this.chartData[1]);
        dashedDataset.f(getResources().getColor(R.color.line));
        dashedDataset.c(a.a(3f));
        dashedDataset.a(new float[]{5f, 5f});
        this.chart.a(dashedDataset);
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
            com.db.chart.view.c chartView = this.chart;
            chartView.a(a.a(4f));
            chartView.a(com.db.chart.view.c.c_2.HORIZONTAL, this.gridPaint);
            chartView.a(true);
            chartView.a(com.db.chart.view.a.a_2.OUTSIDE);
            chartView.b(true);
            chartView.b(com.db.chart.view.a.a_2.OUTSIDE);
            chartView.a(this.minValue, MyInstant.chartMaxValue, nodes);
            com.db.chart.view.g.a animation = new com.db.chart.view.g.a();
            animation.a(-1, 0.5f);
            chartView.a(animation);
            this.chart.a(1, new b());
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
        // This must be set before drawChart, which reads both rows.
        this.chartData = new float[][]{MyInstant.chartValues, MyInstant.chartDashedValues};
        drawChart();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        f.d.a.a.b(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
    }

    @Override
    public void onStop() {
        super.onStop();
        f.d.a.a.a(getActivity());
    }
}

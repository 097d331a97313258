package com.db.chart.view.animation.redraw;

import com.db.chart.view.c;

import app.chart.model.data.ChartData;

public abstract class RedrawLoop {

    private ChartData data;

    private c chartView;

    /**
     * Time interval between animations' updates, in milliseconds.
     */
    private static final int REDRAW_INTERVAL = 100;

    /**
     * Redraws the chart and schedules the next update while the chart view allows it.
     */
    private final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {

            // Rescheduling happens only inside this check, so once it fails the loop stops until
            // start is called again.
            if (chartView.a()) {
                chartView.postInvalidate();
                tick(data);
            }
        }

    };

    /**
     * Update the animation state.
     *
     * @param chart update this chart.
     */
    protected abstract void update(ChartData chart);

    private void tick(ChartData chart) {

        update(chart);
        // Runs update first, then posts the next redraw 100 ms later.
        chartView.postDelayed(redrawTask, REDRAW_INTERVAL);
    }

    public void start(c chart, ChartData data) {

        this.chartView = chart;
        this.data = data;
        tick(data);
    }

}

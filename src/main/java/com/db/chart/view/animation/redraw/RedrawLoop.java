package com.db.chart.view.animation.redraw;

import com.db.chart.model.ChartSet;
import com.db.chart.view.ChartView;

public abstract class RedrawLoop {

    private ChartSet data;

    private ChartView chartView;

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
            if (chartView.canIPleaseAskYouToDraw()) {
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
    protected abstract void update(ChartSet chart);

    private void tick(ChartSet chart) {

        update(chart);
        // Runs update first, then posts the next redraw 100 ms later.
        chartView.postDelayed(redrawTask, REDRAW_INTERVAL);
    }

    public void start(ChartView chart, ChartSet data) {

        this.chartView = chart;
        this.data = data;
        tick(data);
    }

}

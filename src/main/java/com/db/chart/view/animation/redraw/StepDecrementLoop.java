package com.db.chart.view.animation.redraw;

import app.chart.model.data.ChartData;
import app.chart.model.data.StepChartData;

public class StepDecrementLoop extends RedrawLoop {

    @Override
    public void update(ChartData data) {
        // data must be a StepChartData; each tick lowers its step by 4.
        StepChartData chart = (StepChartData) data;
        chart.setStep((chart.getStep() - 4));
    }

}

package com.db.chart.view.animation.redraw;

import com.db.chart.model.ChartSet;
import com.db.chart.model.LineSet;

public class StepDecrementLoop extends RedrawLoop {

    @Override
    public void update(ChartSet data) {
        // data must be a LineSet; each tick lowers its dash phase by 4.
        LineSet chart = (LineSet) data;
        chart.setDashedPhase((chart.getDashedPhase() - 4));
    }

}

/*
 * Supplies quintic curves to EasingFunction: easeIn returns time^5, easeOut returns (time-1)^5+1,
 * and easeInOut runs each half on a doubled time scale, meeting at 0.5.
 */
package com.db.chart.view.animation.easing;

public class QuinticEasing
        extends EasingFunction {

    @Override
    protected float easeOut(float time) {
        return (float) Math.pow(time - 1f, 5) + 1f;
    }

    @Override
    protected float easeInOut(float time) {

        time /= 0.5f;
        if (time < 1f)
            return 0.5f * time * time * time * time * time;
        time -= 2f;

        return 0.5f * (time * time * time * time * time + 2f);
    }

    @Override
    protected float easeIn(float time) {
        return time * time * time * time * time;
    }

}

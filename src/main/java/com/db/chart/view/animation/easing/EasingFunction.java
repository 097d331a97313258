package com.db.chart.view.animation.easing;

public abstract class EasingFunction {

    /**
     * Per instance, so setMode changes the mode of this EasingFunction only.
     */
    private int mode = 0;

    /**
     * Applies the easing curve of the current mode:
     * 0 eases out, 1 eases in and out, 2 eases in.
     */
    public float getInterpolation(float time) {

        float value = 1.0f;

        // Any mode other than 0, 1 or 2 returns 1.0 regardless of time.
        if (mode == 0) {
            value = easeOut(time);
        } else if (mode == 1) {
            value = easeInOut(time);
        } else if (mode == 2) {
            value = easeIn(time);
        }

        return value;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    abstract protected float easeOut(float time);

    abstract protected float easeInOut(float time);

    abstract protected float easeIn(float time);

}

// Stand-in for Google Fit's Value (Play services fitness, not served for this build): one field's
// value in a data point, a whole number or, for the activity field, the activity's name.
package com.google.android.gms.fitness.data;

public final class Value {
    private int intValue;
    private String activity = "unknown";

    public int asInt() {
        return intValue;
    }

    public void setInt(int value) {
        intValue = value;
    }

    public String asActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }
}

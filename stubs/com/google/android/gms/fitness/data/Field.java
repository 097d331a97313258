// Stand-in for Google Fit's Field (Play services fitness, not served for this build): a named
// field of a data type.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_ACTIVITY = new Field("activity");
    public static final Field FIELD_STEPS = new Field("steps");
    public static final Field FIELD_DURATION = new Field("duration");
    public static final Field FIELD_NUM_SEGMENTS = new Field("num_segments");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

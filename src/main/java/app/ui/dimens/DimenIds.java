/*
 * Holds constant integer resource IDs, one per named dimension, for code that looks dimension
 * values up by ID.
 */
package app.ui.dimens;

/**
 * Dimension resource ID constants.
 */
public final class DimenIds {
    public static final int axis_dist_from_label = 2131165269;
    public static final int axis_thickness = 2131165270;
    public static final int bar_spacing = 2131165271;
    public static final int dot_region_radius = 2131165373;
    public static final int font_size = 2131165382;
    public static final int grid_thickness = 2131165383;
    public static final int set_spacing = 2131165587;
}

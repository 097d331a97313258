package com.vallerio.instant;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher. Sets the layout flags the screens read, then opens MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    /** Landscape screen. */
    public static boolean screenOrientation;
    /** A tablet-sized screen (smallest width 600dp or more): two dashboard columns. */
    public static boolean isTabletLayout;
    /** Graphs and Google Fit parts of the detail screens are on. */
    public static boolean showBarGraph = true, showLineGraph = true, showGraph = true, fitEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration config = getResources().getConfiguration();
        screenOrientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        isTabletLayout = config.smallestScreenWidthDp >= 600;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

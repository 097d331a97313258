package com.vallerio.instant;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import app.oem.SharedPrefs;

/**
 * Launcher. Sets the layout flags the screens read and whether the device has the usage-access
 * settings (unless a crash handler cleared PREF_APP_FIRST_CRASH_APPUSAGE), then opens MainActivity.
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
        SharedPrefs prefs = new SharedPrefs();
        prefs.putBoolean(this, "PREF_APPUSAGE_SETTINGS_STATUS", prefs.getBoolean2(this, "PREF_APP_FIRST_CRASH_APPUSAGE", true)
                && new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).resolveActivity(getPackageManager()) != null);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

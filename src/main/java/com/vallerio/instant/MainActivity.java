package com.vallerio.instant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.vallerio.dashboard.DashboardFragment;

import app.oem.SharedPrefs;

import com.vallerio.Insight.InsightFragment;
import com.vallerio.goals.GoalsFragment;
import com.vallerio.report.ReportFragment;

/**
 * Main screen: the section chosen in the bottom navigation (dashboard, insights, report, goals)
 * fills R.id.myframe1. R.id.tabs stays hidden unless a section shows it. A widget row opens its
 * detail screen through the "activity_position" extra; a report notification opens the report
 * section through the "mid_week_intent" extra, which ReportFragment reads.
 */
public class MainActivity extends AppCompatActivity {

    private BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        navigation = findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return showSection(item.getItemId());
            }
        });
        if (savedInstanceState == null) {
            navigation.setSelectedItemId(getIntent().hasExtra("mid_week_intent") ? R.id.navigation_report : R.id.navigation_dashboard);
            openWidgetRow(getIntent().getIntExtra("activity_position", -1));
        }
    }

    private boolean showSection(int itemId) {
        Fragment fragment = null;
        switch (itemId) {
            case R.id.navigation_dashboard:
                fragment = new DashboardFragment();
                break;
            // Each section's fragment: insights, report and goals are added with their screens.
            case R.id.navigation_insights:
                fragment = new InsightFragment();
                break;
            case R.id.navigation_report:
                fragment = new ReportFragment();
                fragment.setArguments(getIntent().getExtras());
                break;
            case R.id.navigation_goals:
                fragment = new GoalsFragment();
                break;
            default:
                break;
        }
        if (fragment == null) {
            return false;
        }
        ((TabLayout) findViewById(R.id.tabs)).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.myframe1, fragment).commit();
        return true;
    }

    /**
     * Widget rows: 2 apps, 3 device, 4 fitness, 5 places; View_Activity's codes differ. The app
     * usage screen is for subscribers only, as on the dashboard.
     */
    private void openWidgetRow(int position) {
        int[] classNames = {-1, -1, 1, 0, 3, 2};
        if (position < 2 || position > 5) {
            return;
        }
        Intent intent = new Intent(this, View_Activity.class).putExtra("className", classNames[position]);
        if (position == 2 && !new SharedPrefs().getBoolean2(this, "PREF_USER_SUBSCRIPTION", false)) {
            intent = new Intent(this, InAppBillingActivity.class);
        }
        startActivity(intent);
    }

    /** Insights' goal cards switch to the goals section. */
    public void openGoalSettings() {
        navigation.setSelectedItemId(R.id.navigation_goals);
    }

    public void showSetUpGoals() {
        navigation.setSelectedItemId(R.id.navigation_goals);
    }

    public void closeApp() {
        finish();
    }

    /** The Google Fit resolution (request code 1) done: the dashboard connects again. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        connectFitAfterResolution(this, requestCode, resultCode);
    }

    /** After an accepted Google Fit resolution (request code 1), the screen waiting for it connects again. */
    static void connectFitAfterResolution(Context context, int requestCode, int resultCode) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("local_receiver_fit").putExtra("message", "connect_fit"));
        }
    }
}

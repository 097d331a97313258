package com.vallerio.instant;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Date;

import app.oem.SleepTracker;
import com.vallerio.dashboard.DashboardGraphFragment;
import com.vallerio.sleep.SleepHistoryFragment;
import com.vallerio.sleep.SleepSettingActivity;

/**
 * Detail screen host. The int extra "className" picks the screen: 0 phone usage, 1 app usage,
 * 2 places, 3 fitness, 4 graph, 5 sleep. Its R.id.tabs is shown by the screens that use it.
 */
public class View_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = null;
        switch (getIntent().getIntExtra("className", -1)) {
            case 4:
                fragment = new DashboardGraphFragment();
                Bundle args = new Bundle();
                args.putBoolean("dash_board_selected", false);
                fragment.setArguments(args);
                break;
            // Each screen's fragment is added with the screen.
            case 0:
                fragment = new InstantHomeFragment();
                break;
            case 1:
                fragment = new AppUsageTabsFragment();
                break;
            case 2:
                fragment = new com.vallerio.map.PlaceMapFragment();
                break;
            case 3:
                fragment = new HealthFragment();
                break;
            case 5:
                fragment = new SleepHistoryFragment();
                break;
            default:
                break;
        }
        if (fragment == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.view_container, fragment).commit();
    }

    /** Menu items the detail screens leave to their host. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_sleep_setting:
                startActivity(new Intent(this, SleepSettingActivity.class));
                return true;
            case R.id.menu_item_share:
                // Today's summary, shared as the daily summary notification shares it.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.instant_daily_summary));
                share.putExtra(Intent.EXTRA_TEXT, SleepTracker.buildDailySummary(this,
                        MyInstant.dateFormat.format(new Date()), getString(R.string.today)) + " via Instant");
                startActivity(Intent.createChooser(share, item.getTitle()));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The fitness screen's Google Fit resolution (request code 1) done: it connects again. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainActivity.connectFitAfterResolution(this, requestCode, resultCode);
    }
}

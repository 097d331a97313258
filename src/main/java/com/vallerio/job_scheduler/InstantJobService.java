/*
 * Starts ScreenService from a scheduled job whenever that service is not among the running
 * services, matching by class name without regard to case. On Android O and later the start goes
 * through startForegroundService, and earlier releases get a plain startService with a boolean
 * "service" extra. Each run calls jobFinished with a reschedule request before onStartJob returns,
 * so nothing is left pending.
 */
package com.vallerio.job_scheduler;

import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.vallerio.instant.ScreenService;

public class InstantJobService extends JobService {

    public static int notificationId = 10008;

    /**
     * Set in onCreate, which runs before any onStartJob call, so the intent built there has a
     * context.
     */
    private Context serviceContext;

    // Checks whether ScreenService is currently running.
    private boolean isScreenServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScreenService.class.getName().equalsIgnoreCase(service.service.getClassName()))
                return true;
        }
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!isScreenServiceRunning()) {
            final Intent serviceIntent = new Intent(serviceContext, ScreenService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceContext.startForegroundService(serviceIntent);
            } else {
                serviceIntent.putExtra("service", true);
                startService(serviceIntent);
            }
        }
        jobFinished(params, true);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to retry a job that is stopped early.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = InstantJobService.this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

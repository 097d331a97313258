/*
 * sync reads step count records from local midnight to now. In the asynchronous listener it adds
 * their counts and hands the total, with today's date, to SleepTracker.saveFitnessHistory.
 * startOfToday is also the lower bound HealthExerciseSync uses.
 */
package lib.core.health;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.vallerio.instant.MyInstant;

import java.util.Calendar;
import java.util.Date;

import app.oem.SleepTracker;

/**
 * Reads today's step count records from S Health and stores their sum as today's steps in
 * fitHistory (the other fitHistory columns are left as they are).
 */
public class HealthStepSync {

    static final String STEP_COUNT = "com.samsung.health.step_count";

    public HealthStepSync(Context context) {
    }

    /** Midnight of today, in local time. */
    static long startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Clearing milliseconds too makes the value exactly midnight rather than up to a second
        // after it.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public void sync(HealthDataStore store, final Context context) {
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(STEP_COUNT)
                .setTimeRange(startOfToday(), System.currentTimeMillis() + 1)
                .build();
        new HealthDataResolver(store, null).read(request).setResultListener(
                new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
                    @Override
                    public void onResult(HealthDataResolver.ReadResult result) {
                        long steps = 0;
                        try {
                            for (HealthData data : result) {
                                // The total is the plain sum of every returned record's count.
                                steps += data.getLong("count");
                            }
                        } finally {
                            // Closed in finally, so a failed read still releases the result,
                            // though the save below is then skipped.
                            result.close();
                        }
                        SleepTracker.saveFitnessHistory(context, 0, 0, 0, 0, steps, true,
                                MyInstant.dateFormat.format(new Date()));
                    }
                });
    }
}

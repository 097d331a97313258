/*
 * sync sets a fixed read window from 19:00 yesterday to 11:00 today and asks S Health for sleep
 * records in it. In the asynchronous listener it folds those records into one total plus the
 * earliest start and latest end. SleepTracker.recordSleepSession then stores them as one night.
 */
package lib.core.health;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.vallerio.instant.MyInstant;

import java.util.Calendar;

import app.oem.SleepTracker;

/**
 * Reads last night's sleep records from S Health (started between 19:00 yesterday and 11:00
 * today, the window the sleep cards use) and records the night in sleepTimeHistory under
 * yesterday's date: total seconds, earliest start and latest end.
 */
public class HealthSleepSync {

    static final String SLEEP = "com.samsung.health.sleep";

    public HealthSleepSync(Context context) {
    }

    public void sync(HealthDataStore store, final Context context) {
        final Calendar start = Calendar.getInstance();
        // The hour is set before a day is taken off, so the window starts at 19:00 on yesterday's
        // date whatever the current time.
        start.set(Calendar.HOUR_OF_DAY, 19);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.add(Calendar.DAY_OF_YEAR, -1);
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 11);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(SLEEP)
                .setTimeRange(start.getTimeInMillis(), end.getTimeInMillis())
                .build();
        new HealthDataResolver(store, null).read(request).setResultListener(
                new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
                    @Override
                    public void onResult(HealthDataResolver.ReadResult result) {
                        // A value of 0 in sleepStart stands for none seen yet. Example: records
                        // from 23:00 to 03:00 and from 03:30 to 07:00 give 14400 + 12600 = 27000
                        // s, with start 23:00 and end 07:00.
                        long seconds = 0, sleepStart = 0, sleepEnd = 0;
                        try {
                            for (HealthData data : result) {
                                long from = data.getLong("start_time"), to = data.getLong("end_time");
                                seconds += (to - from) / 1000;
                                if (sleepStart == 0 || from < sleepStart) sleepStart = from;
                                if (to > sleepEnd) sleepEnd = to;
                            }
                        } finally {
                            result.close();
                        }
                        // A night with no records, or only zero-length ones, is not recorded. The
                        // date comes from start, so it is yesterday's.
                        if (seconds > 0) {
                            SleepTracker.recordSleepSession(context, (int) seconds,
                                    MyInstant.dateFormat.format(start.getTime()), sleepStart, sleepEnd);
                        }
                    }
                });
    }
}

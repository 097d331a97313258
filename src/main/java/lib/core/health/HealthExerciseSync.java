/*
 * sync asks S Health for exercise records from local midnight to now. When the asynchronous result
 * arrives, the listener adds each record's duration into one seconds slot per exercise type. It
 * then passes the totals to save, which writes them into today's fitHistory row, updating it if
 * one exists and inserting it otherwise.
 */
package lib.core.health;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.vallerio.instant.MyInstant;

import java.util.Date;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

/**
 * Reads today's exercise records from S Health and stores the walking, running and cycling
 * seconds in today's fitHistory row, as the Google Fit cards do. Steps stay as HealthStepSync
 * wrote them, and a value the user has edited (PREF_*_EDIT) is kept.
 */
public class HealthExerciseSync {

    static final String EXERCISE = "com.samsung.health.exercise";
    /** Values of a record's "exercise_type"; its "duration" is in milliseconds. */
    static final long TYPE_WALKING = 1, TYPE_RUNNING = 2, TYPE_CYCLING = 3;

    /**
     * The context is not kept; sync takes the one it uses.
     */
    public HealthExerciseSync(Context context) {
    }

    public void sync(HealthDataStore store, final Context context) {
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(EXERCISE)
                .setTimeRange(HealthStepSync.startOfToday(), System.currentTimeMillis() + 1)
                .build();
        new HealthDataResolver(store, null).read(request).setResultListener(
                new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
                    @Override
                    public void onResult(HealthDataResolver.ReadResult result) {
                        // Index 0 is unused, so a type code of 1 to 3 lands in its own slot, and
                        // other types are dropped. Durations are truncated per record: 90500 ms
                        // adds 90 s.
                        long[] seconds = new long[4];
                        try {
                            for (HealthData data : result) {
                                int type = (int) data.getLong("exercise_type");
                                if (type >= 1 && type <= 3) {
                                    seconds[type] += data.getLong("duration") / 1000;
                                }
                            }
                        } finally {
                            // The result is closed even if reading a record throws, but save is
                            // then skipped because the exception leaves onResult.
                            result.close();
                        }
                        save(context, seconds);
                    }
                });
    }

    private void save(Context context, long[] seconds) {
        SharedPrefs prefs = new SharedPrefs();
        String[] columns = {null, "walking_time", "running_time", "cycling_time"};
        String[] editKeys = {null, "PREF_WALKING_EDIT", "PREF_RUNNING_EDIT", "PREF_CYCLING_EDIT"};
        ContentValues values = new ContentValues();
        // Starts at 1 to match the seconds slots; the null at index 0 keeps the three arrays
        // aligned.
        for (int i = 1; i < columns.length; i++) {
            if (!prefs.getBoolean2(context, editKeys[i], false)) {
                values.put(columns[i], seconds[i]);
            }
        }
        String date = MyInstant.dateFormat.format(new Date());
        SQLiteDatabase db = TrackerDatabase.getInstance(context).getWritableDatabase();
        // Nothing is written when every column has been edited by the user. Otherwise the update
        // comes first, and only when no row has today's date is one inserted, carrying the date so
        // later syncs update it.
        if (values.size() > 0 && db.update("fitHistory", values, "date=?", new String[]{date}) == 0) {
            values.put("date", date);
            db.insert("fitHistory", null, values);
        }
    }
}

// Stand-in for Google Fit's HistoryApi (Play services fitness, not served for this build; Google
// Fit is a host service these machines lack). A small in-memory history, one per application:
// insertData (and SessionsApi.insertSession) store data sets; readData returns what was stored,
// aggregated into the buckets the request asks for. Nothing is canned: an empty history reads
// as empty buckets.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public final class HistoryApi {
    /**
     * In this stub, history lives only in memory, one list per application context, with the
     * context held as a weak key, so it is lost with the process; Google Fit keeps history in its
     * own service.
     */
    private static final Map<Context, List<DataPoint>> HISTORIES = new WeakHashMap<>();

    HistoryApi() {
    }

    private static List<DataPoint> history(GoogleApiClient client) {
        synchronized (HISTORIES) {
            Context app = client.getContext().getApplicationContext();
            List<DataPoint> points = HISTORIES.get(app);
            if (points == null) {
                points = Collections.synchronizedList(new ArrayList<DataPoint>());
                HISTORIES.put(app, points);
            }
            return points;
        }
    }

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        history(client).addAll(dataSet.getDataPoints());
        // The status here is always SUCCESS, whereas the Google Fit call can report a failed
        // status.
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long step = request.getBucketDuration(TimeUnit.MILLISECONDS);
        if (step <= 0) {
            step = Math.max(1, end - start);
        }
        List<DataPoint> stored = history(client);
        List<DataPoint> points;
        synchronized (stored) {
            points = new ArrayList<>(stored);
        }
        List<Bucket> buckets = new ArrayList<>();
        for (long from = start; from < end; from += step) {
            long to = Math.min(from + step, end);
            List<DataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < request.getAggregatedDataTypes().size(); i++) {
                dataSets.add(aggregate(points, request.getAggregatedDataTypes().get(i),
                        request.getAggregatedOutputTypes().get(i), from, to));
            }
            buckets.add(new Bucket(from, to, dataSets));
        }
        return new PendingResult<>(new DataReadResult(buckets, new ArrayList<DataSet>(), Status.SUCCESS));
    }

    /**
     * Activity segments fold into one summary point per activity, holding the time each spent
     * inside [from, to) in milliseconds and its segment count; the point spans the first to the
     * last of that time. Other types sum their first field over the points that start in the slot.
     */
    private static DataSet aggregate(List<DataPoint> points, DataType input, DataType output, long from, long to) {
        DataSet result = DataSet.create(new DataSource.Builder().setDataType(output)
                .setType(DataSource.TYPE_DERIVED).build());
        if (output == DataType.AGGREGATE_ACTIVITY_SUMMARY) {
            Map<String, DataPoint> byActivity = new LinkedHashMap<>();
            for (DataPoint point : points) {
                long s = Math.max(from, point.getStartTime(TimeUnit.MILLISECONDS));
                long e = Math.min(to, point.getEndTime(TimeUnit.MILLISECONDS));
                if (point.getDataType() != input || e <= s) {
                    continue;
                }
                String activity = point.getValue(Field.FIELD_ACTIVITY).asActivity();
                DataPoint summary = byActivity.get(activity);
                if (summary == null) {
                    summary = result.createDataPoint().setTimeInterval(s, e, TimeUnit.MILLISECONDS);
                    summary.getValue(Field.FIELD_ACTIVITY).setActivity(activity);
                    byActivity.put(activity, summary);
                    result.add(summary);
                }
                summary.setTimeInterval(Math.min(s, summary.getStartTime(TimeUnit.MILLISECONDS)),
                        Math.max(e, summary.getEndTime(TimeUnit.MILLISECONDS)), TimeUnit.MILLISECONDS);
                summary.getValue(Field.FIELD_DURATION).setInt(summary.getValue(Field.FIELD_DURATION).asInt() + (int) (e - s));
                summary.getValue(Field.FIELD_NUM_SEGMENTS).setInt(summary.getValue(Field.FIELD_NUM_SEGMENTS).asInt() + 1);
            }
            return result;
        }
        Field field = output.getFields().get(0);
        DataPoint total = null;
        for (DataPoint point : points) {
            long s = point.getStartTime(TimeUnit.MILLISECONDS);
            if (point.getDataType() != input || s < from || s >= to) {
                continue;
            }
            long e = point.getEndTime(TimeUnit.MILLISECONDS);
            if (total == null) {
                total = result.createDataPoint().setTimeInterval(s, e, TimeUnit.MILLISECONDS);
                result.add(total);
            }
            total.setTimeInterval(Math.min(s, total.getStartTime(TimeUnit.MILLISECONDS)),
                    Math.max(e, total.getEndTime(TimeUnit.MILLISECONDS)), TimeUnit.MILLISECONDS);
            total.getValue(field).setInt(total.getValue(field).asInt() + point.getValue(input.getFields().get(0)).asInt());
        }
        return result;
    }
}

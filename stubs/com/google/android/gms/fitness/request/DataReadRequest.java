// Stand-in for Google Fit's DataReadRequest (Play services fitness, not served for this build): a
// history read of aggregated data over a time range, cut into buckets of a fixed length.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    public static final class Builder {
        private final List<DataType> inputs = new ArrayList<>();
        private final List<DataType> outputs = new ArrayList<>();
        private long bucketMillis;
        private long startMillis;
        private long endMillis;

        public Builder aggregate(DataType inputType, DataType outputType) {
            inputs.add(inputType);
            outputs.add(outputType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            bucketMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(start);
            endMillis = timeUnit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            if (inputs.isEmpty()) {
                throw new IllegalStateException("Must add at least one data type");
            }
            if (startMillis <= 0 || endMillis < startMillis) {
                throw new IllegalStateException("Invalid time range " + startMillis + "-" + endMillis);
            }
            return new DataReadRequest(this);
        }
    }

    private final List<DataType> inputs;
    private final List<DataType> outputs;
    private final long bucketMillis;
    private final long startMillis;
    private final long endMillis;

    private DataReadRequest(Builder builder) {
        inputs = Collections.unmodifiableList(new ArrayList<>(builder.inputs));
        outputs = Collections.unmodifiableList(new ArrayList<>(builder.outputs));
        bucketMillis = builder.bucketMillis;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    /** The raw types read, one for each aggregate call. */
    public List<DataType> getAggregatedDataTypes() {
        return inputs;
    }

    /** The aggregate type each raw type of getAggregatedDataTypes is folded into. */
    public List<DataType> getAggregatedOutputTypes() {
        return outputs;
    }

    /** 0 when no bucketing was asked for: then the whole range is one bucket. */
    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }
}

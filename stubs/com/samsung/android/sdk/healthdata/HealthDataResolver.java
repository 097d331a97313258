// Stand-in for the Samsung Health SDK (a device service this machine lacks): reads the store's
// records of one data type whose "start_time" lies in the asked range.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HealthDataResolver {

    public static class ReadRequest {
        private final String dataType;
        private final long start, end;

        private ReadRequest(String dataType, long start, long end) {
            this.dataType = dataType;
            this.start = start;
            this.end = end;
        }

        public static class Builder {
            private String dataType;
            private long start, end;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setTimeRange(long start, long end) {
                this.start = start;
                this.end = end;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(dataType, start, end);
            }
        }
    }

    public static class ReadResult implements Iterable<HealthData> {
        private final List<HealthData> records;

        ReadResult(List<HealthData> records) {
            this.records = records;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return records.iterator();
        }

        // The records are held in memory, so there is nothing to release.
        public void close() {
        }
    }

    /**
     * This stub ignores both the store and the handler, and read always answers on the main looper
     * through HealthResultHolder; the Samsung Health SDK delivers results on the handler passed
     * here.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<HealthData> found = new ArrayList<>();
        for (HealthData data : HealthDataStore.records(request.dataType)) {
            long time = data.getLong("start_time");
            if (time >= request.start && time < request.end) {
                found.add(data);
            }
        }
        return new HealthResultHolder<>(new ReadResult(found));
    }
}

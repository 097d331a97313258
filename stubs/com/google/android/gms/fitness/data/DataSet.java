// Stand-in for Google Fit's DataSet (Play services fitness, not served for this build): the data
// points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds points for one source; add rejects, with IllegalArgumentException, any point whose data
 * type is not the same instance.
 */
public final class DataSet {
    private final DataSource dataSource;
    private final DataType dataType;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
        this.dataType = dataSource.getDataType();
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource);
    }

    public void add(DataPoint dataPoint) {
        if (dataPoint.getDataType() != dataType) {
            throw new IllegalArgumentException("Data point of " + dataPoint.getDataType() + " in a set of " + dataType);
        }
        dataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public DataType getDataType() {
        return dataType;
    }
}

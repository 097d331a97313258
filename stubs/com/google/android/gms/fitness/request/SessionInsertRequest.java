// Stand-in for Google Fit's SessionInsertRequest (Play services fitness, not served for this
// build): a session and the data sets recorded in it.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SessionInsertRequest {

    public static final class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            dataSets.add(dataSet);
            return this;
        }

        /**
         * Only a missing session is rejected here; Google Fit's build also rejects a session
         * without an end time and data points outside the session's interval.
         */
        public SessionInsertRequest build() {
            if (session == null) {
                throw new IllegalStateException("Must specify a valid session");
            }
            return new SessionInsertRequest(this);
        }
    }

    private final List<DataSet> dataSets;

    private SessionInsertRequest(Builder builder) {
        dataSets = Collections.unmodifiableList(new ArrayList<>(builder.dataSets));
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}

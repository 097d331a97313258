// Stand-in for Google Fit's SessionsApi (Play services fitness, not served for this build): an
// inserted session's data sets go into the stand-in history (HistoryApi), where reads find them.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.SessionInsertRequest;

public final class SessionsApi {

    SessionsApi() {
    }

    public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        for (DataSet dataSet : request.getDataSets()) {
            Fitness.HistoryApi.insertData(client, dataSet);
        }
        return new PendingResult<>(Status.SUCCESS);
    }
}

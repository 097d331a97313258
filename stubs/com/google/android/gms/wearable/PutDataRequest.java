// Stand-in for Wear OS's PutDataRequest (Play services wearable, not served for this build): a
// data item to be put at a path.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").authority("local").path(path).build();
    }
}

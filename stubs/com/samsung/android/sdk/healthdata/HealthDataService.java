// Stand-in for the Samsung Health SDK (a device service this machine lacks): HealthDataService.
// Nothing to set up on the stand-in; the store is HealthDataStore's in-memory records.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService {

    public void initialize(Context context) {
    }
}

// Stand-in for Wear OS's Wearable entry point (Play services wearable, not served for this build;
// the Wear OS data layer is a device service these machines lack). See DataApi.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}

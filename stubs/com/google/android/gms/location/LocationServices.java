// Stand-in for Google Play services' LocationServices (not served for this build; Play services'
// location is a host service these machines lack). See FusedLocationProviderApi and GeofencingApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}

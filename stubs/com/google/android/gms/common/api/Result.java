// Stand-in for Google Play services' Result (not served for this build): what a PendingResult yields.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

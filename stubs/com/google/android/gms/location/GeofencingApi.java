// Stand-in for Google Play services' geofencing (not served for this build; a host service these
// machines lack). It keeps the registered fences per application with their PendingIntent. When a
// fence is added with INITIAL_TRIGGER_ENTER and the last known fix is inside it, or a fix from the
// stand-in fused location crosses its edge, it sends the PendingIntent filled by
// GeofencingEvent.fillIn with the transition (if the fence asked for it).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class GeofencingApi {
    private final Map<Context, List<Registered>> fences = new WeakHashMap<>();

    GeofencingApi() {
    }

    private static final class Registered {
        final Geofence fence;
        final PendingIntent intent;
        boolean inside;

        Registered(Geofence fence, PendingIntent intent) {
            this.fence = fence;
            this.intent = intent;
        }
    }

    private List<Registered> of(Context context) {
        Context app = context.getApplicationContext();
        List<Registered> list = fences.get(app);
        if (list == null) {
            list = new ArrayList<>();
            fences.put(app, list);
        }
        return list;
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        Context context = client.getContext();
        Location fix = FusedLocationProviderApi.lastKnownFix(context);
        synchronized (this) {
            for (Geofence fence : request.getGeofences()) {
                // A fence added again under the same request id replaces the earlier one.
                List<Registered> list = of(context);
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).fence.getRequestId().equals(fence.getRequestId())) {
                        list.remove(i);
                    }
                }
                Registered registered = new Registered(fence, intent);
                registered.inside = fix != null && contains(fence, fix);
                list.add(registered);
                if (registered.inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    send(context, registered, Geofence.GEOFENCE_TRANSITION_ENTER, fix);
                }
            }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    /** Removes every fence that was added with this PendingIntent. */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        List<Registered> list = of(client.getContext());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).intent.equals(intent)) {
                list.remove(i);
            }
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    /** The fences now registered in this application (for tests; Play services has no such call). */
    public synchronized List<Geofence> getRegisteredGeofences(Context context) {
        List<Geofence> result = new ArrayList<>();
        for (Registered registered : of(context)) {
            result.add(registered.fence);
        }
        return Collections.unmodifiableList(result);
    }

    synchronized void check(Context context, Location fix) {
        for (Registered registered : of(context)) {
            boolean inside = contains(registered.fence, fix);
            if (inside != registered.inside) {
                registered.inside = inside;
                send(context, registered, inside ? Geofence.GEOFENCE_TRANSITION_ENTER
                        : Geofence.GEOFENCE_TRANSITION_EXIT, fix);
            }
        }
    }

    private static boolean contains(Geofence fence, Location fix) {
        float[] distance = new float[1];
        Location.distanceBetween(fence.getLatitude(), fence.getLongitude(), fix.getLatitude(), fix.getLongitude(), distance);
        return distance[0] <= fence.getRadius();
    }

    private static void send(Context context, Registered registered, int transition, Location fix) {
        if ((registered.fence.getTransitionTypes() & transition) == 0) {
            return;
        }
        Intent fillIn = GeofencingEvent.fillIn(new Intent(), transition,
                Collections.singletonList(registered.fence), fix);
        try {
            registered.intent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            android.util.Log.w("GeofencingApi", "Geofence intent was cancelled", e);
        }
    }
}

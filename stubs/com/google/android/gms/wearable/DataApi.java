// Stand-in for Wear OS's DataApi (Play services wearable, not served for this build; the Wear OS
// data layer is a device service these machines lack). Per application, it keeps the items put,
// by uri, and hands a TYPE_CHANGED event for each put, on the main thread, to the listeners added
// with addListener and to the running WearableListenerService subclasses (this one process plays
// both phone and watch).
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private static final class Layer {
        final Map<Uri, DataItem> items = new HashMap<>();
        final List<DataListener> listeners = new ArrayList<>();
    }

    private final Map<Context, Layer> layers = new WeakHashMap<>();

    DataApi() {
    }

    private Layer of(Context context) {
        Context app = context.getApplicationContext();
        Layer layer = layers.get(app);
        if (layer == null) {
            layer = new Layer();
            layers.put(app, layer);
        }
        return layer;
    }

    public synchronized PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        List<DataListener> listeners = of(client.getContext()).listeners;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    synchronized void register(WearableListenerService service) {
        of(service).listeners.add(service);
    }

    synchronized void unregister(WearableListenerService service) {
        of(service).listeners.remove(service);
    }

    public PendingResult<Status> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataItem item = new DataItem(request.getUri(), request.dataMap.copy());
        final List<DataListener> targets;
        synchronized (this) {
            Layer layer = of(client.getContext());
            layer.items.put(item.getUri(), item);
            targets = new ArrayList<>(layer.listeners);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : targets) {
                    listener.onDataChanged(new DataEventBuffer(
                            Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                }
            }
        });
        return new PendingResult<>(Status.SUCCESS);
    }
}

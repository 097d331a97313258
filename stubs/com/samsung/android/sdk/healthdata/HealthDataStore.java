// Stand-in for the Samsung Health SDK (a device service this machine lacks): the health data
// store. It keeps the device's records in memory by data type; insert() is how a test (in the
// place of the Samsung Health app) records data. Connection answers arrive on the main looper.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private static final Map<String, List<HealthData>> RECORDS = new HashMap<>();
    private final ConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    public static synchronized void insert(String dataType, HealthData data) {
        List<HealthData> list = RECORDS.get(dataType);
        if (list == null) {
            list = new ArrayList<>();
            RECORDS.put(dataType, list);
        }
        list.add(data);
    }

    static synchronized List<HealthData> records(String dataType) {
        List<HealthData> list = RECORDS.get(dataType);
        return list == null ? new ArrayList<HealthData>() : new ArrayList<>(list);
    }

    public void connectService() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void disconnectService() {
        handler.removeCallbacksAndMessages(null);
    }
}

// Stand-in for Wear OS's WearableListenerService (Play services wearable, not served for this
// build): while a subclass is running (between onCreate and onDestroy), the stand-in DataApi
// hands it every data event, as it does to listeners added with DataApi.addListener.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements DataApi.DataListener {

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.DataApi.register(this);
    }

    @Override
    public void onDestroy() {
        Wearable.DataApi.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}

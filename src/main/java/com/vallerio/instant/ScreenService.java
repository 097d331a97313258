// Shell so that the core compiles; its owner helper replaces this file.
package com.vallerio.instant;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

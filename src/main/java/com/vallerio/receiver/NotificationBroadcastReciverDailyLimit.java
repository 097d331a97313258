// Shell so that the core compiles; its owner helper replaces this file.
package com.vallerio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReciverDailyLimit extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

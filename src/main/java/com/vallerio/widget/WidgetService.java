package com.vallerio.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the widget's list (R.id.listview_widget, set up by WidgetProvider) the factory that
 * builds today's rows.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HistoryRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}

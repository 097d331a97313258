/*
 * Builds the widget's layout. Its main area broadcasts CLICK_ACTION_MAIN_LAYOUT back to this
 * provider, WidgetService feeds its list, and list rows start MainActivity through one shared
 * PendingIntent template. onReceive opens MainActivity for that click action and rebuilds every
 * instance on an UPDATE_SERVICE broadcast. An options change reruns onUpdate for the one changed
 * widget. Each rebuild also calls notifyAppWidgetViewDataChanged, so the list factory reloads its
 * rows.
 */
package com.vallerio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.vallerio.instant.MainActivity;
import com.vallerio.instant.R;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Holds only the latest received action and is not read anywhere else in this class.
     */
    String lastAction;

    private void launchMainActivity(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the start comes from a receiver context rather than an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void refreshWidget(Context context) {
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // refreshWidget updates all instances at once through this component name, whereas
        // onUpdate updates one id at a time.
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager app_wg_manager = AppWidgetManager.getInstance(context);

        // OnClick launch this app
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("CLICK_ACTION_MAIN_LAYOUT");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every instance share one broadcast
        // PendingIntent, which is updated in place.
        rv.setOnClickPendingIntent(R.id.llayout_main, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent clickIntent = new Intent(context, MainActivity.class);

        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0,
                clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.listview_widget, clickPendingIntent);
        // Setting intent to WidgetService to update WidgetProvider
        Intent svcIntent = new Intent(context, WidgetService.class);
        rv.setRemoteAdapter(R.id.listview_widget, svcIntent);
        // Every instance's list is told to reload before the layout is pushed, which makes the
        // factory's onDataSetChanged run its queries again.
        app_wg_manager.notifyAppWidgetViewDataChanged(app_wg_manager.getAppWidgetIds(thisWidget), R.id.listview_widget);

        // Instruct the widget manager to update the widget
        app_wg_manager.updateAppWidget(thisWidget, rv);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        System.out.println("onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate, onEnabled and
        // the other callbacks. The two custom actions are checked only after that.
        super.onReceive(context, intent);
        lastAction = intent.getAction();
        if ("UPDATE_SERVICE".equals(lastAction)) {
            refreshWidget(context);
        } else if ("CLICK_ACTION_MAIN_LAYOUT".equals(lastAction)) {
            launchMainActivity(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            final RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            // OnClick launch this app
            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction("CLICK_ACTION_MAIN_LAYOUT");
            rv.setOnClickPendingIntent(R.id.llayout_main, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent clickIntent = new Intent(context, MainActivity.class);

            PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.listview_widget, clickPendingIntent);

            // Setting intent to WidgetService to update WidgetProvider
            Intent svcIntent = new Intent(context, WidgetService.class);
            rv.setRemoteAdapter(R.id.listview_widget, svcIntent);

            ComponentName thisWidget = new ComponentName(context,
                    WidgetProvider.class);
            // The notification covers every id of this provider, not just appWidgetId, so with
            // several widgets each loop pass asks all of their lists to reload.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget), R.id.listview_widget);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}

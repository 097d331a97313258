/*
 * Robolectric tests of the home-screen widget: the rows WidgetService builds, how WidgetProvider's
 * update hooks the list to that service and routes taps, and a refresh sent by broadcast.
 * RecordingWidgetManager records the RemoteViews last given to the widget manager.
 * remoteAdapterIntent pulls out by reflection the intent set for the list's remote adapter.
 * factory starts the service that intent names and loads its data the way a launcher does, and row
 * applies one row's RemoteViews to a real view.
 */
package com.vallerio.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.View_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.database.TrackerDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.RecordingWidgetManager.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Computed once per test instance; every row inserted here carries this date.
     */
    private final String today = MyInstant.dateFormat.format(new Date());

    /** Keeps the views a provider last handed to the widget manager, as the launcher gets them. */
    @Implements(AppWidgetManager.class)
    public static class RecordingWidgetManager extends ShadowAppWidgetManager {
        /**
         * Only the most recent views are kept; each update overwrites them.
         */
        static RemoteViews last;

        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            last = views;
            // Per-id updates are also passed to the base shadow so that it keeps its own widget
            // state; the ComponentName overload only records.
            super.updateAppWidget(appWidgetId, views);
        }

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            last = views;
        }
    }

    private void insert(String table, Object... columns) {
        ContentValues row = new ContentValues();
        row.put("date", today);
        for (int i = 0; i < columns.length; i += 2) {
            row.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        // Each insert opens the helper by file name and version and closes it right after.
        TrackerDatabase db = new TrackerDatabase(context, "MyDB", null, 1);
        db.getWritableDatabase().insert(table, null, row);
        db.close();
    }

    /** The intent the views hand the list's remote adapter (what the launcher binds to). */
    private static Intent remoteAdapterIntent(RemoteViews views) throws Exception {
        // Reads RemoteViews' private action list and returns the intent from the first action
        // whose class is named SetRemoteViewsAdapterIntent, or null when there is none.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(views)) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                Field intent = action.getClass().getDeclaredField("mIntent");
                intent.setAccessible(true);
                return (Intent) intent.get(action);
            }
        }
        return null;
    }

    /** Binds the service named by the intent and loads its rows, as the launcher's list does. */
    private RemoteViewsService.RemoteViewsFactory factory(Intent intent) throws Exception {
        RemoteViewsService service = (RemoteViewsService) Robolectric.setupService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class));
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        // onCreate and then onDataSetChanged run before any row is read, the order a host uses.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        RemoteViews views = factory.getViewAt(position);
        // Marks the views as a child of a collection, as the host does before inflating a list
        // row.
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return views.apply(context, new FrameLayout(context));
    }

    @Test
    public void widgetServiceRowsShowTodaysFigures() throws Exception {
        // 75 minutes → "1h 15m On Device".
        insert("HistoryRecord", "minutes", 75, "unlock_count", 12);
        // Four entries in seconds for one package. The rows show 20m, 10m and 5m, largest first,
        // and the 60-second entry does not appear.
        for (int seconds : new int[]{600, 300, 1200, 60}) {
            insert("AppUsedHistory", "app_name", context.getPackageName(), "minutes", seconds);
        }
        // 1800 → "30m", 600 → "10m", 3900 → "1h 5m".
        insert("fitHistory", "walking_time", 1800, "running_time", 600, "traveling_time", 3900, "steps", 4200);
        insert("GeofenceInfo", "loc_name", "Home", "minutes", 7200);
        // Gym is stored but only the Home and Work rows appear in the expected list.
        insert("GeofenceInfo", "loc_name", "Gym", "minutes", 900);
        insert("GeofenceInfo", "loc_name", "Work", "minutes", 3600);

        RemoteViewsService.RemoteViewsFactory factory = factory(new Intent(context, WidgetService.class));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            texts.add(((TextView) row(factory, i).findViewById(R.id.txt_wigdet)).getText().toString());
        }
        assertEquals(Arrays.asList("1h 15m On Device", "12 Unlocks", "20m", "10m", "5m",
                "30m Walking", "10m Running", "1h 5m Traveling", "4200 Steps",
                "2h 0m At Home", "1h 0m At Work"), texts);
    }

    @Test
    public void onUpdateListsTheServiceRowsAndARowTapOpensItsDetailScreen() throws Exception {
        insert("GeofenceInfo", "loc_name", "Home", "minutes", 7200);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Creating the widget runs the provider's update, whose views the recording shadow keeps.
        shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);

        final RemoteViewsService.RemoteViewsFactory factory = factory(remoteAdapterIntent(RecordingWidgetManager.last));
        // No device record today: the two device rows show 0, then the place row.
        assertEquals(3, factory.getCount());
        View widget = RecordingWidgetManager.last.apply(context, new FrameLayout(context));
        ListView list = widget.findViewById(R.id.listview_widget);
        // The applied views' list gets an adapter backed by the factory so that it can create
        // children. The list keeps the item-click handling from the applied views, so the tap on
        // row 2 goes through it.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) { return row(factory, position); }
        });
        // Exact specs give the list a real size, so layout creates the three children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(2), 2, 2);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(View_Activity.class.getName(), detail.getComponent().getClassName());
        // MainActivity forwards to View_Activity with className 2, the same extra the map screen
        // is opened with.
        assertEquals(2, detail.getIntExtra("className", -1));
    }

    @Test
    public void aTapOnTheWidgetBodyStillOpensTheAppAfterTheServiceRefreshedIt() {
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // The broadcast is limited to this package. Its handling pushes fresh views, which replace
        // the recorded ones.
        context.sendBroadcast(new Intent("UPDATE_SERVICE").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // The body of the newly pushed views still carries the click that opens MainActivity.
        RecordingWidgetManager.last.apply(context, new FrameLayout(context)).findViewById(R.id.llayout_main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}

/*
 * Checks with Robolectric that the phone's daily figures reach the watch list. phoneRecordsToday
 * writes totals into SharedPrefs and one place row and one app row into "MyDB". sync then sends
 * them through WearDataSync and idles the main looper so that delivery runs. rows lays out
 * WearMainActivity's list and reads each row's text. The tests cover an open watch screen
 * updating, the watch service keeping rows for the next start, and an app icon that cannot be
 * drawn at a size.
 */
package com.vallerio.instant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.wearable.view.WearableListView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.wear.WearDataSync;

@RunWith(RobolectricTestRunner.class)
public class WearTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The phone's figures for today: totals in its preferences, a place and an app in the database. */
    private void phoneRecordsToday() {
        SharedPrefs prefs = new SharedPrefs();
        // 135 minutes is 2 × 60 + 15, listed as "2h 15min Today on device".
        prefs.putLong(context, "PREF_TOTAL_MINUTES", 135);
        // The unlock count is stored as a string, not a long, and is shown as is: "12 Unlocks
        // today".
        prefs.putString(context, "SCREEN_UNLOCK_COUNT", "12");
        prefs.putLong(context, "PREF_WALKING_TIME", 30);
        prefs.putLong(context, "PREF_RUNNING_TIME", 5);
        // 70 minutes becomes "1h 10min Traveling".
        prefs.putLong(context, "PREF_TRAVELING_TIME", 70);
        prefs.putLong(context, "PREF_STEPS_COUNT", 4200);
        // The helper is opened by file name and version rather than through a shared instance, and
        // it is closed once both rows are written.
        TrackerDatabase db = new TrackerDatabase(context, "MyDB", null, 1);
        ContentValues place = new ContentValues();
        // Formatted with the app's own date format so that the row counts as today's.
        place.put("date", MyInstant.dateFormat.format(new Date()));
        place.put("loc_name", "Home");
        // The column named minutes holds seconds here: 7200 / 60 = 120, listed as "2h 0min Home".
        place.put("minutes", 7200);
        db.getWritableDatabase().insert("GeofenceInfo", null, place);
        ContentValues app = new ContentValues();
        app.put("date", MyInstant.dateFormat.format(new Date()));
        app.put("app_name", context.getPackageName());
        // 1500 / 60 = 25, so the app row reads "25min" with no label; its icon comes from this
        // package.
        app.put("minutes", 1500);
        db.getWritableDatabase().insert("AppUsedHistory", null, app);
        db.close();
    }

    private void sync() {
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        new WearDataSync().sendDataToWearable(context, client);
        // Runs the work posted to the main looper, so the watch side has handled the data before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity startWatch() {
        Activity watch = Robolectric.buildActivity(WearMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return watch;
    }

    /** The rows the watch list shows; the last one's icon is a resource unless the phone sent it. */
    private List<String> rows(Activity watch, boolean lastIconSent) {
        WearableListView list = watch.findViewById(R.id.listView);
        // Layout creates the list's child views. The 2000-pixel height leaves room for all eight
        // expected rows to become children.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_value)).getText().toString());
        }
        ImageView lastIcon = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.img_activity);
        // getCreatedFromResId is -1 for a drawable not inflated from a resource, which here means
        // the icon arrived as sent data.
        assertEquals(lastIconSent, shadowOf(lastIcon.getDrawable()).getCreatedFromResId() == -1);
        return texts;
    }

    /**
     * Eight rows: six from the preferences, then the place, then the app.
     */
    private static final List<String> SYNCED = Arrays.asList("2h 15min Today on device", "12 Unlocks today",
            "30min Walking", "5min Running", "1h 10min Traveling", "4200 Steps", "2h 0min Home", "25min");

    @Test
    public void phoneSyncReplacesTheWatchRows() {
        Activity watch = startWatch();
        // Before any sync, only the six preference rows exist, each at zero, and the last icon is
        // a resource.
        assertEquals(Arrays.asList("0s Today on device", "0 Unlocks today", "0s Walking", "0s Running",
                "0s Traveling", "0 Steps"), rows(watch, false));

        phoneRecordsToday();
        sync();
        assertEquals(SYNCED, rows(watch, true));
        // The phone's own figures stay as they were.
        assertEquals(135, new SharedPrefs().getLong(context, "PREF_TOTAL_MINUTES", 0));
    }

    @Test
    public void watchServiceCachesTheRowsShownAtTheNextStart() {
        // The service runs before the sync and the watch activity starts only after it, so these
        // rows can only come from what the service stored.
        Robolectric.setupService(GetDataFromDeviceService.class);
        phoneRecordsToday();
        sync();
        assertEquals(SYNCED, rows(startWatch(), true));
    }

    @Test
    public void anAppIconWithoutSizeLeavesTheRestOfTheSync() {
        // A plain colour has no intrinsic size.
        shadowOf(context.getPackageManager()).setUnbadgedApplicationIcon(context.getPackageName(),
                new ColorDrawable(0xff0000ff));
        Activity watch = startWatch();
        phoneRecordsToday();
        sync();
        // The app row is dropped but the other seven still arrive; the last row is now the place,
        // whose icon is a resource.
        assertEquals(SYNCED.subList(0, 7), rows(watch, false));
    }
}

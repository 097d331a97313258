/*
 * Drives the app's screens through StartApp.start and launch. MainActivity's activity_position
 * extra must open View_Activity with a matching className, or open InAppBillingActivity for the
 * paid row until PREF_USER_SUBSCRIPTION is set. Other tests cover billing, reconnecting Google Fit
 * after a sign-in result, and the usage-access path on a Xiaomi device. Tests share state through
 * SharedPrefs, BillingService's paid flag and StartApp's list of started activities, so @After
 * resets the flag and the list.
 */
package com.vallerio.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.common.api.GoogleApiClient;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.usage.AppUsageTracker;
import billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefs prefs = new SharedPrefs();

    /**
     * Runs after every test so that no later test inherits a paid store or still-running
     * activities whose receivers sit in the shared broadcast manager.
     */
    @After
    public void unpaidStoreAndStopped() {
        BillingService.setPaidForTest(false);
        StartApp.stopAll();
    }

    @Test
    public void widgetRowsOpenTheirDetailScreenAndAppUsageOnlyForSubscribers() throws Exception {
        // Each pair is {activity_position, expected className}: position 3 opens className 0, 4
        // opens 3 and 5 opens 2.
        int[][] rows = {{3, 0}, {4, 3}, {5, 2}};
        for (int[] row : rows) {
            Activity main = StartApp.start(new Intent(context, MainActivity.class).putExtra("activity_position", row[0]));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(View_Activity.class.getName(), next.getComponent().getClassName());
            assertEquals(row[1], next.getIntExtra("className", -1));
        }
        // Position 2 is the subscriber-only row: without the preference it opens billing, and with
        // PREF_USER_SUBSCRIPTION true it opens className 1.
        Activity main = StartApp.start(new Intent(context, MainActivity.class).putExtra("activity_position", 2));
        assertEquals(InAppBillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        prefs.putBoolean(context, "PREF_USER_SUBSCRIPTION", true);
        main = StartApp.start(new Intent(context, MainActivity.class).putExtra("activity_position", 2));
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("className", -1));
    }

    @Test
    public void aWidgetRowOpensItsScreenOnceThoughTheMainScreenIsRecreated() {
        // Built directly rather than through StartApp, so this test destroys it itself at the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("activity_position", 3)).setup();
        assertEquals(View_Activity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // recreate runs onCreate again with the same intent; a null next activity shows that the
        // row extra is not acted on a second time.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop().destroy();
    }

    @Test
    public void buyingSubscribesWhenTheStoreAnswersPaid() {
        Activity billing = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        // The paid answer is set after setup and before the click, so only the purchase path sees
        // it.
        BillingService.setPaidForTest(true);
        billing.findViewById(R.id.btn_in_app_buy).performClick();
        assertTrue(prefs.getBoolean2(context, "PREF_USER_SUBSCRIPTION", false));
        // After subscribing, the billing screen finishes itself.
        assertTrue(billing.isFinishing());
    }

    @Test
    public void googleFitSignInDoneOnTheFitnessScreenConnectsItAgain() throws Exception {
        // The installed Fit package, the BODY_SENSORS grant and PREF_FITNESS_LOGIN "1" are the
        // setup under which the fitness detail screen (className 3) is expected to connect.
        PackageInfo fit = new PackageInfo();
        fit.packageName = "com.google.android.apps.fitness";
        shadowOf(context.getPackageManager()).installPackage(fit);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BODY_SENSORS);
        prefs.putString(context, "PREF_FITNESS_LOGIN", "1");
        View_Activity detail = (View_Activity) StartApp.start(new Intent(context, View_Activity.class).putExtra("className", 3));
        // apiClient is read by reflection from the fragment in view_container.
        GoogleApiClient client = ReflectionHelpers.getField(detail.getSupportFragmentManager().findFragmentById(R.id.view_container), "apiClient");
        assertTrue(client.isConnected());

        // A failed connection waits for the user's resolution, whose result comes to the screen's host.
        client.disconnect();
        // onActivityResult is called by reflection with request code 1 and RESULT_OK, as if the
        // user's resolution had returned to the hosting activity.
        ReflectionHelpers.callInstanceMethod(detail, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK), ReflectionHelpers.ClassParameter.from(Intent.class, null));
        // Idling the main looper lets any posted reconnect work run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
    }

    @Test
    public void startOnADeviceWithUsageAccessSettingsLetsTheUsageSampleReadTheStats() throws Exception {
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
        // The manufacturer is set before launch, so the start path sees a Xiaomi device.
        ShadowBuild.setManufacturer("Xiaomi");
        // The device's usage-access settings page and its home screen (which the sample leaves out).
        ResolveInfo system = new ResolveInfo();
        system.activityInfo = new ActivityInfo();
        system.activityInfo.packageName = "android";
        // Both the usage-access settings intent and the home intent resolve to package "android",
        // so the settings page exists and the home screen can be left out of the sample.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), system);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), system);
        long now = System.currentTimeMillis();
        // One daily stat for app.a with 1500000 ms in the foreground and timestamps inside the
        // last minute, so today's query includes it.
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName("app.a").setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setTotalTimeInForeground(1500000).build());

        StartApp.launch();
        // Launch is expected to record that usage-access settings were handled.
        assertTrue(prefs.getBoolean2(context, "PREF_APPUSAGE_SETTINGS_STATUS", false));
        AppUsageTracker.startUsageCollection(context);
        shadowOf(Looper.getMainLooper()).idle();
        // 1500000 ms of foreground time is stored as 1500 in the minutes column, a division by
        // 1000.
        assertEquals(1500, DatabaseUtils.longForQuery(TrackerDatabase.getInstance(context).getReadableDatabase(),
                "SELECT minutes FROM AppUsedHistory WHERE app_name='app.a'", null));
    }
}

package com.vallerio.instant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app under Robolectric as Android's launcher does: the activity of the manifest's
 * MAIN/LAUNCHER intent, resolved through the PackageManager, then each app activity it starts;
 * prints the screen it ends on (activity and visible fragments).
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /** Starts the launcher activity, follows the activities it starts and returns the last. */
    static Activity launch() throws Exception {
        // AsyncTasks run at once, so the screen is complete when the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            activity = start(intent);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    static Activity start(Intent intent) throws Exception {
        // As on a device, the started activity is the top of the app's running task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Stops the activities started here, so that their receivers leave the shared broadcast manager. */
    static void stopAll() {
        for (ActivityController<? extends Activity> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            print(((FragmentActivity) activity).getSupportFragmentManager(), "  ");
        }
    }

    private static void print(FragmentManager manager, String indent) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isVisible()) {
                System.out.println(indent + fragment.getClass().getName()
                        + (fragment.getTag() == null ? "" : " (" + fragment.getTag() + ")"));
                print(fragment.getChildFragmentManager(), indent + "  ");
            }
        }
    }
}

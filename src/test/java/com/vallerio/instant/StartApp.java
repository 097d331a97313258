package com.vallerio.instant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric as Android's launcher does: the activity of the manifest's
 * MAIN/LAUNCHER intent, resolved through the PackageManager, then each app activity it starts;
 * prints the screen it ends on (activity and visible fragments).
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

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
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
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

package com.vallerio.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.oem.SharedPrefs;
import billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefs prefs = new SharedPrefs();

    @After
    public void unpaidStoreAndStopped() {
        BillingService.setPaidForTest(false);
        StartApp.stopAll();
    }

    @Test
    public void widgetRowsOpenTheirDetailScreenAndAppUsageOnlyForSubscribers() throws Exception {
        int[][] rows = {{3, 0}, {4, 3}, {5, 2}};
        for (int[] row : rows) {
            Activity main = StartApp.start(new Intent(context, MainActivity.class).putExtra("activity_position", row[0]));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(View_Activity.class.getName(), next.getComponent().getClassName());
            assertEquals(row[1], next.getIntExtra("className", -1));
        }
        Activity main = StartApp.start(new Intent(context, MainActivity.class).putExtra("activity_position", 2));
        assertEquals(InAppBillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        prefs.putBoolean(context, "PREF_USER_SUBSCRIPTION", true);
        main = StartApp.start(new Intent(context, MainActivity.class).putExtra("activity_position", 2));
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("className", -1));
    }

    @Test
    public void buyingSubscribesWhenTheStoreAnswersPaid() {
        Activity billing = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        BillingService.setPaidForTest(true);
        billing.findViewById(R.id.btn_in_app_buy).performClick();
        assertTrue(prefs.getBoolean2(context, "PREF_USER_SUBSCRIPTION", false));
        assertTrue(billing.isFinishing());
    }
}

/*
 * Launches MainActivity through StartApp on a tall screen and checks the dashboard: the default
 * cards and today's figures, the card order after a swipe, an undo or an edit-dialog toggle, and
 * the switch to the classic card set. It also covers card loads that finish after the screen has
 * closed, the S Health switch, the help item and the upgrade card. The card order is saved as JSON
 * under PREF_UPDATED_LIST. Each test starts from a new TrackerDatabase singleton, and
 * StartApp.stopAll runs after each one. order writes the JSON that the saved order is compared
 * with, and assertCards looks each card's fragment up by its tag.
 */
package com.vallerio.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.db.chart.view.LineChartView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.vallerio.dashboard.DashboardCardAdapter;
import com.vallerio.dashboard.DashboardDragCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

/** The dashboard as the launcher opens it; a tall screen so that every card is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h6000dp")
public class DashboardTest {

    /**
     * Fragment tags of the new dashboard's cards in default order; index 0 is the phone card and
     * index 3 the upgrade card clicked below.
     */
    private static final String[] NEW_CARDS = {"newDashboardDeviceFragment", "newDashboardAppsFragment",
            "newDashboardHealthFragment", "newDashboardInAppFragment", "newDashboardPlaceFragment", "newDashboardSleepFragment"};
    /**
     * The classic dashboard's tags for the same six cards.
     */
    private static final String[] CLASSIC_CARDS = {"dashboardDeviceFragment", "dashboardAppsFragment",
            "dashboardHealthFragment", "dashboardInAppFragment", "dashboardPlaceFragment", "dashboardSleepFragment"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefs prefs = new SharedPrefs();

    @Before
    public void freshDatabase() {
        // The open helper is a static singleton; each test has its own database file.
        ReflectionHelpers.setStaticField(TrackerDatabase.class, "instance", null);
    }

    @After
    public void stop() {
        // Runs after every test, a failed one included, since JUnit always calls @After methods.
        StartApp.stopAll();
    }

    private static String order(int... cards) {
        StringBuilder json = new StringBuilder("[");
        // Each card becomes {"Data":n}, with a comma before every entry but the first, because
        // only then does the builder hold more than "[". For example, order(0, 2) gives
        // [{"Data":0},{"Data":2}].
        for (int card : cards) json.append(json.length() > 1 ? "," : "").append("{\"Data\":").append(card).append("}");
        return json.append("]").toString();
    }

    private String savedOrder() {
        // Empty string when no order has been saved.
        return prefs.getString2(context, "PREF_UPDATED_LIST", "");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCards(Activity activity, String[] tags) {
        FragmentManager manager = ((MainActivity) activity).getSupportFragmentManager();
        for (String tag : tags) {
            // The tag is the assertion message, so a failure names the missing or hidden card.
            assertNotNull(tag, manager.findFragmentByTag(tag));
            assertTrue(tag, manager.findFragmentByTag(tag).isVisible());
        }
    }

    private static Dialog editDialog(Activity main) {
        // The edit item opens the dialog that holds the card toggles and the switches.
        shadowOf(main).clickMenuItem(R.id.menu_action_bar_edit);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherShowsTheDefaultCardsWithTodaysUsage() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // 180 in the current hour is charted below as 3, that is 180 / 60, and 125 total minutes
        // read "2h 5m".
        TrackerDatabase.getInstance(context).recordHourly(hour, 180, 4);
        prefs.putLong(context, "PREF_TOTAL_MINUTES", 125);
        prefs.putString(context, "SCREEN_UNLOCK_COUNT", "42");

        Activity main = StartApp.launch();

        // The first launch saves the default order of all six cards.
        assertEquals(order(0, 1, 2, 3, 4, 5), savedOrder());
        assertCards(main, NEW_CARDS);
        View device = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(NEW_CARDS[0]).getView();
        assertEquals("2h 5m", ((TextView) device.findViewById(R.id.txt_minutes)).getText().toString());
        assertEquals("42", ((TextView) device.findViewById(R.id.txt_unlock)).getText().toString());
        LineChartView chart = device.findViewById(R.id.line_chart);
        assertEquals(3f, chart.getData().get(0).getValue(hour), 0f);

        // The card's text reads on the new dashboard's black (at least 4.5:1).
        for (int id : new int[]{R.id.txt_minutes, R.id.txt_minutes_txt}) {
            int color = ((TextView) device.findViewById(id)).getCurrentTextColor();
            // calculateContrast gives a ratio from 1 to 21, and both texts must reach at least 4.5
            // against the background.
            assertTrue(ColorUtils.calculateContrast(color, context.getColor(R.color.background_black)) >= 4.5);
        }
        // Each of the four sections shows its own icon and its word.
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        assertEquals(LabelVisibilityMode.LABEL_VISIBILITY_LABELED, navigation.getLabelVisibilityMode());
        Menu sections = navigation.getMenu();
        assertEquals(4, sections.size());
        for (int i = 0; i < sections.size(); i++) assertNotNull(sections.getItem(i).getIcon());
    }

    @Test
    public void swipedCardIsRemovedAndUndoRestoresIt() throws Exception {
        Activity main = StartApp.launch();
        RecyclerView cards = main.findViewById(R.id.recycler_view);
        DashboardCardAdapter adapter = (DashboardCardAdapter) cards.getAdapter();
        // Swiping the card at position 1 removes the entry with Data 1 and saves the shorter
        // order.
        new DashboardDragCallback(adapter, cards).onSwiped(cards.findViewHolderForAdapterPosition(1), ItemTouchHelper.END);
        idle();
        assertEquals(order(0, 2, 3, 4, 5), savedOrder());

        // The snackbar's undo action puts the card back in its old place, so there are six cards
        // again.
        main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(order(0, 1, 2, 3, 4, 5), savedOrder());
        assertEquals(6, adapter.getItemCount());
    }

    @Test
    public void cardTurnedOffInTheEditDialogLeavesTheScreenAndComesBackLast() throws Exception {
        Activity main = StartApp.launch();
        RecyclerView cards = main.findViewById(R.id.recycler_view);
        Fragment phone = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(NEW_CARDS[0]);
        CheckBox appCard = editDialog(main).findViewById(R.id.checkBox_app);

        // Unticking the app card removes entry 1 and leaves five cards on screen.
        appCard.performClick();
        idle();
        assertEquals(order(0, 2, 3, 4, 5), savedOrder());
        assertEquals(5, cards.getChildCount());
        // Only the app card goes; the phone card above it stays as it was.
        assertSame(phone, ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(NEW_CARDS[0]));
        for (int i = 0; i < cards.getChildCount(); i++) {
            assertNotEquals(R.id.drag_dashboard_app_fragment, cards.getChildAt(i).getId());
        }

        // Ticking it again appends the card at the end, so it is now the sixth child, at index 5.
        appCard.performClick();
        idle();
        assertEquals(order(0, 2, 3, 4, 5, 1), savedOrder());
        assertEquals(R.id.drag_dashboard_app_fragment, cards.getChildAt(5).getId());
    }

    @Test
    public void classicToggleRestartsTheDashboardWithTheClassicCards() throws Exception {
        Activity main = StartApp.launch();
        ((SwitchCompat) editDialog(main).findViewById(R.id.switch_classic_dashboard)).setChecked(true);

        assertTrue(prefs.getBoolean2(context, "PREF_IS_CLASSIC_DASHBOARD", false));
        assertTrue(main.isFinishing());
        Activity classic = StartApp.start(shadowOf(main).getNextStartedActivity());
        assertCards(classic, CLASSIC_CARDS);
        // No new-dashboard card exists in the restarted screen.
        assertNull(((MainActivity) classic).getSupportFragmentManager().findFragmentByTag(NEW_CARDS[0]));
    }

    @Test
    public void cardsClosedBeforeTheirEarlierLoadsFinishDrawNothing() throws Exception {
        // Location access is granted before the loop, so both dashboards run with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The same sequence runs for the new dashboard, then for the classic one.
        for (boolean classic : new boolean[]{false, true}) {
            prefs.putBoolean(context, "PREF_IS_CLASSIC_DASHBOARD", classic);
            // Only the dashboard's own load, which adds the cards, runs at once. The cards' loads
            // wait until the dashboard, refreshed once, has closed.
            List<Runnable> loads = new ArrayList<>();
            // AsyncTask work is queued in the list instead of running, so the test decides when
            // each load runs.
            ShadowPausedAsyncTask.overrideExecutor(loads::add);
            StartApp.start(new Intent(context, MainActivity.class));
            // remove(0) also takes that first load out of the list, so the loop below runs only
            // the cards' loads.
            loads.remove(0).run();
            idle();
            // The sync send delivers the refresh at once, before StartApp.stopAll closes the
            // screen.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(
                    new Intent("local_receiver").putExtra("message", "refresh_dash"));
            StartApp.stopAll();
            // An index loop also runs loads queued while it walks the list, where a for-each would
            // throw ConcurrentModificationException.
            for (int i = 0; i < loads.size(); i++) loads.get(i).run();
            // No assertion follows: the test passes as long as no late load throws.
            idle();
        }
    }

    @Test
    public void sHealthSwitchConnectsAndSyncsTodaysFitness() throws Exception {
        Activity main = StartApp.launch();
        SwitchCompat sHealth = editDialog(main).findViewById(R.id.switch_S_Health);

        sHealth.setChecked(true);
        // Idling lets the connection and sync finish before the flag, the switch and the row are
        // checked.
        idle();
        assertTrue(prefs.getBoolean2(context, "PREF_S_HEALTH_CONNECTED", false));
        assertTrue(sHealth.isChecked());
        String today = MyInstant.dateFormat.format(new Date());
        // try-with-resources closes the cursor even if the count assertion fails.
        try (Cursor row = TrackerDatabase.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT steps FROM fitHistory WHERE date=?", new String[]{today})) {
            // Exactly one fitHistory row for today after the sync.
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void helpItemOpensTheHelpScreen() throws Exception {
        Activity main = StartApp.launch();
        shadowOf(main).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidUserTappingTheUpgradeCardReachesBillingAndStaysUnpaid() throws Exception {
        Activity main = StartApp.launch();
        ((MainActivity) main).getSupportFragmentManager().findFragmentByTag(NEW_CARDS[3])
                .getView().findViewById(R.id.cv_dashboard_in_app).performClick();
        // The billing screen is started from the intent that the card click produced.
        Activity billing = StartApp.start(shadowOf(main).getNextStartedActivity());
        assertTrue(billing instanceof InAppBillingActivity);

        // The buy button leaves PREF_USER_SUBSCRIPTION false, shows the not-paid text and keeps
        // the screen open.
        billing.findViewById(R.id.btn_in_app_buy).performClick();
        assertFalse(prefs.getBoolean2(context, "PREF_USER_SUBSCRIPTION", false));
        assertEquals(context.getString(R.string.in_app_not_paid),
                ((TextView) billing.findViewById(R.id.txt_in_app_billing)).getText().toString());
        assertFalse(billing.isFinishing());
    }
}

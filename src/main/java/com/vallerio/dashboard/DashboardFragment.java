/*
 * Runs the main dashboard screen: a RecyclerView of cards whose display order is a list of integer
 * card ids, saved as a JSON array of {"Data": id} objects under PREF_UPDATED_LIST. onCreateView
 * inflates and colours the screen. onActivityCreated then starts FetchCardsTask, which fills that
 * list in the background and sets the grid layout manager on the UI thread. The edit menu opens a
 * dialog whose checkboxes add and remove cards and whose switches connect Google Fit, S Health and
 * the fitBit login or change the dashboard mode, each mirrored in a preference flag. onResume
 * registers a receiver that retries a Google Fit connection and may start ScreenService; onPause
 * unregisters it.
 */
package com.vallerio.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.flurry.android.FlurryAgent;
import com.vallerio.instant.HelpActivity;
import com.vallerio.instant.MainActivity;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;
import com.vallerio.instant.ScreenService;
import com.vallerio.instant.SplashActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import lib.core.health.HealthExerciseSync;
import lib.core.health.HealthSleepSync;
import lib.core.health.HealthStepSync;
import app.oem.OemDialogs;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    /**
     * Assigned in onCreateView; FetchCardsTask gives it its layout manager later, once the card
     * list is loaded.
     */
    private RecyclerView recyclerView;
    private DashboardCardAdapter adapter;
    /**
     * Reassigned each time the edit dialog is built, so the S Health and Google Fit callbacks
     * below change the switches of the most recently opened dialog. They stay null until that
     * dialog has been opened once.
     */
    private SwitchCompat googleFitSwitch, sHealthSwitch, fitBitSwitch;
    /**
     * Wrapper for every persisted flag used here: card list, dashboard mode, login states and
     * graph-card choice.
     */
    private SharedPrefs prefs = new SharedPrefs();
    /**
     * Created only when the S Health switch is turned on while not connected, and disconnected in
     * onDestroy. The connection listener and the permission manager both work on this instance.
     */
    private HealthDataStore healthDataStore;
    /**
     * Set to the host activity in onCreateView; FetchCardsTask, the listeners and the dialogs all
     * read it, so they rely on onCreateView having run first.
     */
    private Context context;
    private HealthStepSync healthSyncTask;
    private HealthExerciseSync healthExerciseSyncTask;
    private HealthSleepSync healthSleepSyncTask;
    /**
     * Kept in a field because the OK button of the error dialog reads it after showConnectionError
     * has returned.
     */
    private HealthConnectionErrorResult mConnError;
    /**
     * Built by the S Health switch listener just before connectService, then read in onConnected
     * and when permissions are requested.
     */
    private Set<HealthPermissionManager.PermissionKey> permissionKeys;
    /**
     * Null until buildGoogleClient runs; each call replaces it with a new client. LocalReceiver
     * checks for null before reconnecting.
     */
    private GoogleApiClient mGoogleApiClient = null;
    private String Tag = "DashBoard";
    /**
     * Card ids in display order: 0 device, 1 app, 2 fitness, 4 battery, 5 sleep and 6 graph,
     * matching the checkbox views. Id 3 depends only on the subscription flag and has no checkbox.
     * The list is passed to the adapter and changed by FetchCardsTask, CardCheckListener and the
     * dashboard-mode switch.
     */
    private ArrayList<Integer> cardOrder = new ArrayList<Integer>();
    /**
     * Non-null only between onResume and onPause, so each registration is matched by one
     * unregistration.
     */
    private LocalReceiver localReceiver;

    /**
     * Called when the Fragment's activity has been created and this
     * fragment's view hierarchy instantiated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list is still empty when the adapter is built below. FetchCardsTask fills it in the
        // background and uses the context set in onCreateView.
        super.onActivityCreated(savedInstanceState);
        new FetchCardsTask(context).execute();
        // The adapter gets cardOrder itself; later insertCard and removeCard calls tell it which
        // positions changed in that list.
        adapter = new DashboardCardAdapter(getActivity(), cardOrder);
        recyclerView.setAdapter(adapter);
        // The drag callback gets both the adapter and the RecyclerView, and ItemTouchHelper wires
        // it to touch gestures so cards can be reordered by dragging.
        DashboardDragCallback callback = new DashboardDragCallback(adapter,recyclerView);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Phones that stop apps in the background: how to keep the tracking service running.
        OemDialogs.showAutostartDialog(getActivity());
        OemDialogs.showBatterySaverDialog(getActivity());
        OemDialogs.showHuaweiBatterySaverDialog(getActivity());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only because onCreateView calls setHasOptionsMenu(true); the inflated menu holds
        // the help and edit items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.action_bar_edit_menu, menu);
    }

    /**
     * Inflates the dashboard layout and applies the dashboard colors.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = null;
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Each time the view is created, a content-view event named Dashboard of type InstantHome
        // is logged to Answers.
        Answers crashlytics = Answers.getInstance();
        ContentViewEvent pageEvent = new ContentViewEvent();
        pageEvent.putContentName("Dashboard");
        pageEvent.putContentType("InstantHome");
        crashlytics.logContentView(pageEvent);

        context = getActivity();

        // Only the new (non-classic) dashboard recolours the action bar and status bar. The status
        // bar colour call exists only from Lollipop, hence the version check. The colours are
        // applied only on view creation, which is why a mode change restarts MainActivity.
        if(!prefs.getBoolean(context,"PREF_IS_CLASSIC_DASHBOARD", false))
        {
            ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionbar != null)
                actionbar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.new_dashboard_toolbar)));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(context.getResources().getColor(R.color.new_dashboard_statusbar));
            }
        }

        // Without this call onCreateOptionsMenu is never invoked and the edit dialog cannot be
        // reached.
        setHasOptionsMenu(true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Tells the RecyclerView that adapter changes do not resize it, so inserts and removals
        // skip a full relayout of the parent.
        recyclerView.setHasFixedSize(true);

        // Same mode test as above: classic uses card_main_background, the new dashboard
        // background_black. The dashboard-mode switch listener repeats this choice.
        if(prefs.getBoolean(context,"PREF_IS_CLASSIC_DASHBOARD", false))
        {
            recyclerView.setBackgroundResource(R.color.card_main_background);
        }
        else{
            recyclerView.setBackgroundResource(R.color.background_black);
        }

        // Logs three stored sleep values, each 0 when the key was never written.
        Log.e("totalSleepTime",prefs.getLong(context, "PREF_TOTAL_SLEEP_TIME",0)+"");
        Log.e("sleepStartTime",prefs.getLong(context, "PREF_SLEEP_START_TIME_DUP",0)+"");
        Log.e("sleepEndTime",prefs.getLong(context, "PREF_SLEEP_END_TIME_DUP",0)+"");

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The store exists only if the S Health switch was turned on in this fragment instance.
        if (healthDataStore != null) {
            healthDataStore.disconnectService();
        }
        super.onDestroy();
    }

    /**
     * select the options menu
     *
     * @param item The MenuItem that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch breaks, and every item, handled or not, also goes to the superclass at the
        // end.
        switch (item.getItemId()) {

            case R.id.action_help:
                Intent help = new Intent(context,HelpActivity.class);
                startActivity(help);
                break;

            case R.id.menu_action_bar_edit:
                // A new dialog is built on every tap of the edit item, and the shared switch
                // fields are pointed at its views.
                final Dialog dialog = new Dialog(getActivity(), R.style.AppCompatAlertDialogStyle);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_fragment);

                /**findViewById to get view elements*/
                ImageView backButton = dialog.findViewById(R.id.dialog_back_button);
                final CheckBox deviceInfoCheckBox = dialog.findViewById(R.id.checkBox_device);
                final CheckBox appInfoCheckBox = dialog.findViewById(R.id.checkBox_app);
                final CheckBox fitnessCheckBox = dialog.findViewById(R.id.checkBox_fitness);
                final CheckBox batteryCheckBox = dialog.findViewById(R.id.checkBox_place);
                final CheckBox sleepCheckBox = dialog.findViewById(R.id.checkBox_sleep);
                final CheckBox graphCheckBox = dialog.findViewById(R.id.checkBox_graph);
                final RelativeLayout graph_relative_layout = dialog.findViewById(R.id.relative_graph_checkbox);
                final View separator = dialog.findViewById(R.id.checkbox_view7);
                googleFitSwitch = dialog.findViewById(R.id.switch_googleFit);
                fitBitSwitch = dialog.findViewById(R.id.switch_fitBit);
                sHealthSwitch = dialog.findViewById(R.id.switch_S_Health);
                final SwitchCompat classic_dashboard_switch  = dialog.findViewById(R.id.switch_classic_dashboard);

                // The back arrow only closes the dialog; card changes are already saved by the
                // listeners as each box changes.
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                //setting the checkbox true/false

                if (cardOrder.contains(0))
                    deviceInfoCheckBox.setChecked(true);
                // Each card checkbox starts checked if its id is in cardOrder: 0 device, 1 app, 2
                // fitness, 4 battery (the place view), 5 sleep.
                if (cardOrder.contains((1)))
                    appInfoCheckBox.setChecked(true);
                if (cardOrder.contains(2))
                    fitnessCheckBox.setChecked(true);
                if (cardOrder.contains(4))
                    batteryCheckBox.setChecked(true);
                if (cardOrder.contains(5))
                    sleepCheckBox.setChecked(true);

                // The graph checkbox row and its separator are shown only in classic mode; in the
                // new mode card 6 cannot be toggled here.
                if(prefs.getBoolean(getActivity(), "PREF_IS_CLASSIC_DASHBOARD", false))
                {
                    graph_relative_layout.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                    if (cardOrder.contains(6))
                        graphCheckBox.setChecked(true);
                }
                else
                {
                    graph_relative_layout.setVisibility(View.GONE);
                    separator.setVisibility(View.GONE);
                }


                //got whether classic dashboard is on or NewDashboard is on
                classic_dashboard_switch.setChecked(prefs.getBoolean(getActivity(), "PREF_IS_CLASSIC_DASHBOARD",
                        false));

                // The listeners are attached only after the boxes were set from cardOrder, so the
                // initial setChecked calls do not add or remove cards. Each listener is bound to
                // one card id.
                deviceInfoCheckBox.setOnCheckedChangeListener(new CardCheckListener(0, cardOrder.indexOf(0)-1));
                appInfoCheckBox.setOnCheckedChangeListener(new CardCheckListener(1, cardOrder.indexOf(1)-1));
                fitnessCheckBox.setOnCheckedChangeListener(new CardCheckListener(2, cardOrder.indexOf(2)-1));
                batteryCheckBox.setOnCheckedChangeListener(new CardCheckListener(4, cardOrder.indexOf(4)-1));
                sleepCheckBox.setOnCheckedChangeListener(new CardCheckListener(5, cardOrder.indexOf(5)-1));
                graphCheckBox.setOnCheckedChangeListener(new CardCheckListener(6, cardOrder.indexOf(6)-1));

                //set checkchangelistner to googleFit
                googleFitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Turning the switch on while PREF_FITNESS_LOGIN is "0" flips it straight back
                    // off. It goes back on only in the client's onConnected, after that pref is
                    // "1". Before that, the code checks whether the app is installed, the
                    // BODY_SENSORS permission and the network. Turning it off while the pref is
                    // "1" resets the pref to "0". The state restore just below re-enters this
                    // listener: with the pref "1" the on branch finds no "0" and does nothing.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        boolean canConnect = false;
                        if (isChecked) {

                            if (prefs.getString(getActivity(), "PREF_FITNESS_LOGIN", "0").equals("0")) {
                                // This nested setChecked(false) re-enters the listener with
                                // isChecked false; the pref is still "0", so the off branch also
                                // does nothing.
                                googleFitSwitch.setChecked(false);

                                if (isGoogleFitMissing()) {
                                    showDownloadFitDialog();
                                }
                                else{
                                    // The runtime BODY_SENSORS check applies only where
                                    // SleepTracker.isMarshmallowOrNewer is true. Below that, the
                                    // connect dialog is offered directly.
                                    if(SleepTracker.isMarshmallowOrNewer() &&
                                            context.checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED){
                                        // With the permission missing, only the rationale dialog
                                        // is shown. The connection is then started from
                                        // onRequestPermissionsResult (request 102) once the user
                                        // grants it.
                                        showBodySensorRationale();
                                    }else{
                                        canConnect = true;
                                    }
                                    if(canConnect) {
                                        // The connect dialog is offered only when online; offline
                                        // only a toast is shown and the switch stays off.
                                        if (SleepTracker.isNetworkConnected(context)) {
                                            showConnectFitDialog();

                                        } else {
                                            Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }

                        } else {

                            // "1" means logged in, so only a logged-in state is reset here. The
                            // client itself is not disconnected by this branch.
                            if (prefs.getString(getActivity(), "PREF_FITNESS_LOGIN", "0").equals("1")) {
                                prefs.putString(getActivity(),"PREF_FITNESS_LOGIN", "0");
                                googleFitSwitch.setChecked(false);
                            }
                        }
                    }
                });

                //setting switch true/false as per user saves state
                if (prefs.getString(getActivity(), "PREF_FITNESS_LOGIN", "0").equals("1"))
                    googleFitSwitch.setChecked(true);
                else
                    googleFitSwitch.setChecked(false);


                // Turning on with no stored user id (the empty string) opens
                // MyInstant.fitbitAuthUrl in a custom tab and closes the dialog. The switch stays
                // on even though no id is stored yet. Offline, it is reset and a toast is shown.
                // Turning off with an id stored clears the id, access token and token type.
                fitBitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (prefs.getString(context, "PREF_FITBIT_USER_ID", "").equals("")) {
                                if (SleepTracker.isNetworkConnected(context)) {
                                    // The switch is already on here, so this call fires no second
                                    // change event.
                                    fitBitSwitch.setChecked(true);
                                    new CustomTabsIntent.Builder().build().launchUrl(getActivity(), Uri.parse(MyInstant.fitbitAuthUrl));
                                    dialog.dismiss();
                                } else {
                                    fitBitSwitch.setChecked(false);
                                    Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_LONG).show();
                                }
                            }

                        } else {
                            if (!prefs.getString(context, "PREF_FITBIT_USER_ID", "").equals("")) {
                                prefs.putString(context, "PREF_FITBIT_USER_ID", "");
                                prefs.putString(context,"PREF_FITBIT_ACCESS_TOKEN","");
                                prefs.putString(context,"PREF_FITBIT_TOKEN_TYPE","");
                            }
                        }
                    }
                });
                // The switch shows on exactly when a user id is stored. The listener is already
                // attached, so this call may re-enter it. With an id present, the on branch sees a
                // non-empty id and does nothing. With none, the off branch sees the empty id and
                // does nothing.
                boolean status = prefs.getString(getActivity(), "PREF_FITBIT_USER_ID", "").equals("");
                fitBitSwitch.setChecked(!status);
                // The dialog is shown before the S Health listener and the cross-checks below are
                // set, so those run on a visible dialog.
                dialog.show();


                //checkbox listeners

                sHealthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Turning on while PREF_S_HEALTH_CONNECTED is false asks for READ access to
                    // step count, exercise and sleep and starts the connection. The outcome
                    // arrives in connectionListener, not here. An initialize failure is only
                    // printed, and connecting still goes ahead.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (!prefs.getBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false)) {
                                permissionKeys = new HashSet<>();
                                //create the hashSet of permissionKey
                                permissionKeys.add(new HealthPermissionManager.PermissionKey("com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ));
                                permissionKeys.add(new HealthPermissionManager.PermissionKey("com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ));
                                permissionKeys.add(new HealthPermissionManager.PermissionKey("com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ));

                                // create HealthDataService
                                HealthDataService healthDataService = new HealthDataService();
                                try {
                                    healthDataService.initialize(getActivity());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // get HealthDataStore using Context and HealthDataService
                                healthDataStore = new HealthDataStore(getActivity(), connectionListener);
                                // request authority to HealthDataStore
                                healthDataStore.connectService();
                                // The switch is kept on while the connection is pending.
                                // connectionListener and the error dialogs turn it off on failure
                                // or missing permissions.
                                sHealthSwitch.setChecked(true);
                            }

                        } else {
                            // Only the flag is cleared; healthDataStore stays connected until
                            // onDestroy.
                            if (prefs.getBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false)) {
                                prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false);
                                sHealthSwitch.setChecked(false);
                                Log.e("checked", "false");
                            }
                        }
                    }
                });
                //here we are setting the checkbox true/false when permissions gives status is fatched and accordingly dialog opens with checkbox condition
                if (prefs.getBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false))
                    sHealthSwitch.setChecked(true);
                else
                    sHealthSwitch.setChecked(false);

                // When Google Fit is on, fitBit and S Health are not left both on. If fitBit is
                // on, S Health is turned off first, so the second test then fails; for example all
                // three on ends with S Health off. If only S Health is on, the fitBit id is
                // cleared and its switch set off, and the dialog is dismissed and shown again.
                if (googleFitSwitch.isChecked()) {
                    if (fitBitSwitch.isChecked()) {
                        prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false);
                        sHealthSwitch.setChecked(false);

                    }
                    if(sHealthSwitch.isChecked()){
                        prefs.putString(getActivity(),"PREF_FITBIT_USER_ID","");
                        dialog.dismiss();
                        dialog.show();
                        fitBitSwitch.setChecked(false);
                    }
                }
                //checkbox listeners

                classic_dashboard_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Acts only when the switch differs from the stored mode, so the restore at
                    // the top of the dialog does not restart anything. The new mode is saved first
                    // and the card list adjusted. The list is saved, the background switched, the
                    // dialog closed, and MainActivity restarted so the mode-specific colours in
                    // onCreateView take effect.
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(prefs.getBoolean(getActivity(), "PREF_IS_CLASSIC_DASHBOARD", false)!=isChecked)
                        {
                            prefs.putBoolean(getActivity(), "PREF_IS_CLASSIC_DASHBOARD",
                                    isChecked);

                            JSONArray jsonArray = new JSONArray();

                            //add data to json array from cardOrder
                            try {

                                if(isChecked)
                                {
                                    graph_relative_layout.setVisibility(View.VISIBLE);
                                    separator.setVisibility(View.VISIBLE);
                                    // Card 6 comes back only if the user had it on
                                    // (PREF_GRAPH_CARD). It is added before
                                    // graphCheckBox.setChecked(true), so that box's
                                    // CardCheckListener finds 6 already present and only rewrites
                                    // the saved list.
                                    if (!cardOrder.contains(6) &&
                                            prefs.getBoolean(getActivity(), "PREF_GRAPH_CARD", false))
                                    {
                                        cardOrder.add(6);
                                        graphCheckBox.setChecked(true);
                                    }
                                }
                                else
                                {
                                    graph_relative_layout.setVisibility(View.GONE);
                                    separator.setVisibility(View.GONE);
                                    if (cardOrder.contains(6)){
                                        // indexOf gives an int, so this calls remove(int index)
                                        // and deletes the position holding 6; remove(6) would
                                        // delete position 6 instead. PREF_GRAPH_CARD is left as
                                        // is, so switching back to classic restores the card.
                                        cardOrder.remove(cardOrder.indexOf(6));
                                    }
                                }

                                // Same format FetchCardsTask reads: one {"Data": id} object per
                                // card, in display order.
                                for (int data : cardOrder) {
                                    // put there keys and value
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("Data", data);
                                    jsonArray.put(jsonObj);
                                }
                                //Store josnArray in shared pref
                                prefs.putString(context, "PREF_UPDATED_LIST",
                                        jsonArray.toString());

                                if(prefs.getBoolean(context, "PREF_IS_CLASSIC_DASHBOARD", false))
                                {
                                    recyclerView.setBackgroundResource(R.color.card_main_background);
                                }
                                else
                                {
                                    recyclerView.setBackgroundResource(R.color.background_black);
                                }

                                dialog.dismiss();

                                // The current activity is finished before the new MainActivity
                                // starts, so only one dashboard instance remains on the back
                                // stack.
                                Intent intent = new Intent(context, MainActivity.class);
                                getActivity().finish();
                                startActivity(intent);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
                break;
        }
        // Help and edit items fall through here too, so the result is whatever the superclass
        // returns for them.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume; nulling the field lets
        // onResume create a fresh receiver.
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
            localReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 102:
                // Request code 102 is the BODY_SENSORS request made in showBodySensorRationale. A
                // grant builds a new client and connects; a denial or an empty result array, as
                // when the request is interrupted, shows the rationale again.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    buildGoogleClient();
                    mGoogleApiClient.connect();
                }else{
                    showBodySensorRationale();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens on the app-local "local_receiver_fit" action and is only active
        // while the fragment is resumed.
        localReceiver = new LocalReceiver();
        IntentFilter filter = new IntentFilter("local_receiver_fit");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localReceiver, filter);
        // Tracking runs while its switch is on (on by default).
        if (prefs.getBoolean(getActivity(), "SWITCH_BUTTON_STATE", true)) {
            // The service is started with the boolean extra "service" set to true; starting it
            // again while it runs only redelivers the intent.
            getActivity().startService(new Intent(getActivity(), ScreenService.class).putExtra("service", true));
        }
    }


    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally
     * tied to Activity.onResume of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Starts an analytics session with the key from resources and a timed page event; onStop
        // ends both under the same event name.
        FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("dashboard_main_fragment", null, true);
    }

    /**
     * Called when the Fragment is no longer started.  This is generally
     * tied to Activity.onStop of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Closes the session and ends the timed event opened in onStart.
        FlurryAgent.onEndSession(getActivity());
        FlurryAgent.endTimedEvent("dashboard_main_fragment");
    }

    /**
     * Callbacks for healthDataStore.connectService. On connect, any missing one of the three read
     * permissions clears the flag and switch and asks for all three, with the answer going to
     * permissionListener. With all held, it marks S Health connected, starts the step, exercise
     * and sleep syncs, and turns fitBit off. Any exception in between is only logged.
     */
    final HealthDataStore.ConnectionListener connectionListener = new HealthDataStore.ConnectionListener() {

        @Override
        public void onConnected() {
            Log.d("S Health", "Health data service is connected.");
            HealthPermissionManager pmsManager = new HealthPermissionManager(healthDataStore);
            try {
                // Check whether the permissions that this application needs are acquired
                Map resultMap = pmsManager.isPermissionAcquired(permissionKeys);
                // One false value among the three keys is enough to request the whole set again.
                if (resultMap.containsValue(Boolean.FALSE)) {
                    prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false);

                    // The switch stays off while the permission request is open;
                    // permissionListener turns it back on if every key is granted.
                    sHealthSwitch.setChecked(false);
                    // Request the permissions if they are not acquired
                    HealthResultHolder<HealthPermissionManager.PermissionResult> result =
                            pmsManager.requestPermissions(permissionKeys, getActivity());

                    // Receiving the result of permission request
                    result.setResultListener(permissionListener);
                } else {
                    /**
                     * Get StepCount , ExerciseTime  and Sleep data from S Health
                     */
                    prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", true);
                    healthSyncTask = new HealthStepSync(context);
                    healthSyncTask.sync(healthDataStore, context);

                    healthExerciseSyncTask = new HealthExerciseSync(context);
                    healthExerciseSyncTask.sync(healthDataStore, context);

                    healthSleepSyncTask = new HealthSleepSync(context);
                    healthSleepSyncTask.sync(healthDataStore,context);

                    // The switch goes off while the fitBit id is still stored, so the listener's
                    // off branch also clears the access token and token type. The next line then
                    // clears the id again.
                    fitBitSwitch.setChecked(false);
                    prefs.putString(getActivity(),"PREF_FITBIT_USER_ID","");

                }
            } catch (Exception e) {
                Log.e("S Health", e.getClass().getName() + " - " + e.getMessage());
                Log.e("S Health", "Permission setting fails.");
            }
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            Log.d("S Health", "Health data service is not available.");
            // The error dialog also clears the flag and switch; the same two steps follow here.
            showConnectionError(error);
            prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false);
            sHealthSwitch.setChecked(false);
        }

        @Override
        public void onDisconnected() {
            Log.d("S Health", "Health data service is disconnected.");
            // Any disconnect marks S Health as not connected, so the next switch-on starts a fresh
            // connection.
            prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false);
            sHealthSwitch.setChecked(false);
        }
    };

    /**
     * Receives the answer to the permission request made in onConnected. A single denial leads to
     * showPermissionDeniedDialog. Otherwise it runs the same three syncs as onConnected, marks S
     * Health connected and clears the fitBit login.
     */
    final HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> permissionListener =
            new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {

                @Override
                public void onResult(HealthPermissionManager.PermissionResult result) {
                    Log.d("S Health", "Permission callback is received.");
                    Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = result.getResultMap();

                    if (resultMap.containsValue(Boolean.FALSE)) {
                        showPermissionDeniedDialog();
                    } else {
                        /**
                         * Get StepCount , ExerciseTime  and Sleep data from S Health
                         */

                        prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", true);
                        healthSyncTask = new HealthStepSync(context);
                        healthSyncTask.sync(healthDataStore, context);

                        healthExerciseSyncTask = new HealthExerciseSync(context);
                        healthExerciseSyncTask.sync(healthDataStore, context);

                        healthSleepSyncTask = new HealthSleepSync(context);
                        healthSleepSyncTask.sync(healthDataStore,context);

                        prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", true);
                        // The flag is true before this call, so the S Health listener's on branch
                        // does not reconnect.
                        sHealthSwitch.setChecked(true);

                        prefs.putString(getActivity(),"PREF_FITBIT_USER_ID","");
                        // The id is already empty here, so the fitBit listener's off branch does
                        // not clear anything more.
                        fitBitSwitch.setChecked(false);
                    }
                }
            };

    /**
     * Picks the message: a non-resolvable error keeps connection_with_s_health_is_not_available.
     * Resolvable codes 2, 4, 6 and 9 each select their own install, upgrade, enable or policy
     * message; other resolvable codes get please_make_s_health_available. OK calls resolve on the
     * stored error only when it has a resolution, and only then is a cancel button added. In every
     * case the flag and switch are reset.
     */
    private void showConnectionError(HealthConnectionErrorResult error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        mConnError = error;
        String message = getResources().getString(R.string.connection_with_s_health_is_not_available);

        if (mConnError.hasResolution()) {
            switch (error.getErrorCode()) {
                case 2:
                    message = getResources().getString(R.string.please_install_s_health);
                    break;
                case 4:
                    message = getResources().getString(R.string.please_upgrade_s_health);
                    break;
                case 6:
                    message = getResources().getString(R.string.please_enable_s_health);
                    break;
                case 9:
                    message = getResources().getString(R.string.please_agree_with_s_health_policy);
                    break;
                default:
                    message = getResources().getString(R.string.please_make_s_health_available);
                    break;
            }
        }

        alert.setMessage(message);
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mConnError.hasResolution()) {
                    mConnError.resolve(getActivity());
                }
            }
        });
        if (error.hasResolution()) {
            alert.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
            prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false);
            sHealthSwitch.setChecked(false);
        }
        // The dialog is shown before the reset below; the reset is not undone by any button, so a
        // resolved error still needs the switch turned on again.
        alert.show();
        prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false);
        sHealthSwitch.setChecked(false);

    }

    private void showPermissionDeniedDialog() {
        // The state is cleared before the notice appears, so the switch is off even if the dialog
        // is dismissed by back.
        prefs.putBoolean(getActivity(), "PREF_S_HEALTH_CONNECTED", false);
        sHealthSwitch.setChecked(false);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.notice));
        alert.setMessage(getResources().getString(R.string.all_permissions_should_be_acquired));
        alert.setPositiveButton(context.getString(R.string.ok), null);
        alert.show();
    }

    /**
     * One listener per card checkbox, bound to its card id. Checking appends a missing id at the
     * end and inserts that position in the adapter. Unchecking removes the id at its current
     * position. For id 6 it also records the choice in PREF_GRAPH_CARD. Either way the whole list
     * is then saved again. Example: [0,1,2,3,4,5] with sleep unchecked removes position 5, giving
     * [0,1,2,3,4]; checking it again appends it back at index 5.
     */
    private class CardCheckListener implements CompoundButton.OnCheckedChangeListener {
        int cardId;
        int cardIndex;

        CardCheckListener(int cardId, int cardIndex) {
            this.cardId = cardId;
            this.cardIndex = cardIndex;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.isChecked()) {
                // Guards against a duplicate id, for example when the mode switch has already
                // added 6 before checking its box.
                if (!cardOrder.contains(cardId)) {
                    cardOrder.add(cardId);
                    if(cardId == 6)
                    {
                        prefs.putBoolean(getActivity(),"PREF_GRAPH_CARD",true);
                    }
                    // New cards always go last, whatever position they had before removal.
                    cardIndex = cardOrder.size() - 1;
                    adapter.insertCard(cardIndex);
                    recyclerView.scrollToPosition(cardIndex);
                }
            } else {
                if(cardOrder.contains(cardId)){
                    // The position is taken before removal because the adapter must be told which
                    // position disappeared.
                    cardIndex = cardOrder.indexOf(cardId);
                    // indexOf returns an int, so this is remove(int index);
                    // cardOrder.remove(cardId) would treat the id as a position.
                    cardOrder.remove(cardOrder.indexOf(cardId));
                    if(cardId == 6)
                    {
                        prefs.putBoolean(getActivity(),"PREF_GRAPH_CARD",false);
                    }
                    adapter.removeCard(cardIndex);
                    recyclerView.scrollToPosition(cardIndex);
                }
            }

            // Code to save selected item in shared preferences


            String GET_LIST = null;
            // The saved list is rebuilt from scratch on every change. A failed put is printed and
            // the object is still appended, just without its Data key.
            JSONArray jsonArray = new JSONArray();

            for (int data : cardOrder) {
                // put there keys and value
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("Data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObj);
            }
            GET_LIST = jsonArray.toString();
            prefs.putString(context, "PREF_UPDATED_LIST", GET_LIST);
        }
    }

    //Returns true when Google Fit is not installed
    private boolean isGoogleFitMissing() {
        // The local named installed holds the return value: true until the Google Fit package name
        // turns up in the scan. If listing the apps throws, the method returns true, so Fit counts
        // as missing.
        boolean installed = true;
        try {
            // Flag 0 asks for plain ApplicationInfo entries; the list is then scanned for the
            // exact package name.
            List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(0);

            for (int k = 0; k < appList.size(); k++) {
                if (appList.get(k).packageName.equals("com.google.android.apps.fitness")) {
                    installed = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installed;
    }

    /**
     * OK requests BODY_SENSORS with code 102 if the system would show a rationale, or if no
     * request was made before. shouldShowRequestPermissionRationale is also false before the first
     * request, so the first-time flag is needed to tell that case apart from a permanent denial.
     * After a permanent denial the app's settings page opens instead. Cancel only closes the
     * dialog.
     */
    public void showBodySensorRationale() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.fitness_permission_msg));
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean isFirstTime = prefs.getBoolean(context,"PREF_FIRST_TIME_BODY_SENSOR",true);
                if(shouldShowRequestPermissionRationale(Manifest.permission.BODY_SENSORS) || isFirstTime) {
                    requestPermissions(new String[] {Manifest.permission.BODY_SENSORS}, 102);
                    // The flag is cleared after the first request, so later refusals without a
                    // rationale lead to the settings page.
                    prefs.putBoolean(context,"PREF_FIRST_TIME_BODY_SENSOR",false);
                }else{
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
            }
        });
        builder.show();
    }

    //Method to show dialog to connect with google fit
    private void showConnectFitDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View custom_view = inflater.inflate(R.layout.custom_dialog_fitness,
                null);

        builder.setView(custom_view);
        TextView mWarningContent = custom_view.findViewById(R.id.txt_dialogue_main);
        // The shared fitness layout's main text view is hidden here; showDownloadFitDialog shows
        // the same layout with that text visible.
        mWarningContent.setVisibility(View.GONE);
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(R.string.Connect_Google_Fit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // A new client is built for every connect tap. The result arrives in the callbacks
                // set in buildGoogleClient, which turn the switch on.
                buildGoogleClient();
                mGoogleApiClient.connect();
            }
        });
        builder.show();
    }

    private void showDownloadFitDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so the dialog ends only through skip or download.
        builder.setCancelable(false);
        builder.setView(getActivity().getLayoutInflater().inflate(
                R.layout.custom_dialog_fitness, null));
        builder.setNegativeButton(context.getString(R.string.btn_skip), null);
        builder.setPositiveButton(context.getString(R.string.download_google_fit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // Tries the Play Store app's market scheme first; when no activity handles it,
                    // ActivityNotFoundException falls back to the web page for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.fitness")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness")));
                }
            }
        });
        builder.show();
    }

    private void buildGoogleClient() {
        // Builds a client for the History, Sessions and Config APIs with the activity-write scope
        // and replaces any earlier one. It is not connected here; callers call connect() next.
        // Success stores the login; failure shows a toast, or starts the resolution with request
        // code 1 when one exists and the network is up.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))

                // callback for on connected
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                // Now you can make calls to the Fitness APIs.
                                Log.i(Tag, "Connected!!!");
                                // The pref is written before setChecked(true), so the Google Fit
                                // switch listener finds "1" and does not flip the switch back off.
                                prefs.putString(context, "PREF_FITNESS_LOGIN", "1");
                                prefs.putBoolean(context, "SWITCH_GOOGLE_FIT_STATE", true);
                                googleFitSwitch.setChecked(true);
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // If your connection to the sensor gets lost at some point,
                                // you'll be able to determine the reason and react to it here.
                                if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.i(Tag, "Connection lost.  Cause: Network Lost.");
                                } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Log.i(Tag, "Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        }
                )
                // If connabled fails for some reason
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            // This is called when a connection is failed
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {

                                Log.i(Tag, "Connection failed. Cause: " + result.toString() + ", " + result.hasResolution());
                                if (!result.hasResolution()) {
                                    try {
                                        // The callback can arrive after the fragment was detached;
                                        // then getActivity is null and no toast is shown.
                                        if (getActivity() != null) {
                                            Toast.makeText(context, context.getResources().
                                                            getString(R.string.fit_connect_issue),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        Log.i(Tag, "Attempting to resolve failed connection");
                                        if (SleepTracker.isNetworkConnected(context)) {

                                            // Resolution needs a live activity and is skipped
                                            // offline. LocalReceiver's "connect_fit" message can
                                            // later connect the same client again.
                                            if(getActivity()!=null)
                                                result.startResolutionForResult(getActivity(), 1);
                                        }
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.e(Tag,
                                                "Exception while starting resolution activity", e);
                                    }
                                }
                            }
                        }
                )
                .build();
    }

    /**
     * A progress dialog is shown while the card list is loaded. With nothing saved, it builds the
     * default list: 0, 1, 2, then 3 unless subscribed, then 4, 5, and 6 only in classic mode with
     * the graph card chosen; that list is saved. Otherwise it parses the saved list and reconciles
     * card 3 with the subscription. It then picks one or two grid columns on the UI thread.
     */
    private class FetchCardsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private ProgressDialog progressDialog;

        public FetchCardsTask(Context cont) {
            this.context = cont;
            progressDialog = new ProgressDialog(cont);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The outer catch also covers getActivity being null when the fragment was detached;
            // the list is then still filled but no layout manager is set.
            try {
                // An empty string marks a first run or cleared data; only then is the default list
                // built and saved.
                if (prefs.getString(context, "PREF_UPDATED_LIST", "").equals("")) {
                    cardOrder.add(0);
                    cardOrder.add(1);
                    cardOrder.add(2);

                    if (!prefs.getBoolean(context, "PREF_USER_SUBSCRIPTION", false))
                        cardOrder.add(3);

                    cardOrder.add(4);
                    cardOrder.add(5);
                    if(prefs.getBoolean(getActivity(), "PREF_IS_CLASSIC_DASHBOARD", false)
                            && prefs.getBoolean(getActivity(),"PREF_GRAPH_CARD",false))
                    {
                        cardOrder.add(6);
                    }

                    JSONArray jsonArray = new JSONArray();

                    try {
                        for (int data : cardOrder) {
                            // put there keys and value
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("Data", data);
                            jsonArray.put(jsonObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //Store josnArray in shared pref
                    prefs.putString(context, "PREF_UPDATED_LIST", jsonArray.toString());
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(prefs.getString(context, "PREF_UPDATED_LIST", ""));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Ids are read back in saved order, so drags and checkbox changes
                            // saved earlier reappear as they were.
                            cardOrder.add(jsonObject.getInt("Data"));
                        }

                        // Card 3 follows the subscription flag on every load, even though no
                        // checkbox can change it.
                        if (prefs.getBoolean(context, "PREF_USER_SUBSCRIPTION", false)) {
                            if (cardOrder.contains(3)) {
                                cardOrder.remove(cardOrder.indexOf(3));
                            }
                        } else {
                            if (!cardOrder.contains(3)) {
                                // add(2, 3) inserts id 3 at position 2. For example, saved
                                // [0,1,2,4,5] without a subscription loads as [0,1,3,2,4,5]. A
                                // list of one or no entries just appends it.
                                if (cardOrder.size() > 1)
                                    cardOrder.add(2, 3);
                                else
                                    cardOrder.add(3);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int noOfCards;
                        // The static tablet flag set by SplashActivity chooses two columns;
                        // otherwise a single column.
                        if (SplashActivity.isTabletLayout) {
                            noOfCards = 2;
                        } else {
                            noOfCards = 1;
                        }
                        GridLayoutManager manager = new GridLayoutManager(context, noOfCards);
                        if (noOfCards == 2) {
                            // the graph card spans both columns
                            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    // Only card 6 spans both columns. When 6 is absent, indexOf is
                                    // -1, no position matches and every card spans one. The lookup
                                    // reads cardOrder on each call, so it follows later moves.
                                    return position == (cardOrder.indexOf(6)) ? 2 : 1;
                                }
                            });
                        }
                        recyclerView.setLayoutManager(manager);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed only while the activity is not finishing. The task's own
            // activity is asked: the fragment may have been replaced by another section meanwhile.
            if (progressDialog != null && !((Activity) context).isFinishing()) {
                // The context is the activity that onCreateView stored, passed in from
                // onActivityCreated, so the cast holds.
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Touches outside do not close the dialog; onPostExecute dismisses it once loading is
            // done.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    // Local receiver
    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on this action is expected to carry a "message" extra; without it
            // getStringExtra returns null and equals throws.
            if (intent.getStringExtra("message").equals("connect_fit")) {
                // Reconnects only a client that was already built and is neither connecting nor
                // connected, so it never creates a client and never starts a second attempt.
                if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting()
                        && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }
}

/*
 * Shows today's walking, running, cycling and traveling times and step count, plus a per-day
 * history list, read from the local fitHistory table and, when connected, from the Google Fit
 * History API. onCreateView uses stored prefs to choose the next step: offer to download the Fit
 * app, ask for BODY_SENSORS, show a connect dialog, connect directly, or just show today's stored
 * row. Once the client connects, HistorySyncTask reads today's aggregates on a worker thread,
 * saves them with SleepTracker.saveFitnessHistory, reads them back from the table and refreshes
 * the labels and pref totals. The second-based total fields are shared by the sync task,
 * loadHistoryForDate and refreshTotals, so each of those zeroes them before refilling. Tapping a
 * category swaps the main view for its history list, whose rows can be edited or cleared; either
 * action updates the table and the matching pref total, then rebuilds the list.
 */
package com.vallerio.instant;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.vallerio.dashboard.HealthChartFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.usage.adapters.UsageHistoryAdapter;
import app.database.TrackerDatabase;
import app.oem.SharedPrefs;
import app.oem.SleepTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/*
 * The fragment class that shows all the Google fit related information
 * */
public class HealthFragment extends Fragment implements View.OnClickListener {

    /**
     * Set to the hosting activity in onCreateView; every dialog, pref and database call in this
     * class takes it, so those paths depend on onCreateView having run first.
     */
    Context context;
    SharedPrefs prefs;
    /**
     * Static, so one value is shared by every instance; it is set true whenever a category history
     * is opened and set false by the floating button and in onStop.
     */
    public static boolean showingHistory = false;
    public LinearLayout fitMainLayout, historyLayout;
    public LinearLayout healthLayout;
    /**
     * Running maximum of charted minutes, raised only inside loadHistory; nothing here resets it,
     * so it keeps the highest value seen while the class stays loaded.
     */
    static float maxValue;
    /**
     * Stays null until buildApiClient runs; each call to buildApiClient replaces it with a new
     * client, which still needs connect().
     */
    private GoogleApiClient apiClient = null;
    /**
     * Times are in seconds and stepCount is a plain count; accumulateDataSet or loadHistoryForDate
     * fills them, and refreshTotals and onPostExecute read them.
     */
    private long walkingSeconds = 0, runningSeconds = 0, travelingSeconds = 0, cyclingSeconds = 0, stepCount = 0;
    private TextView walkingText, runningText, cyclingText, travelingText, stepsText, historyTitle;
    private ListView historyList;
    private ImageView historyImage;
    /**
     * Parallel lists filled by loadHistory, one entry per fitHistory row in descending _id order,
     * so index i in each list and in idList describes the same row; a NULL column is stored as the
     * not_tracked string instead of a number.
     */
    private List<String> walkingList = null, runningList = null, cyclingList = null, travelingList = null, stepsList = null, dateList = null;
    private List<String> idList = null;
    /**
     * Name of the fitHistory column that the row and edit dialogs change; it is chosen from
     * selectedLayoutId just before each update.
     */
    private String columnName = null;
    private UsageHistoryAdapter historyAdapter;
    /**
     * Id of the category row tapped last; the edit and delete handlers use it to pick the list,
     * the table column and the pref keys they work on.
     */
    private int selectedLayoutId;
    /**
     * Kept so onStop and onDestroy can cancel a sync still in flight; each onConnected callback
     * replaces it with a new task.
     */
    private HistorySyncTask syncTask;
    /**
     * Created in onResume and dropped in onPause, so broadcasts are handled only while the
     * fragment is resumed.
     */
    private FitConnectReceiver connectReceiver;

    // defines the AsyncTask class to get the Google fitness history
    private class HistorySyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs two blocking reads on the worker thread, first the activity-segment summary and
         * then the step count, each waiting at most one minute, and feeds both results into the
         * shared total fields through accumulateReadResult. Because await blocks, this work must
         * stay off the main thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            DataReadRequest request;
            DataReadResult result;
            // buildReadRequest(1) builds the activity-summary request; any other argument, such as
            // the 2 below, builds the step-count request.
            request = buildReadRequest(1);
            result = Fitness.HistoryApi.readData(apiClient, request).await(1, TimeUnit.MINUTES);
            accumulateReadResult(result);

            request = buildReadRequest(2);
            result = Fitness.HistoryApi.readData(apiClient, request).await(1, TimeUnit.MINUTES);
            accumulateReadResult(result);

            return null;
        }

        /**
         * Runs on the main thread after the reads. The getView check skips all work once the view
         * is gone. Today's values are saved first and then read back through loadHistoryForDate,
         * so the labels show what the table holds for today rather than the raw API numbers.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (getView() != null) {
                String today = MyInstant.dateFormat.format(new Date());
                SleepTracker.saveFitnessHistory(context, walkingSeconds, runningSeconds, cyclingSeconds,
                        travelingSeconds, stepCount, false, today);
                loadHistoryForDate(today);
                // refreshTotals must come after loadHistoryForDate, because that method rewrites
                // the same fields that refreshTotals turns into labels and pref totals.
                refreshTotals();
            }
            super.onPostExecute(aVoid);
        }

        /**
         * Zeroes the totals on the main thread before the reads start. This matters because
         * running time is added with += instead of replaced, so a second sync without this reset
         * would count earlier running time twice.
         */
        @Override
        protected void onPreExecute() {
            walkingSeconds = 0;
            runningSeconds = 0;
            travelingSeconds = 0;
            cyclingSeconds = 0;
            stepCount = 0;
            super.onPreExecute();
        }
    }

    /**
     * Explains why the body-sensor permission is needed. On OK, it shows the system permission
     * prompt if the rationale flag is set or this is the first request; otherwise it opens the
     * app's settings page, because after a permanent denial the system prompt no longer appears.
     * Request code 102 is matched in onRequestPermissionsResult.
     */
    public void requestBodySensorPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(context.getResources().getString(R.string.fitness_permission_msg));
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The stored first-time flag defaults to true, so the first OK always shows the
                // system prompt, even though the rationale check returns false before any request
                // has been made.
                boolean first_time_loaded_body = prefs.getBoolean2(context, "PREF_FIRST_TIME_BODY_SENSOR", true);
                if (shouldShowRequestPermissionRationale(Manifest.permission.BODY_SENSORS) || first_time_loaded_body == true) {
                    requestPermissions(new String[]{Manifest.permission.BODY_SENSORS},
                            102);
                    // Cleared after the first prompt, so from then on only the rationale answer
                    // decides between the prompt and the settings page.
                    prefs.putBoolean(context, "PREF_FIRST_TIME_BODY_SENSOR", false);
                } else {
                    // Settings route: the package URI opens this app's details screen, where the
                    // user can grant the permission by hand.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
            }
        });
        builder.show();
    }

    /**
     * The five category rows and the floating button all share this listener, and showHistoryFor
     * routes by view id.
     */
    @Override
    public void onClick(View v) {
        showHistoryFor(v.getId());
    }

    // showHistoryFor(id) has code block for every click in Google fitness section
    private void showHistoryFor(int id) {
        // Clearing the old adapter empties the visible list before it is rebuilt. This method also
        // runs after each edit or delete to refresh the list from the table.
        if (historyAdapter != null)
            historyAdapter.clear();
        switch (id) {
            case R.id.rlayout_walking:
                // onConnectClick acts only when the label holds the connect_google_fit text, which
                // refreshTotals writes when another source is linked and Fit is not. In every
                // other case the tap just opens the history.
                onConnectClick(walkingText.getText().toString());
                selectedLayoutId = R.id.rlayout_walking;
                // Which container is hidden depends on SplashActivity.fitEnabled: fitMainLayout
                // when it is false, and healthLayout, which holds the chart, when it is true. The
                // floating button shows the same one again.
                if (!SplashActivity.fitEnabled)
                    fitMainLayout.setVisibility(View.GONE);
                else
                    healthLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
                historyTitle.setText(getActivity().getString(R.string.total_walking_history));
                historyImage.setBackgroundResource(R.drawable.fit_walking);
                showingHistory = true;
                // loadHistory must run before the adapter is built, because it assigns new list
                // instances to the list fields; an adapter made earlier would keep the old lists.
                loadHistory();
                // The adapter gets the walking values, still in seconds or not_tracked, together
                // with the matching dates. The false flag marks a time category, unlike the steps
                // case.
                historyAdapter = new UsageHistoryAdapter(context, R.layout.app_usages_history_list, walkingList, dateList, false);
                historyList.setAdapter(historyAdapter);
                break;
            case R.id.rlayout_running:
                onConnectClick(runningText.getText().toString());
                selectedLayoutId = R.id.rlayout_running;
                if (!SplashActivity.fitEnabled)
                    fitMainLayout.setVisibility(View.GONE);
                else
                    healthLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
                historyTitle.setText(getActivity().getString(R.string.total_running_history));
                historyImage.setBackgroundResource(R.drawable.fit_running_time);
                showingHistory = true;
                loadHistory();
                historyAdapter = new UsageHistoryAdapter(context, R.layout.app_usages_history_list, runningList, dateList, false);
                historyList.setAdapter(historyAdapter);
                break;
            case R.id.rlayout_cycling:
                onConnectClick(cyclingText.getText().toString());
                selectedLayoutId = R.id.rlayout_cycling;
                if (!SplashActivity.fitEnabled)
                    fitMainLayout.setVisibility(View.GONE);
                else
                    healthLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
                historyTitle.setText(getActivity().getString(R.string.total_cycling_history));
                historyImage.setBackgroundResource(R.drawable.fit_cycyling);
                showingHistory = true;
                loadHistory();
                historyAdapter = new UsageHistoryAdapter(context, R.layout.app_usages_history_list, cyclingList, dateList, false);
                historyList.setAdapter(historyAdapter);
                break;
            case R.id.rlayout_traveling:
                onConnectClick(travelingText.getText().toString());
                selectedLayoutId = R.id.rlayout_traveling;
                if (!SplashActivity.fitEnabled)
                    fitMainLayout.setVisibility(View.GONE);
                else
                    healthLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
                historyTitle.setText(getActivity().getString(R.string.total_traveling_history));
                historyImage.setBackgroundResource(R.drawable.fit_tarveling);
                showingHistory = true;
                loadHistory();
                historyAdapter = new UsageHistoryAdapter(context, R.layout.app_usages_history_list, travelingList, dateList, false);
                historyList.setAdapter(historyAdapter);
                break;
            // Steps has no onConnectClick call, so tapping it never starts the Fit connect flow.
            // It passes true to the adapter, where the time categories pass false.
            case R.id.rlayout_steps:
                selectedLayoutId = R.id.rlayout_steps;
                if (!SplashActivity.fitEnabled)
                    fitMainLayout.setVisibility(View.GONE);
                else
                    healthLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
                historyTitle.setText(getActivity().getString(R.string.total_steps_history));
                historyImage.setBackgroundResource(R.drawable.fit_steps);
                showingHistory = true;
                loadHistory();
                historyAdapter = new UsageHistoryAdapter(context, R.layout.app_usages_history_list, stepsList, dateList, true);
                historyList.setAdapter(historyAdapter);
                break;
            // Returns from a history list to the main view. When the chart is in use, its fragment
            // is replaced so it redraws from the MyInstant chart arrays that loadHistory last
            // filled.
            case R.id.healthButtonFloat:
                showingHistory = false;
                if (!SplashActivity.fitEnabled) {
                    fitMainLayout.setVisibility(View.VISIBLE);
                    historyLayout.setVisibility(View.GONE);
                } else {
                    healthLayout.setVisibility(View.VISIBLE);
                    historyLayout.setVisibility(View.GONE);
                    //refresh chart fragment
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.healthLinegraph, new HealthChartFragment());
                    // commitAllowingStateLoss lets the replace go through even after the activity
                    // has saved its state; the change may then be lost if that state is restored.
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
        }
    }

    //creates options dialog to choose between editing and deleting the selected record.
    private void showRowDialog(final String id, final int position) {
        // The dialog captures the row's _id and list position so the delete and edit handlers act
        // on the tapped row.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_list);
        dialog.show();
        Button deleteRecord = (Button) dialog.findViewById(R.id.btn_delete);
        // The layout's delete-all button is reused as the edit button; the next line relabels it.
        Button editRecord = (Button) dialog.findViewById(R.id.btn_delete_all);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        editRecord.setText(R.string.btn_edit);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        deleteRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete sets only the chosen category's column to NULL, so the row and its other
                // categories stay and the list shows not_tracked for it. The pref total for that
                // category drops to 0 and its EDIT flag is set.
                try {
                    TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null, 1);
                    SQLiteDatabase db = trackerDatabase.getWritableDatabase();
                    ContentValues values = new ContentValues();

                    // The column and pref keys follow selectedLayoutId. If no category id matches,
                    // columnName keeps whatever an earlier dialog set.
                    if (selectedLayoutId == R.id.rlayout_walking) {
                        columnName = "walking_time";
                        prefs.putLong(context, "PREF_WALKING_TIME", 0L);
                        prefs.putBoolean(context, "PREF_WALKING_EDIT", true);
                    } else if (selectedLayoutId == R.id.rlayout_running) {
                        columnName = "running_time";
                        prefs.putLong(context, "PREF_RUNNING_TIME", 0L);
                        prefs.putBoolean(context, "PREF_RUNNING_EDIT", true);
                    } else if (selectedLayoutId == R.id.rlayout_cycling) {
                        columnName = "cycling_time";
                        prefs.putLong(context, "PREF_CYCLING", 0L);
                        prefs.putBoolean(context, "PREF_CYCLING_EDIT", true);
                    } else if (selectedLayoutId == R.id.rlayout_traveling) {
                        columnName = "traveling_time";
                        prefs.putLong(context, "PREF_TRAVELING_TIME", 0L);
                        prefs.putBoolean(context, "PREF_TRAVELING_EDIT", true);
                    } else if (selectedLayoutId == R.id.rlayout_steps) {
                        columnName = "steps";
                        prefs.putLong(context, "PREF_STEPS_COUNT", 0L);
                        prefs.putBoolean(context, "PREF_STEPS_EDIT", true);
                    }

                    values.putNull(columnName);
                    db.update("fitHistory", values, "_id=?", new String[]{id});
                    db.close();
                    trackerDatabase.close();
                    // Rebuilds the list from the table so the cleared value shows at once.
                    showHistoryFor(selectedLayoutId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whether or not the update threw, so the dialog always closes after a delete
                // tap.
                dialog.dismiss();
            }
        });
        editRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showEditDialog(id, position);
            }
        });
    }

    //creates edit dialog based on the option selected from showRowDialog.
    private void showEditDialog(final String id, int position) {
        // Prefills the field in the units the user edits: stored seconds become whole minutes by
        // integer division, so 5430 becomes 90, while steps are shown as stored. A not_tracked row
        // keeps the prefill of 0.
        String currentString = "0";
        if (selectedLayoutId == R.id.rlayout_walking) {
            if (!walkingList.get(position).equals(context.getResources().getString(R.string.not_tracked)))
                currentString = String.valueOf(Integer.parseInt(walkingList.get(position)) / 60);
            columnName = "walking_time";
        } else if (selectedLayoutId == R.id.rlayout_running) {
            if (!runningList.get(position).equals(context.getResources().getString(R.string.not_tracked)))
                currentString = String.valueOf(Integer.parseInt(runningList.get(position)) / 60);
            columnName = "running_time";
        } else if (selectedLayoutId == R.id.rlayout_cycling) {
            if (!cyclingList.get(position).equals(context.getResources().getString(R.string.not_tracked)))
                currentString = String.valueOf(Integer.parseInt(cyclingList.get(position)) / 60);
            columnName = "cycling_time";
        } else if (selectedLayoutId == R.id.rlayout_traveling) {
            if (!travelingList.get(position).equals(context.getResources().getString(R.string.not_tracked)))
                currentString = String.valueOf(Integer.parseInt(travelingList.get(position)) / 60);
            columnName = "traveling_time";
        } else if (selectedLayoutId == R.id.rlayout_steps) {
            if (!stepsList.get(position).equals(context.getResources().getString(R.string.not_tracked)))
                currentString = stepsList.get(position);
            columnName = "steps";
        } else {
            currentString = null;
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_edit_dialog);
        dialog.show();

        final EditText dialogEditText = (EditText) dialog.findViewById(R.id.dailo_edi_txt_minutes);
        final TextView dialogeditTextHelper = (TextView) dialog.findViewById(R.id.dailo_txt_minutes);
        final TextView dialogTextViewTitle = (TextView) dialog.findViewById(R.id.dailo_txt_msg);
        Button btnSave = (Button) dialog.findViewById(R.id.btn_save);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // The input filters cap steps at 6 digits (up to 999999) and minutes at 4 digits; the save
        // handler then limits minutes further.
        if (selectedLayoutId == R.id.rlayout_steps) {
            dialogTextViewTitle.setText(context.getResources().getString(R.string.dialog_edit_steps));
            dialogEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); // 6 digits max
        } else {
            dialogEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); // 4 digits max
        }

        // Mirrors the typed value into the helper label: steps as "N steps" and minutes through
        // SleepTracker.formatMinuteString, with a zero label when the field is empty. The length
        // guards sit one above the filter limits.
        dialogEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (selectedLayoutId == R.id.rlayout_steps) {
                    if (s.length() >= 7) {
                        return;
                    } else if (s.length() > 0) {
                        dialogeditTextHelper.setText(""); //Force clear the Text
                        dialogeditTextHelper.setText(s.toString() + " steps");
                    } else {
                        dialogeditTextHelper.setText("0 steps");
                    }
                } else {
                    if (s.length() >= 5) {
                        return;
                    } else if (s.length() > 0) {
                        dialogeditTextHelper.setText(""); //Force clear the Text
                        dialogeditTextHelper.setText(SleepTracker.formatMinuteString(s.toString()));
                    } else {
                        dialogeditTextHelper.setText("0m");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setting the prefill fires onTextChanged, so the helper label is filled before the user
        // types; the selection then puts the cursor after the last digit.
        dialogEditText.setText(currentString);
        dialogEditText.setSelection(currentString.length());

        // Save rule: a time value must be non-empty and at most 1440 minutes, so 1440 passes and
        // 1441 is rejected. Any steps value passes, and an empty steps field is saved as "0".
        // Minutes are stored as seconds, so 90 becomes "5400".
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches parse the same text; for steps the number is a step count, despite
                // the variable name.
                int timeInMinutes = 0;
                if (dialogEditText.getText().length() > 0) {
                    if (selectedLayoutId == R.id.rlayout_steps)
                        timeInMinutes = Integer.parseInt(dialogEditText.getText().toString());
                    else
                        timeInMinutes = Integer.parseInt(dialogEditText.getText().toString());
                }

                if ((selectedLayoutId == R.id.rlayout_steps) || ((timeInMinutes < 1441 && dialogEditText.getText().length() > 0))) {
                    String timeInSeconds = "0";
                    if (selectedLayoutId == R.id.rlayout_steps) {
                        if (dialogEditText.getText().length() > 0)
                            timeInSeconds = dialogEditText.getText().toString();
                    } else {
                        if (dialogEditText.getText().length() > 0)
                            timeInSeconds = String.valueOf(Integer.parseInt(dialogEditText.getText().toString()) * 60);
                    }

                    try {
                        TrackerDatabase trackerDatabase = new TrackerDatabase(context, "MyDB", null, 1);
                        SQLiteDatabase db = trackerDatabase.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        // The value is written as a string; loadHistory and loadHistoryForDate
                        // read the columns back with getString and parseInt.
                        values.put(columnName, timeInSeconds);

                        db.update("fitHistory", values, "_id=?", new String[]{id});
                        db.close();
                        trackerDatabase.close();
                        // The stored total for the category mirrors the saved value in minutes (or
                        // steps), and the EDIT flag is set.
                        switch (columnName) {
                            case "walking_time":
                                // For 5400 stored seconds this pref gets 90.
                                prefs.putLong(context, "PREF_WALKING_TIME", (Integer.parseInt(timeInSeconds) / 60));
                                prefs.putBoolean(context, "PREF_WALKING_EDIT", true);
                                break;
                            case "running_time":
                                prefs.putLong(context, "PREF_RUNNING_TIME", (Integer.parseInt(timeInSeconds) / 60));
                                prefs.putBoolean(context, "PREF_RUNNING_EDIT", true);
                                break;
                            case "cycling_time":
                                prefs.putLong(context, "PREF_CYCLING", (Integer.parseInt(timeInSeconds) / 60));
                                prefs.putBoolean(context, "PREF_CYCLING_EDIT", true);
                                break;
                            case "traveling_time":
                                prefs.putLong(context, "PREF_TRAVELING_TIME", (Integer.parseInt(timeInSeconds) / 60));
                                prefs.putBoolean(context, "PREF_TRAVELING_EDIT", true);
                                break;
                            case "steps":
                                // Steps are stored in the pref unchanged, with no division.
                                prefs.putLong(context, "PREF_STEPS_COUNT", (Integer.parseInt(timeInSeconds)));
                                prefs.putBoolean(context, "PREF_STEPS_EDIT", true);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    // After a valid save the dialog closes and the list is rebuilt from the table,
                    // so the edited row shows the new value.
                    showHistoryFor(selectedLayoutId);
                } else {
                    // An invalid time, either empty or above 1440, leaves the dialog open and
                    // shows only a toast, so the user can correct it.
                    Toast.makeText(context, getString(R.string.invalid_edit_value), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Assigned before anything else, since every pref, dialog and database call below uses it.
        context = getActivity();
        view = inflater.inflate(R.layout.health_fragment, null);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.actionbar_primary_color));
        }
        // Must be created before any pref read below and before any click can reach the dialogs.
        prefs = new SharedPrefs();
        walkingText = (TextView) view.findViewById(R.id.txt_walking_time_minutes);
        runningText = (TextView) view.findViewById(R.id.txt_running_time);
        cyclingText = (TextView) view.findViewById(R.id.txt_cycling_time);
        travelingText = (TextView) view.findViewById(R.id.txt_traveling_time_minutes);
        stepsText = (TextView) view.findViewById(R.id.txt_steps_count);
        historyTitle = (TextView) view.findViewById(R.id.history_fit);

        RelativeLayout walking = (RelativeLayout) view.findViewById(R.id.rlayout_walking);
        RelativeLayout running = (RelativeLayout) view.findViewById(R.id.rlayout_running);
        RelativeLayout cycling = (RelativeLayout) view.findViewById(R.id.rlayout_cycling);
        RelativeLayout traveling = (RelativeLayout) view.findViewById(R.id.rlayout_traveling);
        RelativeLayout steps = (RelativeLayout) view.findViewById(R.id.rlayout_steps);

        FloatingActionButton healthButtonFloat = (FloatingActionButton) view.findViewById(R.id.healthButtonFloat);
        healthButtonFloat.setOnClickListener(this);

        fitMainLayout = (LinearLayout) view.findViewById(R.id.llayout_fit_main);
        historyLayout = (LinearLayout) view.findViewById(R.id.relativeLatyout_health);
        healthLayout = (LinearLayout) view.findViewById(R.id.healthLinearLayout);

        historyList = (ListView) view.findViewById(R.id.list_fit_history);
        historyImage = (ImageView) view.findViewById(R.id.img_history_fit);

        walking.setOnClickListener(this);
        running.setOnClickListener(this);
        cycling.setOnClickListener(this);
        traveling.setOnClickListener(this);
        steps.setOnClickListener(this);

        // The list position indexes idList, which loadHistory keeps in the same order as the value
        // lists, so the dialog gets that row's _id.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showRowDialog(idList.get(position), position);
            }
        });

        // With the chart enabled, history is loaded at once so the chart arrays and the chart
        // fragment are filled; without it, the floating button is hidden.
        if (SplashActivity.fitEnabled) {
            loadHistory();
        } else {
            healthButtonFloat.setVisibility(View.GONE);
        }

        // Three link states are read: PREF_FITNESS_LOGIN is "1" once a Fit connection has
        // succeeded (see onConnected), a non-empty PREF_FITBIT_USER_ID, and the
        // PREF_S_HEALTH_CONNECTED flag.
        String isFitSynced = prefs.getString2(context, "PREF_FITNESS_LOGIN", "0");
        String hasFitbitSynced = prefs.getString2(context, "PREF_FITBIT_USER_ID", "");
        boolean hasSHealthSynced = prefs.getBoolean2(getActivity(), "PREF_S_HEALTH_CONNECTED", false);

        // The Fit flow runs when Fit was connected before, or when neither other source is linked.
        // Its checks run in order: app installed, then the permission on Marshmallow and later,
        // then either a direct connect or a connect offer when online. For example, login "0" with
        // no other source shows the connect dialog, and login "1" connects at once.
        if (isFitSynced.equalsIgnoreCase("1") || (hasFitbitSynced.equals("") && !hasSHealthSynced)) {
            try {
                if (isGoogleFitMissing()) {
                    showDownloadFitDialog();
                } else {
                    // checkSelfPermission exists only from API 23, so the Marshmallow check has to
                    // come first in this condition.
                    if (SleepTracker.isMarshmallowOrNewer() && (context.checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED)) {
                        requestBodySensorPermission();
                    } else {
                        if (isFitSynced.equalsIgnoreCase("1")) {
                            buildApiClient();
                            apiClient.connect();
                        } else if (isFitSynced.equalsIgnoreCase("0")) {
                            if (SleepTracker.isNetworkConnected(context)) {
                                showConnectDialog();
                            } else {
                                Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in this flow opens MainActivity and finishes the current activity.
                e.printStackTrace();
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }

        // When Fit is not logged in but another source is linked, today's stored row is shown
        // instead. refreshTotals then puts the connect prompt on the time labels, which
        // onConnectClick later reacts to.
        if (isFitSynced.equalsIgnoreCase("0") && (!hasFitbitSynced.equals("") || hasSHealthSynced)) {
            loadHistoryForDate(MyInstant.dateFormat.format(new Date()));
            refreshTotals();
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    buildApiClient();
                    apiClient.connect();
                } else {
                    requestBodySensorPermission();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session and a timed event; onStop ends both, so the event's
        // duration covers the time the fragment is visible.
        FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();
        Map<String, String> eventParams = new HashMap();
        FlurryAgent.logEvent("health_fragment", eventParams, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check and reset keep unregister to one call per registration.
        if (connectReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is registered on each resume for the local "local_receiver_fit" action,
        // matching the unregister in onPause.
        connectReceiver = new FitConnectReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectReceiver, new IntentFilter("local_receiver_fit"));
    }

    @Override
    public void onStop() {
        // Cancelling here means a sync that is still running never reaches onPostExecute, because
        // AsyncTask calls onCancelled instead, so its values are not saved or shown.
        super.onStop();
        showingHistory = false;
        FlurryAgent.onEndSession(getActivity());
        FlurryAgent.endTimedEvent("health_fragment");
        if (syncTask != null) {
            if (!syncTask.isCancelled())
                syncTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (syncTask != null) {
            if (!syncTask.isCancelled())
                syncTask.cancel(true);
        }
        // The client is disconnected only when connected; a client still connecting is left as it
        // is.
        if (apiClient != null && apiClient.isConnected())
            apiClient.disconnect();
    }

    /**
     * Zeroes the shared totals and reloads them from every row matching the date. If several rows
     * share a date, each non-null column takes the last row's value, and a NULL column leaves that
     * total at zero. Any parse or database error is only logged, and the totals keep whatever they
     * held at that point.
     */
    private void loadHistoryForDate(String date) {
        stepCount = 0;
        walkingSeconds = 0;
        cyclingSeconds = 0;
        runningSeconds = 0;
        travelingSeconds = 0;
        try {
            // Uses the shared TrackerDatabase instance, unlike loadHistory and the dialogs, which
            // construct a new helper each time.
            TrackerDatabase trackerDatabase = TrackerDatabase.getInstance(context);
            SQLiteDatabase db = trackerDatabase.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM fitHistory WHERE date=?", new String[]{date});
            Integer stepsIndex = c.getColumnIndex("steps");
            Integer walkingTimeIndex = c.getColumnIndex("walking_time");
            Integer runningTimeIndex = c.getColumnIndex("running_time");
            Integer cyclingTimeIndex = c.getColumnIndex("cycling_time");
            Integer travelingTimeIndex = c.getColumnIndex("traveling_time");

            if (c.getCount() > 0)
                if (c.moveToFirst()) {
                    do {
                        String steps = c.getString(stepsIndex);
                        if (steps != null)
                            stepCount = Integer.parseInt(steps);
                        String walking = c.getString(walkingTimeIndex);
                        if (walking != null)
                            walkingSeconds = Integer.parseInt(walking);
                        String running = c.getString(runningTimeIndex);
                        if (running != null)
                            runningSeconds = Integer.parseInt(running);
                        String traveling = c.getString(travelingTimeIndex);
                        if (traveling != null)
                            travelingSeconds = Integer.parseInt(traveling);
                        String cycling = c.getString(cyclingTimeIndex);
                        if (cycling != null)
                            cyclingSeconds = Integer.parseInt(cycling);
                    } while (c.moveToNext());
                }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every parallel list from the whole table, newest _id first, with new list objects
     * each time. When the chart is enabled it also fills the MyInstant chart arrays and replaces
     * the chart fragment to redraw it.
     */
    private void loadHistory() {
        walkingList = new ArrayList<>();
        runningList = new ArrayList<>();
        cyclingList = new ArrayList<>();
        travelingList = new ArrayList<>();
        stepsList = new ArrayList<>();
        dateList = new ArrayList<>();
        idList = new ArrayList<>();
        // j starts at 2, so the first row charts at index 1 while index 0 is kept at 0. j grows
        // only while j - 1 is below 8, so at most seven rows, indexes 1 to 7, are charted, and the
        // arrays need room for eight entries.
        int j = 2;
        TrackerDatabase trackerDatabase = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            trackerDatabase = new TrackerDatabase(context, "MyDB", null, 1);
            db = trackerDatabase.getWritableDatabase();
            c = db.rawQuery("SELECT * FROM fitHistory ORDER BY _id DESC", null);
            Integer idIndex = c.getColumnIndex("_id");
            Integer walkingTimeIndex = c.getColumnIndex("walking_time");
            Integer runningTimeIndex = c.getColumnIndex("running_time");
            Integer cyclingTimeIndex = c.getColumnIndex("cycling_time");
            Integer travelingTimeIndex = c.getColumnIndex("traveling_time");
            Integer stepsIndex = c.getColumnIndex("steps");
            Integer dateIndex = c.getColumnIndex("date");

            if (c.getCount() > 0)
                if (c.moveToFirst()) {
                    do {
                        idList.add(c.getString(idIndex));

                        if (c.getString(walkingTimeIndex) != null)
                            walkingList.add(c.getString(walkingTimeIndex));
                        else
                            walkingList.add(context.getResources().getString(R.string.not_tracked));

                        if (c.getString(runningTimeIndex) != null)
                            runningList.add(c.getString(runningTimeIndex));
                        else
                            runningList.add(context.getResources().getString(R.string.not_tracked));

                        if (c.getString(cyclingTimeIndex) != null)
                            cyclingList.add(c.getString(cyclingTimeIndex));
                        else
                            cyclingList.add(context.getResources().getString(R.string.not_tracked));

                        if (c.getString(travelingTimeIndex) != null)
                            travelingList.add(c.getString(travelingTimeIndex));
                        else
                            travelingList.add(context.getResources().getString(R.string.not_tracked));

                        if (c.getString(stepsIndex) != null)
                            stepsList.add(c.getString(stepsIndex));
                        else
                            stepsList.add(context.getResources().getString(R.string.not_tracked));

                        dateList.add(c.getString(dateIndex));

                        if (SplashActivity.fitEnabled) {
                            MyInstant.chartValues[0] = 0;
                            MyInstant.chartDashedValues[0] = 0;
                            if (j - 1 < 8) {
                                // Chart values are whole minutes from stored seconds, so 5400
                                // gives 90. A NULL here is charted as 0.
                                MyInstant.chartValues[j - 1] = c.getString(walkingTimeIndex) != null ? Integer.parseInt(c.getString(walkingTimeIndex)) / 60 : 0;
                                MyInstant.chartDashedValues[j - 1] = c.getString(travelingTimeIndex) != null ? Integer.parseInt(c.getString(travelingTimeIndex)) / 60 : 0;
                                MyInstant.chartLabels[j - 1] = c.getString(dateIndex);
                                // For each charted row, the larger of walking and traveling
                                // minutes is compared with maxValue. For example, walking 90,
                                // traveling 30 and maxValue 60 raise maxValue to 90; walking 40
                                // and traveling 30 leave it at 60 and copy it to chartMaxValue.
                                if (MyInstant.chartValues[j - 1] < MyInstant.chartDashedValues[j - 1]) {
                                    if (maxValue < MyInstant.chartDashedValues[j - 1]) {
                                        maxValue = MyInstant.chartDashedValues[j - 1];
                                    } else {
                                        MyInstant.chartMaxValue = (int) maxValue;
                                    }
                                } else {
                                    if (maxValue < MyInstant.chartValues[j - 1]) {
                                        maxValue = MyInstant.chartValues[j - 1];
                                    } else {
                                        MyInstant.chartMaxValue = (int) maxValue;
                                    }
                                }
                                j++;
                            }
                        }
                    } while (c.moveToNext());
                    // chartMaxValue is written once more after the loop, so it always ends equal to
                    // maxValue.
                    MyInstant.chartMaxValue = (int) maxValue;
                }
            // Replacing the fragment makes the chart redraw from the arrays just filled; this also
            // runs when the table is empty.
            if (SplashActivity.fitEnabled) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.healthLinegraph, new HealthChartFragment());
                fragmentTransaction.commitAllowingStateLoss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception and closes the cursor, the helper and the database
            // handle, each only if it was opened.
            if (c != null)
                c.close();
            if (trackerDatabase != null)
                trackerDatabase.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Writes the totals to prefs in minutes (steps as a count) and formats the time labels. For
     * example, 5430 seconds gives hours 1 and minutes 30, shown as "1", the hour string, " 30" and
     * the min string, while 1800 seconds shows "30" and the minute string. The connect prompts
     * that follow overwrite those labels.
     */
    private void refreshTotals() {
        prefs.putLong(context, "PREF_WALKING_TIME", walkingSeconds / 60);
        prefs.putLong(context, "PREF_RUNNING_TIME", runningSeconds / 60);
        prefs.putLong(context, "PREF_CYCLING", cyclingSeconds / 60);
        prefs.putLong(context, "PREF_STEPS_COUNT", stepCount);
        prefs.putLong(context, "PREF_TRAVELING_TIME", travelingSeconds / 60);
        int hours, minutes;
        hours = (int) (walkingSeconds / 3600);
        minutes = (int) (walkingSeconds % 3600 / 60);
        if (hours > 0)
            walkingText.setText(hours + getActivity().getResources().getString(R.string.hour) + " " + minutes + getActivity().getResources().getString(R.string.min));
        else
            walkingText.setText(minutes + " " + getActivity().getResources().getString(R.string.minute));
        hours = (int) (runningSeconds / 3600);
        minutes = (int) (runningSeconds % 3600 / 60);
        if (hours > 0)
            runningText.setText(hours + getActivity().getResources().getString(R.string.hour) + " " + minutes + getActivity().getResources().getString(R.string.min));
        else
            runningText.setText(minutes + " " + getActivity().getResources().getString(R.string.minute));
        hours = (int) (cyclingSeconds / 3600);
        minutes = (int) (cyclingSeconds % 3600 / 60);
        if (hours > 0)
            cyclingText.setText(hours + getActivity().getResources().getString(R.string.hour) + " " + minutes + getActivity().getResources().getString(R.string.min));
        else
            cyclingText.setText(minutes + " " + getActivity().getResources().getString(R.string.minute));
        hours = (int) (travelingSeconds / 3600);
        minutes = (int) (travelingSeconds % 3600 / 60);
        if (hours > 0)
            travelingText.setText(hours + getActivity().getResources().getString(R.string.hour) + " " + minutes + getActivity().getResources().getString(R.string.min));
        else
            travelingText.setText(minutes + " " + getActivity().getResources().getString(R.string.minute));
        // With PREF_FITBIT_USER_ID set and Fit not logged in, all four time labels show the
        // connect prompt, which turns a tap on them into a connect offer.
        if (!prefs.getString2(context, "PREF_FITBIT_USER_ID", "").equals("") && prefs.getString2(context, "PREF_FITNESS_LOGIN", "0").equalsIgnoreCase("0")) {
            walkingText.setText(getActivity().getResources().getString(R.string.connect_google_fit));
            runningText.setText(getActivity().getResources().getString(R.string.connect_google_fit));
            cyclingText.setText(getActivity().getResources().getString(R.string.connect_google_fit));
            travelingText.setText(getActivity().getResources().getString(R.string.connect_google_fit));
        }

        // With PREF_S_HEALTH_CONNECTED set and Fit not logged in, only traveling shows the prompt;
        // the other labels keep their values.
        if (prefs.getBoolean2(context, "PREF_S_HEALTH_CONNECTED", false) && prefs.getString2(context, "PREF_FITNESS_LOGIN", "0").equalsIgnoreCase("0")) {
            travelingText.setText(getActivity().getResources().getString(R.string.connect_google_fit));
        }
        // Steps are always shown as the number, whatever the link state.
        stepsText.setText(String.valueOf(stepCount));
    }

    /**
     * Builds, but does not connect, a client for the history, sessions and config APIs with the
     * activity-write scope; callers call connect() afterwards. A successful connection marks Fit
     * as logged in, sets the switch state and starts a new HistorySyncTask, so each reconnect runs
     * another sync.
     */
    private void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                Log.i("BasicHistoryApi", "Connected!!!");
                                prefs.putString(context, "PREF_FITNESS_LOGIN", "1");
                                prefs.putBoolean(context, "SWITCH_GOOGLE_FIT_STATE", true);
                                syncTask = new HistorySyncTask();
                                syncTask.execute();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.i("BasicHistoryApi",
                                            "Connection lost.  Cause: Network Lost.");
                                } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                    Log.i("BasicHistoryApi",
                                            "Connection lost.  Reason: Service Disconnected");
                                }
                            }
                        }
                )
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.i("BasicHistoryApi", "Connection failed. Cause: " +
                                result.toString() + ", " + result.hasResolution());
                        if (!result.hasResolution()) {
                            try {
                                if (getActivity() != null)
                                    Toast.makeText(context, context.getResources().getString(R.string.fit_connect_issue), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        try {
                            Log.i("BasicHistoryApi", "Attempting to resolve failed connection");
                            if (SleepTracker.isNetworkConnected(context)) {
                                if (getActivity() != null)
                                    result.startResolutionForResult(getActivity(), 1);
                            }
                        } catch (IntentSender.SendIntentException e) {
                            Log.e("BasicHistoryApi", "Exception while starting resolution activity", e);
                        }
                    }
                })
                .build();
    }

    /**
     * Reuses the fitness dialog layout with its main message hidden. Connect dismisses the dialog,
     * then builds a new client and connects it.
     */
    private void showConnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_dialog_fitness, null);
        builder.setView(view);
        TextView msg = (TextView) view.findViewById(R.id.txt_dialogue_main);
        msg.setVisibility(View.GONE);
        builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
        builder.setPositiveButton(context.getString(R.string.Connect_Google_Fit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                buildApiClient();
                apiClient.connect();
            }
        });
        builder.show();
    }

    /**
     * Aggregate requests that use bucketByTime return their data in buckets, so every bucket's
     * data sets are read; otherwise the top-level data sets are read. If both are empty, nothing
     * changes.
     */
    private void accumulateReadResult(DataReadResult readResult) {
        //Used for aggregated data
        if (readResult.getBuckets().size() > 0) {
            Log.i("BasicHistoryApi", "Number of returned buckets of DataSets is: "
                    + readResult.getBuckets().size());
            for (Bucket bucket : readResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    accumulateDataSet(dataSet);
                }
            }
        } else if (readResult.getDataSets().size() > 0) {
            Log.i("BasicHistoryApi", "Number of returned DataSets is: "
                    + readResult.getDataSets().size());
            for (DataSet dataSet : readResult.getDataSets()) {
                accumulateDataSet(dataSet);
            }
        }
    }

    /**
     * Each matching data point replaces the previous value, except running, whose points are summed. For activity
     * summaries the second field is a duration in ms, so 90000 becomes 90 s.
     */
    private void accumulateDataSet(DataSet dataSet) {
        // The name of the first field tells the kind of point. An activity summary carries the
        // activity name in field 0 and its duration in field 1, while a step point carries the
        // count in field 0.
        for (DataPoint dp : dataSet.getDataPoints()) {
            List<Field> fields = dp.getDataType().getFields();
            if (fields.get(0).getName().equalsIgnoreCase("activity")) {
                if (dp.getValue(fields.get(0)).asActivity().equalsIgnoreCase("walking")) {
                    walkingSeconds = TimeUnit.MILLISECONDS.toSeconds(dp.getValue(fields.get(1)).asInt());
                    Log.e("walking", "" + walkingSeconds);
                }
                if (dp.getValue(fields.get(0)).asActivity().equalsIgnoreCase("biking")) {
                    cyclingSeconds = TimeUnit.MILLISECONDS.toSeconds(dp.getValue(fields.get(1)).asInt());
                    Log.e("biking", "" + cyclingSeconds);
                }
                if (dp.getValue(fields.get(0)).asActivity().equalsIgnoreCase("in_vehicle")) {
                    travelingSeconds = TimeUnit.MILLISECONDS.toSeconds(dp.getValue(fields.get(1)).asInt());
                    Log.e("in_vehicle", "" + travelingSeconds);
                }
                // This test is contains, not equalsIgnoreCase, so any activity name with "running"
                // in it adds to the same total.
                if (dp.getValue(fields.get(0)).asActivity().contains("running")) {
                    runningSeconds += TimeUnit.MILLISECONDS.toSeconds(dp.getValue(fields.get(1)).asInt());
                    Log.e("running", "" + runningSeconds);
                }
            } else if (fields.get(0).getName().equalsIgnoreCase("steps")) {
                // Each steps point replaces the count, so with one day bucket the day's aggregate
                // total is kept.
                stepCount = dp.getValue(fields.get(0)).asInt();
                Log.e("steps", "" + stepCount);
            }
        }
    }

    /**
     * Builds a request for the current local day. Type 1 asks for the activity-segment summary;
     * anything else asks for the step-count delta. Both use one-day buckets.
     */
    private DataReadRequest buildReadRequest(int dataType) {
        // Time range covering the current day
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);
        // On the 12-hour HOUR field, 11 with PM gives 23:59:59 today; the lines below set HOUR 0
        // with AM, giving 00:00:00 of the same day.
        cal.set(Calendar.HOUR, 11);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.AM_PM, Calendar.PM);
        long endTime = cal.getTimeInMillis();
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);
        long startTime = cal.getTimeInMillis();
        DataReadRequest readRequest;
        if (dataType == 1)
            readRequest = new DataReadRequest.Builder().aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
        else
            readRequest = new DataReadRequest.Builder().aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
        return readRequest;
    }

    /**
     * Scans the installed apps for the Google Fit package. It returns false as soon as the package
     * is found, and true when it is absent, when the list is empty, or when the lookup throws.
     */
    private boolean isGoogleFitMissing() {
        final List <ApplicationInfo> applist;
        boolean is_google_fit_installed = true;
        try {
            applist = context.getPackageManager().getInstalledApplications(0);

            for (int i=0; i<applist.size(); i++){
                if (applist.get(i).packageName.equals("com.google.android.apps.fitness")) {
                    is_google_fit_installed = false;
                    break;
                } else {
                    is_google_fit_installed = true;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return is_google_fit_installed;
    }

    //if google fit isnt installed, this dialog comes up
    private void showDownloadFitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so the user has to choose skip or download to close it.
        builder.setCancelable(false);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_dialog_fitness, null);
        builder.setView(view);
        builder.setNegativeButton(context.getString(R.string.btn_skip), null);
        builder.setPositiveButton(context.getString(R.string.download_google_fit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                try {
                    // Tries the store app's URI first; if no activity can handle it, the web store
                    // page opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.fitness")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness")));
                }
            }
        });

        builder.show();
    }

    /**
     * Acts only when the tapped label holds the connect prompt. The checks run in order: network
     * first (a toast when offline), then the Fit app, then the permission on Marshmallow and
     * later, and finally the connect dialog.
     */
    private void onConnectClick(String btnText) {
        if (btnText.equals(getActivity().getResources().getString(R.string.connect_google_fit))) {
            if (SleepTracker.isNetworkConnected(context)) {
                if (isGoogleFitMissing()) {
                    showDownloadFitDialog();
                } else {
                    if (SleepTracker.isMarshmallowOrNewer() && (context.checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED)) {
                        requestBodySensorPermission();
                    } else {
                        showConnectDialog();
                    }
                }
            } else
                Toast.makeText(context, R.string.internet_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles local broadcasts while the fragment is resumed. A "connect_fit" message reconnects
     * the existing client only when it is neither connecting nor connected; it never builds a
     * client, so it does nothing while apiClient is null.
     */
    private class FitConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            if (message.equals("connect_fit")) {
                if (apiClient != null && !apiClient.isConnecting() && !apiClient.isConnected()) {
                    apiClient.connect();
                }
            }
        }
    }
}

/*
 * Shows a week of per-day minutes and percent values from the TimeRecord table of a SQLite
 * database, with today's row first and earlier days below, plus a running minutes total from
 * shared preferences. Views, context and helpers live in static fields so the public static
 * updateUi can refresh the screen without an instance. onCreateView must bind them first, and
 * onDestroyView sets most of them back to null. onResume starts ScreenService when a preference
 * switch is on and the service is not already running, then refreshes. Arrow taps toggle between
 * two panels, and the floating button stacks a history fragment on top.
 */
package com.vallerio.instant;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.adapter.HistoryValuesAdapter;
import com.vallerio.dashboard.DashBoard_NewGraph;
import com.vallerio.database.My_SQliteHelper;
import com.vallerio.receiver.notificationBroadcastReciverReminder;
import com.vallerio.util.SharedPreferencesUtils;
import com.flurry.android.FlurryAgent;
import com.gc.materialdesign.views.ButtonFloat;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own click listener for the two arrows and the floating button, and onClick
 * dispatches on the view id.
 */
public class InstantFragment extends Fragment implements View.OnClickListener {

    /**
     * Public and static, so other code can reach the floating button. It is bound in onCreateView
     * and hidden once it opens the history fragment.
     */
    public static ButtonFloat fabButton;

    private ScreenOnReceiver mReceiver;

    boolean isScreenOn;

    long startMinutes = 0;
    long endMinutes = 0;
    long totalMinutes = 0;
    View rootView;
    /**
     * Set in onCreateView and cleared in onDestroyView. updateUi and setDbValuesOnUi read
     * preferences, the database and string resources through it, so they depend on a created view.
     */
    static Context mContext;
    static TextView textDayOne, textDayTwo, textDayThree, textDayFour, textDayFive, textDaySix, textDaySeven,
            textUnlockMsg, text2, textV, textTday, txtToday;
    static TextView textDayOneMinutes, textDayTwoMinutes, textDayThreeMinutes, textDayFourMinutes, textDayFiveMinutes,
            textDaySixMinutes, textDaySevenMinutes, textUnlockCount, txtFitWalkingTime;
    static ProgressBar pb1, pb2, pb3, pb4, pb5, pb6, pb7;
    /**
     * Both helpers are recreated on every onCreateView. spu is also read by setDailyRepeateAlarm,
     * onResume and onClick, so those calls rely on a view having been created at least once.
     */
    static GetCurrentMinutes getminute;
    static SharedPreferencesUtils spu;

    static LinearLayout l1, frame, frameScreenLock, frameFitScreen;

    static ImageView imgLeftArrow, imgRightArrow;
    /**
     * Starts at 0 and becomes 1 when the floating button opens the history fragment. While it is
     * 1, updateUi also reloads the history values, and nothing in this class sets it back to 0.
     */
    static public int FabButtonState = 0;
    /**
     * Rows 1 to 7 of the week table. viewDaysN is shown and hidden together with layoutDays(N+1),
     * and row 1 has no paired view because it is never hidden.
     */
    static RelativeLayout layoutDays1, layoutDays2, layoutDays3, layoutDays4, layoutDays5, layoutDays6, layoutDays7;
    static View viewDays1, viewDays2, viewDays3, viewDays4, viewDays5, viewDays6;

    static FrameLayout f1;
    private static HistoryValuesAdapter hAdapter;
    /**
     * Replaced with a new empty list each time the view is created.
     */
    private static ArrayList<HistoryValues> historyData;
    private static ListView historyListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_instant, container, false);

        spu = new SharedPreferencesUtils();
        getminute = new GetCurrentMinutes();

        historyData = new ArrayList<HistoryValues>();
        // Calendar.DATE is the day of the month, so on the 17th this stores the string "17" under
        // PREF_CURRENT_DATE. It overwrites the previous value each time the view is created.
        String dateValue = String.valueOf(Calendar.getInstance().get(Calendar.DATE));
        spu.saveSharedPreferences(getActivity(), "PREF_CURRENT_DATE", dateValue);
        // Must be assigned before updateUi at the end of this method, which reaches preferences,
        // the database and resources through this static context.
        mContext = getActivity();
        textV = (TextView) rootView.findViewById(R.id.txt1);

        // When the flag is set, a new DashBoard_NewGraph replaces whatever is in the
        // lineGraphFragmentTab container. commitAllowingStateLoss does not throw if the activity
        // has already saved its state, but the change can then be lost when that state is
        // restored.
        if (SplashActivity.screenOrientation) {
            DashBoard_NewGraph dashBoard_newGraph = new DashBoard_NewGraph();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.lineGraphFragmentTab, dashBoard_newGraph);
            transaction.commitAllowingStateLoss();
        }
        // Every static view reference must be bound before updateUi runs below. Apart from the
        // check on textV, updateUi and setDbValuesOnUi write straight into these views.
        fabButton = (ButtonFloat) rootView.findViewById(R.id.buttonFloat);
        pb1 = (ProgressBar) rootView.findViewById(R.id.pbar1);
        pb2 = (ProgressBar) rootView.findViewById(R.id.pbar2);
        pb3 = (ProgressBar) rootView.findViewById(R.id.pbar3);
        pb4 = (ProgressBar) rootView.findViewById(R.id.pbar4);
        pb5 = (ProgressBar) rootView.findViewById(R.id.pbar5);
        pb6 = (ProgressBar) rootView.findViewById(R.id.pbar6);
        pb7 = (ProgressBar) rootView.findViewById(R.id.pbar7);

        viewDays1 = (View) rootView.findViewById(R.id.viewdays1);
        viewDays2 = (View) rootView.findViewById(R.id.viewdays2);
        viewDays3 = (View) rootView.findViewById(R.id.viewdays3);
        viewDays4 = (View) rootView.findViewById(R.id.viewdays4);
        viewDays5 = (View) rootView.findViewById(R.id.viewdays5);
        viewDays6 = (View) rootView.findViewById(R.id.viewdays6);

        layoutDays1 = (RelativeLayout) rootView.findViewById(R.id.layoutDays1);
        layoutDays2 = (RelativeLayout) rootView.findViewById(R.id.layoutDays2);
        layoutDays3 = (RelativeLayout) rootView.findViewById(R.id.layoutDays3);
        layoutDays4 = (RelativeLayout) rootView.findViewById(R.id.layoutDays4);
        layoutDays5 = (RelativeLayout) rootView.findViewById(R.id.layoutDays5);
        layoutDays6 = (RelativeLayout) rootView.findViewById(R.id.layoutDays6);
        layoutDays7 = (RelativeLayout) rootView.findViewById(R.id.layoutDays7);

        l1 = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);

        f1 = (FrameLayout) rootView.findViewById(R.id.historyFrame);

        textDayOneMinutes = (TextView) rootView.findViewById(R.id.day_one_minutes);
        textDayTwoMinutes = (TextView) rootView.findViewById(R.id.day_two_minutes);
        textDayThreeMinutes = (TextView) rootView.findViewById(R.id.day_three_minutes);
        textDayFourMinutes = (TextView) rootView.findViewById(R.id.day_four_minutes);
        textDayFiveMinutes = (TextView) rootView.findViewById(R.id.day_five_minutes);
        textDaySixMinutes = (TextView) rootView.findViewById(R.id.day_six_minutes);
        textDaySevenMinutes = (TextView) rootView.findViewById(R.id.day_seven_minutes);
        text2 = (TextView) rootView.findViewById(R.id.txt2);
        textUnlockMsg = (TextView) rootView.findViewById(R.id.txt_unlock_msg);
        textDayOne = (TextView) rootView.findViewById(R.id.day_one);
        textDayTwo = (TextView) rootView.findViewById(R.id.day_two);
        textDayThree = (TextView) rootView.findViewById(R.id.day_three);
        textDayFour = (TextView) rootView.findViewById(R.id.day_four);
        textDayFive = (TextView) rootView.findViewById(R.id.day_five);
        textDaySix = (TextView) rootView.findViewById(R.id.day_six);
        textDaySeven = (TextView) rootView.findViewById(R.id.day_seven);
        txtToday = (TextView) rootView.findViewById(R.id.txtToday);
        textUnlockCount = (TextView) rootView.findViewById(R.id.txt_unlock_count);
        txtFitWalkingTime = (TextView) rootView.findViewById(R.id.txt_fit_walking_time);

        imgLeftArrow = (ImageView) rootView.findViewById(R.id.img_left_arrow);
        imgRightArrow = (ImageView) rootView.findViewById(R.id.img_right_arrow);

        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        frameScreenLock = (LinearLayout) rootView.findViewById(R.id.frameScreenLock);
        frameFitScreen = (LinearLayout) rootView.findViewById(R.id.frameFitScreen);

        // This fragment receives all three taps, and onClick tells them apart by view id.
        imgLeftArrow.setOnClickListener(this);
        imgRightArrow.setOnClickListener(this);
        fabButton.setOnClickListener(this);

        // Fills the total, today's label and the week rows from stored data as soon as the views
        // exist.
        updateUi();

        // The font is loaded from the assets folder on each view creation and is applied only to
        // these three fields.
        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");

        textV.setTypeface(custom_font);
        textUnlockCount.setTypeface(custom_font);
        txtFitWalkingTime.setTypeface(custom_font);

        return rootView;
    }

    /**
     * Schedules a repeating wake-up broadcast to notificationBroadcastReciverReminder, with the
     * interval taken from the SPINNER_REMINDER_FREQUENCY preference in milliseconds. Any exception
     * is only logged, including the one raised when spu has not yet been created.
     */
    public void setDailyRepeateAlarm(Context context) {
        Log.e("alarm", "alarm");
        try {
            AlarmManager alarmMgr;
            PendingIntent alarmIntent;

            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, notificationBroadcastReciverReminder.class);
            // With request code 0 and no flags, every call gets the same PendingIntent for this
            // intent. AlarmManager cancels an existing alarm with an equal PendingIntent before
            // setting the new one, so calling this again reschedules the alarm instead of adding a
            // second one.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            // The default of 86400000 ms is 24 hours.
            long selectedFrequency = spu.fechSharedPreferenesLong(context, "SPINNER_REMINDER_FREQUENCY",
                    86400000L);
            // The first trigger is one full interval from now, not immediately: with the default
            // it fires 24 hours after this call, then every 24 hours. RTC_WAKEUP uses wall-clock
            // time and wakes the device, and the platform may batch repeating alarms so they fire
            // inexactly.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + selectedFrequency, selectedFrequency, alarmIntent);
        } catch (Exception e) {
            Log.e("alarm", e.toString());
        }
    }

    /**
     * Public and static, so it can run without an instance. It shows the stored total, reads the
     * seven TimeRecord rows into parallel arrays, labels today and hands the arrays to
     * setDbValuesOnUi. It relies on mContext, spu and the static views set in onCreateView.
     */
    public static void updateUi() {
        // textV is null before the first onCreateView and after onDestroyView, so the total is
        // written only while a view exists.
        if (textV != null) {
            // The stored total defaults to 0 when absent and is shown as plain digits.
            textV.setText("" + spu.fechSharedPreferenesLong(mContext, "PREF_TOTAL_MINUTES", 0L));
        }

        // Any exception from the query, the array fill or the display step is caught and logged.
        // The UI then keeps whatever it showed before.
        try {
            // A new helper for database "MyDB" at version 1 is opened on each refresh and closed
            // again below, so no connection is held between calls.
            SQLiteOpenHelper helper = new My_SQliteHelper(mContext, "MyDB", null, 1);
            SQLiteDatabase db = helper.getWritableDatabase();
            // Reads all columns and all rows with no filter or ordering. The arrays below take the
            // rows in the order the cursor returns them.
            Cursor cr = db.query("TimeRecord", null, null, null, null, null, null);

            Integer cindex = cr.getColumnIndex("day");
            Integer cindex1 = cr.getColumnIndex("minutes");
            Integer cindex2 = cr.getColumnIndex("percent");
            Integer cindex3 = cr.getColumnIndex("_id");
            Integer i = 0;
            // Slot i of each array receives the i-th row. setDbValuesOnUi reads all seven slots,
            // so the table is expected to hold exactly seven rows.
            String minutesArr[] = new String[7];
            String percentArr[] = new String[7];

            // moveToFirst returns false for an empty table, so the loop is skipped and every slot
            // stays null.
            if (cr.moveToFirst()) {
                do {
                    // Both values are read as strings: minutes are displayed as they are, and
                    // percent is parsed to an int later.
                    minutesArr[i] = cr.getString(cindex1);
                    percentArr[i] = cr.getString(cindex2);
                    i++;
                } while (cr.moveToNext());
            }
            // The cursor, database and helper are closed before any UI work, so display steps run
            // without an open connection.
            cr.close();
            db.close();
            helper.close();

            // If the floating button has opened the history fragment, its values are reloaded in
            // the same refresh.
            if (FabButtonState == 1) {
                HistoryFragment.loadHistoryValues();
            }

            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week_name is
            // indexed 1 to 7 here and must hold at least eight entries. On a Wednesday, day is 4
            // and todayDay[4] is shown.
            Integer day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            String[] todayDay = mContext.getResources().getStringArray(R.array.week_name);
            // toUpperCase uses the default locale.
            txtToday.setText("" + todayDay[day].toUpperCase());
            // The weekday is passed as a string from "1" to "7", and setDbValuesOnUi matches it
            // branch by branch.
            setDbValuesOnUi(String.valueOf(day), minutesArr, percentArr);
        } catch (Exception e) {
            Log.e("InstantFragment", "updateUi failed", e);
        }
    }

    // The first row shows today; each following row shows one day earlier and is hidden when it has no minutes.
    public static void setDbValuesOnUi(String day, String[] minutes, String[] percent) {

        // Array slot j holds the weekday whose DAY_OF_WEEK is j + 1, and its label is todayDay[j +
        // 1]. With today at slot t = day - 1, row k shows slot t - k + 1 wrapped into 0 to 6. A
        // row is hidden only when its minutes text equals "0". A day outside "1" to "7" changes
        // nothing on screen.
        String[] todayDay = mContext.getResources().getStringArray(R.array.week_name);

        // Sunday: today is slot 0, and the earlier rows walk back through slots 6, 5, 4, 3, 2 and
        // 1, which is Saturday back to Monday.
        if (day.equals("1")) {
            // In every branch, row 1 shows the today string and today's slot and is never hidden,
            // even when its minutes are "0".
            textDayOne.setText(mContext.getResources().getString(R.string.today));
            textDayOneMinutes.setText(minutes[0]);
            // Integer.parseInt throws NumberFormatException on a percent that is not an integer.
            // When this method is reached through updateUi, that exception is caught and logged,
            // and the rows not yet reached keep their previous content.
            pb1.setProgress(Integer.parseInt(percent[0]));

            // Comparing against a digit, equalsIgnoreCase behaves like equals. Showing a row also
            // shows its paired viewDays view, and hiding it hides both, so the two always appear
            // or disappear together.
            if (!minutes[6].equalsIgnoreCase("0")) {
                viewDays1.setVisibility(View.VISIBLE);
                layoutDays2.setVisibility(View.VISIBLE);
                // Slot 6 is Saturday and is labelled todayDay[7], because each label sits one
                // index above its slot.
                textDayTwo.setText(todayDay[7]);
                textDayTwoMinutes.setText(minutes[6]);
                pb2.setProgress(Integer.parseInt(percent[6]));
            } else {
                viewDays1.setVisibility(View.GONE);
                layoutDays2.setVisibility(View.GONE);
            }

            if (!minutes[5].equalsIgnoreCase("0")) {
                viewDays2.setVisibility(View.VISIBLE);
                layoutDays3.setVisibility(View.VISIBLE);
                textDayThree.setText(todayDay[6]);
                textDayThreeMinutes.setText(minutes[5]);
                pb3.setProgress(Integer.parseInt(percent[5]));
            } else {
                viewDays2.setVisibility(View.GONE);
                layoutDays3.setVisibility(View.GONE);
            }

            if (!minutes[4].equalsIgnoreCase("0")) {
                viewDays3.setVisibility(View.VISIBLE);
                layoutDays4.setVisibility(View.VISIBLE);
                textDayFour.setText(todayDay[5]);
                textDayFourMinutes.setText(minutes[4]);
                pb4.setProgress(Integer.parseInt(percent[4]));
            } else {
                viewDays3.setVisibility(View.GONE);
                layoutDays4.setVisibility(View.GONE);
            }
            if (!minutes[3].equalsIgnoreCase("0")) {
                viewDays4.setVisibility(View.VISIBLE);
                layoutDays5.setVisibility(View.VISIBLE);
                textDayFive.setText(todayDay[4]);
                textDayFiveMinutes.setText(minutes[3]);
                pb5.setProgress(Integer.parseInt(percent[3]));
            } else {
                viewDays4.setVisibility(View.GONE);
                layoutDays5.setVisibility(View.GONE);
            }
            if (!minutes[2].equalsIgnoreCase("0")) {
                viewDays5.setVisibility(View.VISIBLE);
                layoutDays6.setVisibility(View.VISIBLE);
                textDaySix.setText(todayDay[3]);
                textDaySixMinutes.setText(minutes[2]);
                pb6.setProgress(Integer.parseInt(percent[2]));
            } else {
                viewDays5.setVisibility(View.GONE);
                layoutDays6.setVisibility(View.GONE);
            }
            if (!minutes[1].equalsIgnoreCase("0")) {
                viewDays6.setVisibility(View.VISIBLE);
                layoutDays7.setVisibility(View.VISIBLE);
                textDaySeven.setText(todayDay[2]);
                textDaySevenMinutes.setText(minutes[1]);
                pb7.setProgress(Integer.parseInt(percent[1]));
            } else {
                viewDays6.setVisibility(View.GONE);
                layoutDays7.setVisibility(View.GONE);
            }
        } else if (day.equals("2")) {
            textDayOne.setText(mContext.getResources().getString(R.string.today));
            textDayOneMinutes.setText(minutes[1]);
            pb1.setProgress(Integer.parseInt(percent[1]));

            if (!minutes[0].equalsIgnoreCase("0")) {
                viewDays1.setVisibility(View.VISIBLE);
                layoutDays2.setVisibility(View.VISIBLE);
                textDayTwo.setText(todayDay[1]);
                textDayTwoMinutes.setText(minutes[0]);
                pb2.setProgress(Integer.parseInt(percent[0]));
            } else {
                viewDays1.setVisibility(View.GONE);
                layoutDays2.setVisibility(View.GONE);
            }
            if (!minutes[6].equalsIgnoreCase("0")) {
                viewDays2.setVisibility(View.VISIBLE);
                layoutDays3.setVisibility(View.VISIBLE);
                textDayThree.setText(todayDay[7]);
                textDayThreeMinutes.setText(minutes[6]);
                pb3.setProgress(Integer.parseInt(percent[6]));
            } else {
                viewDays2.setVisibility(View.GONE);
                layoutDays3.setVisibility(View.GONE);
            }
            if (!minutes[5].equalsIgnoreCase("0")) {
                viewDays3.setVisibility(View.VISIBLE);
                layoutDays4.setVisibility(View.VISIBLE);
                textDayFour.setText(todayDay[6]);
                textDayFourMinutes.setText(minutes[5]);
                pb4.setProgress(Integer.parseInt(percent[5]));
            } else {
                viewDays3.setVisibility(View.GONE);
                layoutDays4.setVisibility(View.GONE);
            }
            if (!minutes[4].equalsIgnoreCase("0")) {
                viewDays4.setVisibility(View.VISIBLE);
                layoutDays5.setVisibility(View.VISIBLE);
                textDayFive.setText(todayDay[5]);
                textDayFiveMinutes.setText(minutes[4]);
                pb5.setProgress(Integer.parseInt(percent[4]));
            } else {
                viewDays4.setVisibility(View.GONE);
                layoutDays5.setVisibility(View.GONE);
            }
            if (!minutes[3].equalsIgnoreCase("0")) {
                viewDays5.setVisibility(View.VISIBLE);
                layoutDays6.setVisibility(View.VISIBLE);
                textDaySix.setText(todayDay[4]);
                textDaySixMinutes.setText(minutes[3]);
                pb6.setProgress(Integer.parseInt(percent[3]));
            } else {
                viewDays5.setVisibility(View.GONE);
                layoutDays6.setVisibility(View.GONE);
            }
            if (!minutes[2].equalsIgnoreCase("0")) {
                viewDays6.setVisibility(View.VISIBLE);
                layoutDays7.setVisibility(View.VISIBLE);
                textDaySeven.setText(todayDay[3]);
                textDaySevenMinutes.setText(minutes[2]);
                pb7.setProgress(Integer.parseInt(percent[2]));
            } else {
                viewDays6.setVisibility(View.GONE);
                layoutDays7.setVisibility(View.GONE);
            }
        } else if (day.equals("3")) {
            textDayOne.setText(mContext.getResources().getString(R.string.today));
            textDayOneMinutes.setText(minutes[2]);
            pb1.setProgress(Integer.parseInt(percent[2]));
            if (!minutes[1].equalsIgnoreCase("0")) {
                viewDays1.setVisibility(View.VISIBLE);
                layoutDays2.setVisibility(View.VISIBLE);
                textDayTwo.setText(todayDay[2]);
                textDayTwoMinutes.setText(minutes[1]);
                pb2.setProgress(Integer.parseInt(percent[1]));
            } else {
                viewDays1.setVisibility(View.GONE);
                layoutDays2.setVisibility(View.GONE);
            }
            if (!minutes[0].equalsIgnoreCase("0")) {
                viewDays2.setVisibility(View.VISIBLE);
                layoutDays3.setVisibility(View.VISIBLE);
                textDayThree.setText(todayDay[1]);
                textDayThreeMinutes.setText(minutes[0]);
                pb3.setProgress(Integer.parseInt(percent[0]));
            } else {
                viewDays2.setVisibility(View.GONE);
                layoutDays3.setVisibility(View.GONE);
            }
            if (!minutes[6].equalsIgnoreCase("0")) {
                viewDays3.setVisibility(View.VISIBLE);
                layoutDays4.setVisibility(View.VISIBLE);
                textDayFour.setText(todayDay[7]);
                textDayFourMinutes.setText(minutes[6]);
                pb4.setProgress(Integer.parseInt(percent[6]));
            } else {
                viewDays3.setVisibility(View.GONE);
                layoutDays4.setVisibility(View.GONE);
            }
            if (!minutes[5].equalsIgnoreCase("0")) {
                viewDays4.setVisibility(View.VISIBLE);
                layoutDays5.setVisibility(View.VISIBLE);
                textDayFive.setText(todayDay[6]);
                textDayFiveMinutes.setText(minutes[5]);
                pb5.setProgress(Integer.parseInt(percent[5]));
            } else {
                viewDays4.setVisibility(View.GONE);
                layoutDays5.setVisibility(View.GONE);
            }

            if (!minutes[4].equalsIgnoreCase("0")) {
                viewDays5.setVisibility(View.VISIBLE);
                layoutDays6.setVisibility(View.VISIBLE);
                textDaySix.setText(todayDay[5]);
                textDaySixMinutes.setText(minutes[4]);
                pb6.setProgress(Integer.parseInt(percent[4]));
            } else {
                viewDays5.setVisibility(View.GONE);
                layoutDays6.setVisibility(View.GONE);
            }
            if (!minutes[3].equalsIgnoreCase("0")) {
                viewDays6.setVisibility(View.VISIBLE);
                layoutDays7.setVisibility(View.VISIBLE);
                textDaySeven.setText(todayDay[4]);
                textDaySevenMinutes.setText(minutes[3]);
                pb7.setProgress(Integer.parseInt(percent[3]));
            } else {
                viewDays6.setVisibility(View.GONE);
                layoutDays7.setVisibility(View.GONE);
            }
        } else if (day.equals("4")) {
            textDayOne.setText(mContext.getResources().getString(R.string.today));
            textDayOneMinutes.setText(minutes[3]);
            pb1.setProgress(Integer.parseInt(percent[3]));
            if (!minutes[2].equalsIgnoreCase("0")) {
                viewDays1.setVisibility(View.VISIBLE);
                layoutDays2.setVisibility(View.VISIBLE);
                textDayTwo.setText(todayDay[3]);
                textDayTwoMinutes.setText(minutes[2]);
                pb2.setProgress(Integer.parseInt(percent[2]));
            } else {
                viewDays1.setVisibility(View.GONE);
                layoutDays2.setVisibility(View.GONE);
            }
            if (!minutes[1].equalsIgnoreCase("0")) {
                viewDays2.setVisibility(View.VISIBLE);
                layoutDays3.setVisibility(View.VISIBLE);

                textDayThree.setText(todayDay[2]);
                textDayThreeMinutes.setText(minutes[1]);
                pb3.setProgress(Integer.parseInt(percent[1]));
            } else {
                viewDays2.setVisibility(View.GONE);
                layoutDays3.setVisibility(View.GONE);
            }
            if (!minutes[0].equalsIgnoreCase("0")) {
                viewDays3.setVisibility(View.VISIBLE);
                layoutDays4.setVisibility(View.VISIBLE);
                textDayFour.setText(todayDay[1]);
                textDayFourMinutes.setText(minutes[0]);
                pb4.setProgress(Integer.parseInt(percent[0]));
            } else {
                viewDays3.setVisibility(View.GONE);
                layoutDays4.setVisibility(View.GONE);
            }
            if (!minutes[6].equalsIgnoreCase("0")) {
                viewDays4.setVisibility(View.VISIBLE);
                layoutDays5.setVisibility(View.VISIBLE);
                textDayFive.setText(todayDay[7]);
                textDayFiveMinutes.setText(minutes[6]);
                pb5.setProgress(Integer.parseInt(percent[6]));
            } else {
                viewDays4.setVisibility(View.GONE);
                layoutDays5.setVisibility(View.GONE);
            }
            if (!minutes[5].equalsIgnoreCase("0")) {
                viewDays5.setVisibility(View.VISIBLE);
                layoutDays6.setVisibility(View.VISIBLE);
                textDaySix.setText(todayDay[6]);
                textDaySixMinutes.setText(minutes[5]);
                pb6.setProgress(Integer.parseInt(percent[5]));
            } else {
                viewDays5.setVisibility(View.GONE);
                layoutDays6.setVisibility(View.GONE);
            }

            if (!minutes[4].equalsIgnoreCase("0")) {
                viewDays6.setVisibility(View.VISIBLE);
                layoutDays7.setVisibility(View.VISIBLE);
                textDaySeven.setText(todayDay[5]);
                textDaySevenMinutes.setText(minutes[4]);
                pb7.setProgress(Integer.parseInt(percent[4]));
            } else {
                viewDays6.setVisibility(View.GONE);
                layoutDays7.setVisibility(View.GONE);
            }

        } else if (day.equals("5")) {
            textDayOne.setText(mContext.getResources().getString(R.string.today));
            textDayOneMinutes.setText(minutes[4]);
            pb1.setProgress(Integer.parseInt(percent[4]));

            if (!minutes[3].equalsIgnoreCase("0")) {
                viewDays1.setVisibility(View.VISIBLE);
                layoutDays2.setVisibility(View.VISIBLE);
                textDayTwo.setText(todayDay[4]);
                textDayTwoMinutes.setText(minutes[3]);
                pb2.setProgress(Integer.parseInt(percent[3]));
            } else {
                viewDays1.setVisibility(View.GONE);
                layoutDays2.setVisibility(View.GONE);
            }
            if (!minutes[2].equalsIgnoreCase("0")) {
                viewDays2.setVisibility(View.VISIBLE);
                layoutDays3.setVisibility(View.VISIBLE);
                textDayThree.setText(todayDay[3]);
                textDayThreeMinutes.setText(minutes[2]);
                pb3.setProgress(Integer.parseInt(percent[2]));
            } else {
                viewDays2.setVisibility(View.GONE);
                layoutDays3.setVisibility(View.GONE);
            }
            if (!minutes[1].equalsIgnoreCase("0")) {
                viewDays3.setVisibility(View.VISIBLE);
                layoutDays4.setVisibility(View.VISIBLE);
                textDayFour.setText(todayDay[2]);
                textDayFourMinutes.setText(minutes[1]);
                pb4.setProgress(Integer.parseInt(percent[1]));
            } else {
                viewDays3.setVisibility(View.GONE);
                layoutDays4.setVisibility(View.GONE);
            }
            if (!minutes[0].equalsIgnoreCase("0")) {
                viewDays4.setVisibility(View.VISIBLE);
                layoutDays5.setVisibility(View.VISIBLE);
                textDayFive.setText(todayDay[1]);
                textDayFiveMinutes.setText(minutes[0]);
                pb5.setProgress(Integer.parseInt(percent[0]));
            } else {
                viewDays4.setVisibility(View.GONE);
                layoutDays5.setVisibility(View.GONE);
            }
            if (!minutes[6].equalsIgnoreCase("0")) {
                viewDays5.setVisibility(View.VISIBLE);
                layoutDays6.setVisibility(View.VISIBLE);
                textDaySix.setText(todayDay[7]);
                textDaySixMinutes.setText(minutes[6]);
                pb6.setProgress(Integer.parseInt(percent[6]));
            } else {
                viewDays5.setVisibility(View.GONE);
                layoutDays6.setVisibility(View.GONE);
            }
            if (!minutes[5].equalsIgnoreCase("0")) {
                viewDays6.setVisibility(View.VISIBLE);
                layoutDays7.setVisibility(View.VISIBLE);
                textDaySeven.setText(todayDay[6]);
                textDaySevenMinutes.setText(minutes[5]);
                pb7.setProgress(Integer.parseInt(percent[5]));
            } else {
                viewDays6.setVisibility(View.GONE);
                layoutDays7.setVisibility(View.GONE);
            }
        } else if (day.equals("6")) {
            textDayOne.setText(mContext.getResources().getString(R.string.today));
            textDayOneMinutes.setText(minutes[5]);
            pb1.setProgress(Integer.parseInt(percent[5]));
            if (!minutes[4].equalsIgnoreCase("0")) {
                viewDays1.setVisibility(View.VISIBLE);
                layoutDays2.setVisibility(View.VISIBLE);
                textDayTwo.setText(todayDay[5]);
                textDayTwoMinutes.setText(minutes[4]);
                pb2.setProgress(Integer.parseInt(percent[4]));
            } else {
                viewDays1.setVisibility(View.GONE);
                layoutDays2.setVisibility(View.GONE);
            }
            if (!minutes[3].equalsIgnoreCase("0")) {
                viewDays2.setVisibility(View.VISIBLE);
                layoutDays3.setVisibility(View.VISIBLE);
                textDayThree.setText(todayDay[4]);
                textDayThreeMinutes.setText(minutes[3]);
                pb3.setProgress(Integer.parseInt(percent[3]));
            } else {
                viewDays2.setVisibility(View.GONE);
                layoutDays3.setVisibility(View.GONE);
            }
            if (!minutes[2].equalsIgnoreCase("0")) {
                viewDays3.setVisibility(View.VISIBLE);
                layoutDays4.setVisibility(View.VISIBLE);
                textDayFour.setText(todayDay[3]);
                textDayFourMinutes.setText(minutes[2]);
                pb4.setProgress(Integer.parseInt(percent[2]));
            } else {
                viewDays3.setVisibility(View.GONE);
                layoutDays4.setVisibility(View.GONE);
            }
            if (!minutes[1].equalsIgnoreCase("0")) {
                viewDays4.setVisibility(View.VISIBLE);
                layoutDays5.setVisibility(View.VISIBLE);
                textDayFive.setText(todayDay[2]);
                textDayFiveMinutes.setText(minutes[1]);
                pb5.setProgress(Integer.parseInt(percent[1]));
            } else {
                viewDays4.setVisibility(View.GONE);
                layoutDays5.setVisibility(View.GONE);
            }
            if (!minutes[0].equalsIgnoreCase("0")) {
                viewDays5.setVisibility(View.VISIBLE);
                layoutDays6.setVisibility(View.VISIBLE);
                textDaySix.setText(todayDay[1]);
                textDaySixMinutes.setText(minutes[0]);
                pb6.setProgress(Integer.parseInt(percent[0]));
            } else {
                viewDays5.setVisibility(View.GONE);
                layoutDays6.setVisibility(View.GONE);
            }
            if (!minutes[6].equalsIgnoreCase("0")) {
                viewDays6.setVisibility(View.VISIBLE);
                layoutDays7.setVisibility(View.VISIBLE);
                textDaySeven.setText(todayDay[7]);
                textDaySevenMinutes.setText(minutes[6]);
                pb7.setProgress(Integer.parseInt(percent[6]));
            } else {
                viewDays6.setVisibility(View.GONE);
                layoutDays7.setVisibility(View.GONE);
            }
        } else if (day.equals("7")) {
            textDayOne.setText(mContext.getResources().getString(R.string.today));
            textDayOneMinutes.setText(minutes[6]);
            pb1.setProgress(Integer.parseInt(percent[6]));
            if (!minutes[5].equalsIgnoreCase("0")) {
                viewDays1.setVisibility(View.VISIBLE);
                layoutDays2.setVisibility(View.VISIBLE);
                textDayTwo.setText(todayDay[6]);
                textDayTwoMinutes.setText(minutes[5]);
                pb2.setProgress(Integer.parseInt(percent[5]));
            } else {
                viewDays1.setVisibility(View.GONE);
                layoutDays2.setVisibility(View.GONE);
            }
            if (!minutes[4].equalsIgnoreCase("0")) {
                viewDays2.setVisibility(View.VISIBLE);
                layoutDays3.setVisibility(View.VISIBLE);
                textDayThree.setText(todayDay[5]);
                textDayThreeMinutes.setText(minutes[4]);
                pb3.setProgress(Integer.parseInt(percent[4]));
            } else {
                viewDays2.setVisibility(View.GONE);
                layoutDays3.setVisibility(View.GONE);
            }
            if (!minutes[3].equalsIgnoreCase("0")) {
                viewDays3.setVisibility(View.VISIBLE);
                layoutDays4.setVisibility(View.VISIBLE);
                textDayFour.setText(todayDay[4]);
                textDayFourMinutes.setText(minutes[3]);
                pb4.setProgress(Integer.parseInt(percent[3]));
            } else {
                viewDays3.setVisibility(View.GONE);
                layoutDays4.setVisibility(View.GONE);
            }
            if (!minutes[2].equalsIgnoreCase("0")) {
                viewDays4.setVisibility(View.VISIBLE);
                layoutDays5.setVisibility(View.VISIBLE);
                textDayFive.setText(todayDay[3]);
                textDayFiveMinutes.setText(minutes[2]);
                pb5.setProgress(Integer.parseInt(percent[2]));
            } else {
                viewDays4.setVisibility(View.GONE);
                layoutDays5.setVisibility(View.GONE);
            }
            if (!minutes[1].equalsIgnoreCase("0")) {
                viewDays5.setVisibility(View.VISIBLE);
                layoutDays6.setVisibility(View.VISIBLE);
                textDaySix.setText(todayDay[2]);
                textDaySixMinutes.setText(minutes[1]);
                pb6.setProgress(Integer.parseInt(percent[1]));
            } else {
                viewDays5.setVisibility(View.GONE);
                layoutDays6.setVisibility(View.GONE);
            }
            if (!minutes[0].equalsIgnoreCase("0")) {
                viewDays6.setVisibility(View.VISIBLE);
                layoutDays7.setVisibility(View.VISIBLE);
                textDaySeven.setText(todayDay[1]);
                textDaySevenMinutes.setText(minutes[0]);
                pb7.setProgress(Integer.parseInt(percent[0]));
            } else {
                viewDays6.setVisibility(View.GONE);
                layoutDays7.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after onCreateView, so spu and the views are already in place.
     */
    @Override
    public void onResume() {
        super.onResume();
        // SWITCH_BUTTON_STATE defaults to true, so the service is started unless the preference
        // has been stored as false.
        if (spu.fechSharedPreferenesBoolean(getActivity(), "SWITCH_BUTTON_STATE", true)) {
            if (!isServiceRunning()) {
                // Starts ScreenService with the boolean extra "service" set to true. Starting a
                // service that is already running would only deliver another start command, and
                // the check above avoids that.
                Intent calservice = new Intent(getActivity(), ScreenService.class);
                calservice.putExtra("service", true);
                getActivity().startService(calservice);

            } else {
                updateUi();
            }
        }

        // This call runs in every case. The screen refreshes even with the switch off, and twice
        // in a row when the service was already running.
        updateUi();
    }

    /**
     * Scans every running service that ActivityManager reports and returns true as soon as one has
     * ScreenService's fully qualified class name, compared ignoring case. An empty list gives
     * false.
     */
    public boolean isServiceRunning() {
        boolean result = false;

        // getActivity() must be non-null, so this works only while the fragment is attached.
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScreenService.class.getName().equalsIgnoreCase(service.service.getClassName())) {

                result = true;
                break;
            }
            result = false;
        }
        return result;
    }

    /**
     * Both arrows toggle between frame and frameScreenLock and differ only in the slide animation.
     * frameFitScreen is not touched here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_right_arrow:
                // At most one of the two panels is expected to be visible. If neither is, the tap
                // does nothing.
                if (frame.getVisibility() == View.VISIBLE) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_left);
                    frameScreenLock.startAnimation(fadeInAnimation);
                    frameScreenLock.setVisibility(View.VISIBLE);
                    frame.setVisibility(View.GONE);
                    // The unlock count is read from SCREEN_UNLOCK_COUNT, default "0", each time
                    // this panel is brought in. It shows the value at that moment and is not
                    // refreshed while the panel stays open.
                    textUnlockCount
                            .setText("" + spu.fechSharedPreferenes(mContext, "SCREEN_UNLOCK_COUNT", "0"));
                } else if (frameScreenLock.getVisibility() == View.VISIBLE) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_left);
                    frame.startAnimation(fadeInAnimation);
                    frame.setVisibility(View.VISIBLE);
                    frameScreenLock.setVisibility(View.GONE);
                }

                break;

            case R.id.img_left_arrow:
                // The left arrow checks the panels in the opposite order but produces the same
                // toggle, animated with left_to_right instead.
                if (frameScreenLock.getVisibility() == View.VISIBLE) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right);
                    frame.startAnimation(fadeInAnimation);
                    frame.setVisibility(View.VISIBLE);
                    frameScreenLock.setVisibility(View.GONE);

                } else if (frame.getVisibility() == View.VISIBLE) {

                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right);
                    frameScreenLock.startAnimation(fadeInAnimation);
                    frameScreenLock.setVisibility(View.VISIBLE);
                    frame.setVisibility(View.GONE);
                    textUnlockCount
                            .setText("" + spu.fechSharedPreferenes(mContext, "SCREEN_UNLOCK_COUNT", "0"));
                }

                break;
            case R.id.buttonFloat:
                // Set before the transaction, so the next updateUi also reloads the history
                // values.
                FabButtonState = 1;

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                HistoryFragment history_fragment = new HistoryFragment();

                // Using add rather than replace keeps this fragment and its views underneath. The
                // history fragment is tagged "History" in the myframe1 container.
                fragmentTransaction.add(R.id.myframe1, history_fragment, "History");
                // Pushing the transaction onto the back stack lets Back remove the history
                // fragment again.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
                // Hiding the button stops another tap from stacking a second history fragment.
                // Nothing in this class makes it visible again.
                fabButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens an analytics session keyed by the FLURRY_API_KEY string resource and logs a page
        // view each time the fragment starts. onStop ends the session, so the two calls must stay
        // paired.
        FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onPageView();

    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Static fields outlive the fragment, so clearing the context and views here stops them
        // holding the destroyed view hierarchy and its activity. Afterwards, updateUi skips the
        // total because textV is null.
        mContext = null;
        textDayOne = textDayTwo = textDayThree = textDayFour = textDayFive = textDaySix = textDaySeven = null;
        textUnlockMsg = text2 = textV = textTday = txtToday = null;
        textDayOneMinutes = textDayTwoMinutes = textDayThreeMinutes = textDayFourMinutes = null;
        textDayFiveMinutes = textDaySixMinutes = textDaySevenMinutes = textUnlockCount = txtFitWalkingTime = null;
        pb1 = pb2 = pb3 = pb4 = pb5 = pb6 = pb7 = null;
        l1 = frame = frameScreenLock = frameFitScreen = null;
        imgLeftArrow = imgRightArrow = null;
        layoutDays1 = layoutDays2 = layoutDays3 = layoutDays4 = layoutDays5 = layoutDays6 = layoutDays7 = null;
        viewDays1 = viewDays2 = viewDays3 = viewDays4 = viewDays5 = viewDays6 = null;
        f1 = null;
    }

}

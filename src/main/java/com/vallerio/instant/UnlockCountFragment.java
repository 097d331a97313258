/*
 * Shows a screen-unlock tab with two parts: today's unlock count, read from shared preferences,
 * and a seven-row bar list covering today and the six days before it, built from rows of the
 * historyrecord table. onCreateView finds every view, may embed an hourly chart child fragment,
 * and then calls loadUnlockData. loadUnlockData queries the database, files each row under its
 * weekday, and passes the weekday-indexed arrays to bindWeekDays, which lays out the rows newest
 * first. While the fragment is resumed, a local broadcast with action local_receiver triggers a
 * full reload, and onResume itself refreshes only today's count. The view fields are assigned in
 * onCreateView before its first load, and any load that runs without them throws inside the catch
 * in loadUnlockData.
 */
package com.vallerio.instant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.TrackerDatabase;
import app.oem.SharedPrefs;

import com.vallerio.dashboard.HourlyChartFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Show screen Unlock count tab
 */
public class UnlockCountFragment extends Fragment {

    /**
     * Layout inflated in onCreateView. Every other view field is looked up inside it.
     */
    View rootView;
    /**
     * Host activity captured in onCreateView. onResume, onPause and the receiver use it as their
     * Context for preferences, resources and LocalBroadcastManager, so onCreateView must have run
     * before any of them.
     */
    Context activity;
    /**
     * Created in onCreateView and read for the SCREEN_UNLOCK_COUNT key, with "0" as the fallback
     * text.
     */
    SharedPrefs preferences;
    /**
     * todayLabel shows the current weekday name in upper case. unlockCountText shows today's
     * stored count, and loadUnlockData and onResume both use its null check to tell whether the
     * views have been found yet.
     */
    TextView todayLabel,
            unlockCountText;
    /**
     * Containers for rows two to seven. bindWeekDays hides a container when that day's count is
     * "0". Row one has no field here because it is never hidden.
     */
    RelativeLayout dayTwoLayout,
            dayThreeLayout,
            dayFourLayout,
            dayFiveLayout,
            daySixLayout,
            daySevenLayout;
    /**
     * Bars for rows one (today) to seven (six days back). Each one is set to that day's percent
     * value parsed as an int.
     */
    ProgressBar dayOneProgress,
            dayTwoProgress,
            dayThreeProgress,
            dayFourProgress,
            dayFiveProgress,
            daySixProgress,
            daySevenProgress;
    /**
     * dayOneView to daySixView are toggled together with the next row's container: dayOneView with
     * row two, dayTwoView with row three, and so on up to daySixView with row seven. graphDivider
     * is only looked up when the hourly chart is shown.
     */
    View dayOneView,
            dayTwoView,
            dayThreeView,
            dayFourView,
            dayFiveView,
            daySixView,
            graphDivider;
    /**
     * Row captions. Row one always gets the today string, and rows two to seven get names from the
     * week_name array. unlockCountTitle is the heading set next to today's count.
     */
    TextView dayOneLabel,
            dayTwoLabel,
            dayThreeLabel,
            dayFourLabel,
            dayFiveLabel,
            daySixLabel,
            daySevenLabel,
            unlockCountTitle;
    /**
     * Count text for each row, copied as-is from the unlock_count column, or "0" when that day has
     * no row.
     */
    TextView dayOneUnlocks, dayTwoUnlocks, dayThreeUnlocks, dayFourUnlocks, dayFiveUnlocks, daySixUnlocks, daySevenUnlocks;
    /**
     * Container for the hourly chart. It is only looked up and made visible when
     * SplashActivity.showGraph is set, and stays null otherwise.
     */
    LinearLayout lineGraphLayout;
    // Same instance is registered in onResume and unregistered in onPause
    private final RefreshReceiver refReceiver = new RefreshReceiver();

    public UnlockCountFragment() {
        // Required empty public constructor
    }

    /**
     * Refreshes the whole tab. It writes today's count, builds a WHERE clause for the seven dates
     * from today back six days, and reads the matching historyrecord rows into two seven-slot
     * arrays indexed by weekday (Sunday first). It then sets the weekday label and hands the
     * arrays to bindWeekDays. onCreateView calls it, and RefreshReceiver calls it again on each
     * broadcast.
     */
    public void loadUnlockData(Context context) {

        // This null check protects only these two writes. Every later view write sits inside the
        // try below instead.
        if (unlockCountText != null) {
            unlockCountText.setText(preferences.getString(context, "SCREEN_UNLOCK_COUNT", "0"));
            unlockCountTitle.setText(activity.getResources().getString(R.string.todays_unlock_count));
        }
        // Accumulates the clause across the loop. For i = 0 (today) through 6 (six days back) it
        // yields seven terms, such as date like 'D0' or date like 'D1' ... or date like 'D6'.
        String where = "";
        int i;
        for (i = 0; i <= 6; i++) {
            // A fresh Calendar on each pass means every offset is taken from now rather than
            // stacking on the previous pass.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // Subtracting through DAY_OF_YEAR lets Calendar roll over month and year boundaries:
            // one day before January 1 gives December 31 of the year before.
            c.add(Calendar.DAY_OF_YEAR, -i);
            // A row only matches when its date column holds exactly this formatted text, because
            // the terms add no wildcards of their own. The parse inside the loop below uses the
            // same formatter.
            String formattedDate = MyInstant.dateFormat
                    .format(c.getTimeInMillis());

            // Only the first term leaves out the leading or, which keeps the joined clause valid
            // SQL.
            if (i == 0) {
                where = where + "date like '" + formattedDate + "'";
            } else {
                where = where + " or date like '" + formattedDate + "'";
            }
        }
        // Every failure from here on is caught and printed, including parse errors, unexpected
        // cursor data and views not yet found. The screen then keeps whatever it showed before.
        try {

            // Opens the MyDB database at version 1 through the helper. The cursor, the database
            // and the helper are closed once all rows are read.
            TrackerDatabase myDbHelper = new TrackerDatabase(context, "MyDB",
                    null, 1);
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            // Returns only rows whose date equals one of the seven days, so older history never
            // reaches the arrays.
            Cursor cursor = db.rawQuery("SELECT * from historyrecord WHERE "
                    + where + ";", null);
            // Column positions are looked up by name once and reused for every row.
            Integer unlockIndex = cursor.getColumnIndex("unlock_count");
            Integer percentIndex = cursor.getColumnIndex("percent");
            Integer dateIndex = cursor.getColumnIndex("date");
            // Slot k holds the value for Calendar weekday k + 1, so index 0 is Sunday and index 6
            // is Saturday. A day with no row keeps "0", which bindWeekDays treats as no data and
            // hides.
            String[] unlockCounts = {"0", "0", "0", "0", "0", "0", "0"};
            String[] percent = {"0", "0", "0", "0", "0", "0", "0"};
            // moveToFirst returns false on an empty result, which leaves both arrays all "0" and
            // hides every row except today's.
            if (cursor.moveToFirst()) {
                do {
                    // Parsing the stored text back into a date is what yields the row's weekday.
                    Date myDate = MyInstant.dateFormat.parse(cursor
                            .getString(dateIndex));
                    Calendar c = Calendar.getInstance();
                    c.setTime(myDate);
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day - 1 gives the slot.
                    // Because the seven dates are consecutive, each weekday appears at most once.
                    // If two rows share a date, the later one overwrites the earlier in both
                    // arrays.
                    int day = c.get(Calendar.DAY_OF_WEEK);
                    unlockCounts[day - 1] = cursor.getString(unlockIndex);
                    percent[day - 1] = cursor.getString(percentIndex);
                } while (cursor.moveToNext());
            }
            // Closes the cursor before its database, and then the helper.
            cursor.close();
            db.close();
            myDbHelper.close();
            // Reads today's weekday again from a new Calendar. bindWeekDays uses it to decide
            // which slot is today and which slots hold the older days.
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            String[] days = context.getResources()
                    .getStringArray(R.array.week_name);
            // The index assumes week_name lists seven names starting with Sunday, the same order
            // as the DAY_OF_WEEK - 1 slots used for the arrays.
            todayLabel.setText("" + days[dayOfWeek - 1].toUpperCase());
            // The weekday is passed as its decimal text, "1" to "7", which is the form the
            // branches in bindWeekDays compare against.
            bindWeekDays(context, String.valueOf(dayOfWeek), unlockCounts, percent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * in this method we binds week days with bar chart
     *
     * @param dayOfWeek today
     * @param unlockCounts unlock count per day
     * @param percent   used of percent
     */
    public void bindWeekDays(Context context, String dayOfWeek, String[] unlockCounts,
                             String[] percent) {
        // Row one always shows today. Each of rows two to seven steps back one weekday, wrapping
        // from index 0 (Sunday) to index 6 (Saturday). Each branch below hard-codes that order for
        // one weekday. A dayOfWeek other than "1" to "7" matches no branch and leaves every row as
        // it was.
        String[] days = context.getResources().getStringArray(R.array.week_name);
        // Row one's caption is this fixed string rather than a weekday name from the array.
        String today = context.getResources().getString(R.string.today);

        // Today is index 0, so the rows read indexes 0, 6, 5, 4, 3, 2, 1: today, then the Saturday
        // before it, and back day by day to Monday.
        if (dayOfWeek.equals("1")) {//Sunday
            // Row one's container is never hidden, so today is shown even when its count is "0".
            dayOneLabel.setText(today);
            dayOneUnlocks.setText(unlockCounts[0]);
            // parseInt throws on a non-numeric or null percent. The exception propagates to the
            // catch in loadUnlockData, and any rows this call has not yet reached keep their
            // earlier state.
            dayOneProgress.setProgress(Integer.parseInt(percent[0]));
            // Only the exact text "0" hides a row. The comparison ignores case but not spacing or
            // leading zeros, so "00" would still be shown. Each row is checked on its own, so a
            // hidden row can sit between two visible ones.
            if (unlockCounts[6].equalsIgnoreCase("0")) {
                dayOneView.setVisibility(View.GONE);
                dayTwoLayout.setVisibility(View.GONE);
            } else {
                // Showing a row sets both views back to VISIBLE, because an earlier refresh may
                // have hidden them.
                dayOneView.setVisibility(View.VISIBLE);
                dayTwoLayout.setVisibility(View.VISIBLE);
                dayTwoLabel.setText(days[6]);
                dayTwoUnlocks.setText(unlockCounts[6]);
                dayTwoProgress.setProgress(Integer.parseInt(percent[6]));
            }
            if (unlockCounts[5].equalsIgnoreCase("0")) {
                dayTwoView.setVisibility(View.GONE);
                dayThreeLayout.setVisibility(View.GONE);
            } else {
                dayTwoView.setVisibility(View.VISIBLE);
                dayThreeLayout.setVisibility(View.VISIBLE);
                dayThreeLabel.setText(days[5]);
                dayThreeUnlocks.setText(unlockCounts[5]);
                dayThreeProgress.setProgress(Integer.parseInt(percent[5]));
            }
            if (unlockCounts[4].equalsIgnoreCase("0")) {
                dayThreeView.setVisibility(View.GONE);
                dayFourLayout.setVisibility(View.GONE);
            } else {
                dayThreeView.setVisibility(View.VISIBLE);
                dayFourLayout.setVisibility(View.VISIBLE);
                dayFourLabel.setText(days[4]);
                dayFourUnlocks.setText(unlockCounts[4]);
                dayFourProgress.setProgress(Integer.parseInt(percent[4]));
            }
            if (unlockCounts[3].equalsIgnoreCase("0")) {
                dayFourView.setVisibility(View.GONE);
                dayFiveLayout.setVisibility(View.GONE);
            } else {
                dayFourView.setVisibility(View.VISIBLE);
                dayFiveLayout.setVisibility(View.VISIBLE);
                dayFiveLabel.setText(days[3]);
                dayFiveUnlocks.setText(unlockCounts[3]);
                dayFiveProgress.setProgress(Integer.parseInt(percent[3]));
            }
            if (unlockCounts[2].equalsIgnoreCase("0")) {
                dayFiveView.setVisibility(View.GONE);
                daySixLayout.setVisibility(View.GONE);
            } else {
                dayFiveView.setVisibility(View.VISIBLE);
                daySixLayout.setVisibility(View.VISIBLE);
                daySixLabel.setText(days[2]);
                daySixUnlocks.setText(unlockCounts[2]);
                daySixProgress.setProgress(Integer.parseInt(percent[2]));
            }
            if (unlockCounts[1].equalsIgnoreCase("0")) {
                daySixView.setVisibility(View.GONE);
                daySevenLayout.setVisibility(View.GONE);
            } else {
                daySixView.setVisibility(View.VISIBLE);
                daySevenLayout.setVisibility(View.VISIBLE);
                daySevenLabel.setText(days[1]);
                daySevenUnlocks.setText(unlockCounts[1]);
                daySevenProgress.setProgress(Integer.parseInt(percent[1]));
            }
        } else if (dayOfWeek.equals("2")) {//Monday

            // Monday is index 1, so the rows read 1, 0, 6, 5, 4, 3, 2. Row two is the Sunday
            // before, and row three wraps around to the Saturday before that.
            dayOneLabel.setText(today);
            dayOneUnlocks.setText(unlockCounts[1]);
            dayOneProgress.setProgress(Integer.parseInt(percent[1]));
            if (unlockCounts[0].equalsIgnoreCase("0")) {
                dayOneView.setVisibility(View.GONE);
                dayTwoLayout.setVisibility(View.GONE);
            } else {
                dayOneView.setVisibility(View.VISIBLE);
                dayTwoLayout.setVisibility(View.VISIBLE);
                dayTwoLabel.setText(days[0]);
                dayTwoUnlocks.setText(unlockCounts[0]);
                dayTwoProgress.setProgress(Integer.parseInt(percent[0]));
            }
            if (unlockCounts[6].equalsIgnoreCase("0")) {
                dayTwoView.setVisibility(View.GONE);
                dayThreeLayout.setVisibility(View.GONE);
            } else {
                dayTwoView.setVisibility(View.VISIBLE);
                dayThreeLayout.setVisibility(View.VISIBLE);
                dayThreeLabel.setText(days[6]);
                dayThreeUnlocks.setText(unlockCounts[6]);
                dayThreeProgress.setProgress(Integer.parseInt(percent[6]));
            }
            if (unlockCounts[5].equalsIgnoreCase("0")) {
                dayThreeView.setVisibility(View.GONE);
                dayFourLayout.setVisibility(View.GONE);
            } else {
                dayThreeView.setVisibility(View.VISIBLE);
                dayFourLayout.setVisibility(View.VISIBLE);
                dayFourLabel.setText(days[5]);
                dayFourUnlocks.setText(unlockCounts[5]);
                dayFourProgress.setProgress(Integer.parseInt(percent[5]));
            }
            if (unlockCounts[4].equalsIgnoreCase("0")) {
                dayFourView.setVisibility(View.GONE);
                dayFiveLayout.setVisibility(View.GONE);
            } else {
                dayFourView.setVisibility(View.VISIBLE);
                dayFiveLayout.setVisibility(View.VISIBLE);
                dayFiveLabel.setText(days[4]);
                dayFiveUnlocks.setText(unlockCounts[4]);
                dayFiveProgress.setProgress(Integer.parseInt(percent[4]));
            }
            if (unlockCounts[3].equalsIgnoreCase("0")) {
                dayFiveView.setVisibility(View.GONE);
                daySixLayout.setVisibility(View.GONE);
            } else {
                dayFiveView.setVisibility(View.VISIBLE);
                daySixLayout.setVisibility(View.VISIBLE);
                daySixLabel.setText(days[3]);
                daySixUnlocks.setText(unlockCounts[3]);
                daySixProgress.setProgress(Integer.parseInt(percent[3]));
            }
            if (unlockCounts[2].equalsIgnoreCase("0")) {
                daySixView.setVisibility(View.GONE);
                daySevenLayout.setVisibility(View.GONE);
            } else {
                daySixView.setVisibility(View.VISIBLE);
                daySevenLayout.setVisibility(View.VISIBLE);
                daySevenLabel.setText(days[2]);
                daySevenUnlocks.setText(unlockCounts[2]);
                daySevenProgress.setProgress(Integer.parseInt(percent[2]));
            }
        } else if (dayOfWeek.equals("3")) {//Tuesday

            // Tuesday is index 2, so the rows read 2, 1, 0, 6, 5, 4, 3. The wrap from Sunday to
            // Saturday comes between rows three and four.
            dayOneLabel.setText(today);
            dayOneUnlocks.setText(unlockCounts[2]);
            dayOneProgress.setProgress(Integer.parseInt(percent[2]));
            if (unlockCounts[1].equalsIgnoreCase("0")) {
                dayOneView.setVisibility(View.GONE);
                dayTwoLayout.setVisibility(View.GONE);
            } else {
                dayOneView.setVisibility(View.VISIBLE);
                dayTwoLayout.setVisibility(View.VISIBLE);
                dayTwoLabel.setText(days[1]);
                dayTwoUnlocks.setText(unlockCounts[1]);
                dayTwoProgress.setProgress(Integer.parseInt(percent[1]));
            }
            if (unlockCounts[0].equalsIgnoreCase("0")) {
                dayTwoView.setVisibility(View.GONE);
                dayThreeLayout.setVisibility(View.GONE);
            } else {
                dayTwoView.setVisibility(View.VISIBLE);
                dayThreeLayout.setVisibility(View.VISIBLE);
                dayThreeLabel.setText(days[0]);
                dayThreeUnlocks.setText(unlockCounts[0]);
                dayThreeProgress.setProgress(Integer.parseInt(percent[0]));
            }
            if (unlockCounts[6].equalsIgnoreCase("0")) {
                dayThreeView.setVisibility(View.GONE);
                dayFourLayout.setVisibility(View.GONE);
            } else {
                dayThreeView.setVisibility(View.VISIBLE);
                dayFourLayout.setVisibility(View.VISIBLE);
                dayFourLabel.setText(days[6]);
                dayFourUnlocks.setText(unlockCounts[6]);
                dayFourProgress.setProgress(Integer.parseInt(percent[6]));
            }
            if (unlockCounts[5].equalsIgnoreCase("0")) {
                dayFourView.setVisibility(View.GONE);
                dayFiveLayout.setVisibility(View.GONE);
            } else {
                dayFourView.setVisibility(View.VISIBLE);
                dayFiveLayout.setVisibility(View.VISIBLE);
                dayFiveLabel.setText(days[5]);
                dayFiveUnlocks.setText(unlockCounts[5]);
                dayFiveProgress.setProgress(Integer.parseInt(percent[5]));
            }
            if (unlockCounts[4].equalsIgnoreCase("0")) {
                dayFiveView.setVisibility(View.GONE);
                daySixLayout.setVisibility(View.GONE);
            } else {
                dayFiveView.setVisibility(View.VISIBLE);
                daySixLayout.setVisibility(View.VISIBLE);
                daySixLabel.setText(days[4]);
                daySixUnlocks.setText(unlockCounts[4]);
                daySixProgress.setProgress(Integer.parseInt(percent[4]));
            }
            if (unlockCounts[3].equalsIgnoreCase("0")) {
                daySixView.setVisibility(View.GONE);
                daySevenLayout.setVisibility(View.GONE);
            } else {
                daySixView.setVisibility(View.VISIBLE);
                daySevenLayout.setVisibility(View.VISIBLE);
                daySevenLabel.setText(days[3]);
                daySevenUnlocks.setText(unlockCounts[3]);
                daySevenProgress.setProgress(Integer.parseInt(percent[3]));
            }
        } else if (dayOfWeek.equals("4")) {//Wednesday

            // Wednesday is index 3, so the rows read 3, 2, 1, 0, 6, 5, 4. Row four is the Sunday
            // three days back, and row five wraps to Saturday.
            dayOneLabel.setText(today);
            dayOneUnlocks.setText(unlockCounts[3]);
            dayOneProgress.setProgress(Integer.parseInt(percent[3]));
            if (unlockCounts[2].equalsIgnoreCase("0")) {
                dayOneView.setVisibility(View.GONE);
                dayTwoLayout.setVisibility(View.GONE);
            } else {
                dayOneView.setVisibility(View.VISIBLE);
                dayTwoLayout.setVisibility(View.VISIBLE);
                dayTwoLabel.setText(days[2]);
                dayTwoUnlocks.setText(unlockCounts[2]);
                dayTwoProgress.setProgress(Integer.parseInt(percent[2]));
            }
            if (unlockCounts[1].equalsIgnoreCase("0")) {
                dayTwoView.setVisibility(View.GONE);
                dayThreeLayout.setVisibility(View.GONE);
            } else {
                dayTwoView.setVisibility(View.VISIBLE);
                dayThreeLayout.setVisibility(View.VISIBLE);
                dayThreeLabel.setText(days[1]);
                dayThreeUnlocks.setText(unlockCounts[1]);
                dayThreeProgress.setProgress(Integer.parseInt(percent[1]));
            }
            if (unlockCounts[0].equalsIgnoreCase("0")) {
                dayThreeView.setVisibility(View.GONE);
                dayFourLayout.setVisibility(View.GONE);
            } else {
                dayThreeView.setVisibility(View.VISIBLE);
                dayFourLayout.setVisibility(View.VISIBLE);
                dayFourLabel.setText(days[0]);
                dayFourUnlocks.setText(unlockCounts[0]);
                dayFourProgress.setProgress(Integer.parseInt(percent[0]));
            }
            if (unlockCounts[6].equalsIgnoreCase("0")) {
                dayFourView.setVisibility(View.GONE);
                dayFiveLayout.setVisibility(View.GONE);
            } else {
                dayFourView.setVisibility(View.VISIBLE);
                dayFiveLayout.setVisibility(View.VISIBLE);
                dayFiveLabel.setText(days[6]);
                dayFiveUnlocks.setText(unlockCounts[6]);
                dayFiveProgress.setProgress(Integer.parseInt(percent[6]));
            }
            if (unlockCounts[5].equalsIgnoreCase("0")) {
                dayFiveView.setVisibility(View.GONE);
                daySixLayout.setVisibility(View.GONE);
            } else {
                dayFiveView.setVisibility(View.VISIBLE);
                daySixLayout.setVisibility(View.VISIBLE);
                daySixLabel.setText(days[5]);
                daySixUnlocks.setText(unlockCounts[5]);
                daySixProgress.setProgress(Integer.parseInt(percent[5]));
            }
            if (unlockCounts[4].equalsIgnoreCase("0")) {
                daySixView.setVisibility(View.GONE);
                daySevenLayout.setVisibility(View.GONE);
            } else {
                daySixView.setVisibility(View.VISIBLE);
                daySevenLayout.setVisibility(View.VISIBLE);
                daySevenLabel.setText(days[4]);
                daySevenUnlocks.setText(unlockCounts[4]);
                daySevenProgress.setProgress(Integer.parseInt(percent[4]));
            }
        } else if (dayOfWeek.equals("5")) {//Thursday

            // Thursday is index 4, so the rows read 4, 3, 2, 1, 0, 6, 5. Only rows six and seven
            // come from the previous calendar week.
            dayOneLabel.setText(today);
            dayOneUnlocks.setText(unlockCounts[4]);
            dayOneProgress.setProgress(Integer.parseInt(percent[4]));
            if (unlockCounts[3].equalsIgnoreCase("0")) {
                dayOneView.setVisibility(View.GONE);
                dayTwoLayout.setVisibility(View.GONE);
            } else {
                dayOneView.setVisibility(View.VISIBLE);
                dayTwoLayout.setVisibility(View.VISIBLE);
                dayTwoLabel.setText(days[3]);
                dayTwoUnlocks.setText(unlockCounts[3]);
                dayTwoProgress.setProgress(Integer.parseInt(percent[3]));
            }
            if (unlockCounts[2].equalsIgnoreCase("0")) {
                dayTwoView.setVisibility(View.GONE);
                dayThreeLayout.setVisibility(View.GONE);
            } else {
                dayTwoView.setVisibility(View.VISIBLE);
                dayThreeLayout.setVisibility(View.VISIBLE);
                dayThreeLabel.setText(days[2]);
                dayThreeUnlocks.setText(unlockCounts[2]);
                dayThreeProgress.setProgress(Integer.parseInt(percent[2]));
            }
            if (unlockCounts[1].equalsIgnoreCase("0")) {
                dayThreeView.setVisibility(View.GONE);
                dayFourLayout.setVisibility(View.GONE);
            } else {
                dayThreeView.setVisibility(View.VISIBLE);
                dayFourLayout.setVisibility(View.VISIBLE);
                dayFourLabel.setText(days[1]);
                dayFourUnlocks.setText(unlockCounts[1]);
                dayFourProgress.setProgress(Integer.parseInt(percent[1]));
            }
            if (unlockCounts[0].equalsIgnoreCase("0")) {
                dayFourView.setVisibility(View.GONE);
                dayFiveLayout.setVisibility(View.GONE);
            } else {
                dayFourView.setVisibility(View.VISIBLE);
                dayFiveLayout.setVisibility(View.VISIBLE);
                dayFiveLabel.setText(days[0]);
                dayFiveUnlocks.setText(unlockCounts[0]);
                dayFiveProgress.setProgress(Integer.parseInt(percent[0]));
            }
            if (unlockCounts[6].equalsIgnoreCase("0")) {
                dayFiveView.setVisibility(View.GONE);
                daySixLayout.setVisibility(View.GONE);
            } else {
                dayFiveView.setVisibility(View.VISIBLE);
                daySixLayout.setVisibility(View.VISIBLE);
                daySixLabel.setText(days[6]);
                daySixUnlocks.setText(unlockCounts[6]);
                daySixProgress.setProgress(Integer.parseInt(percent[6]));
            }
            if (unlockCounts[5].equalsIgnoreCase("0")) {
                daySixView.setVisibility(View.GONE);
                daySevenLayout.setVisibility(View.GONE);
            } else {
                daySixView.setVisibility(View.VISIBLE);
                daySevenLayout.setVisibility(View.VISIBLE);
                daySevenLabel.setText(days[5]);
                daySevenUnlocks.setText(unlockCounts[5]);
                daySevenProgress.setProgress(Integer.parseInt(percent[5]));
            }
        } else if (dayOfWeek.equals("6")) {//Friday

            // Friday is index 5, so the rows read 5, 4, 3, 2, 1, 0, 6. Only row seven wraps, to
            // the Saturday six days back.
            dayOneLabel.setText(today);
            dayOneUnlocks.setText(unlockCounts[5]);
            dayOneProgress.setProgress(Integer.parseInt(percent[5]));
            if (unlockCounts[4].equalsIgnoreCase("0")) {
                dayOneView.setVisibility(View.GONE);
                dayTwoLayout.setVisibility(View.GONE);
            } else {
                dayOneView.setVisibility(View.VISIBLE);
                dayTwoLayout.setVisibility(View.VISIBLE);
                dayTwoLabel.setText(days[4]);
                dayTwoUnlocks.setText(unlockCounts[4]);
                dayTwoProgress.setProgress(Integer.parseInt(percent[4]));
            }
            if (unlockCounts[3].equalsIgnoreCase("0")) {
                dayTwoView.setVisibility(View.GONE);
                dayThreeLayout.setVisibility(View.GONE);
            } else {
                dayTwoView.setVisibility(View.VISIBLE);
                dayThreeLayout.setVisibility(View.VISIBLE);
                dayThreeLabel.setText(days[3]);
                dayThreeUnlocks.setText(unlockCounts[3]);
                dayThreeProgress.setProgress(Integer.parseInt(percent[3]));
            }
            if (unlockCounts[2].equalsIgnoreCase("0")) {
                dayThreeView.setVisibility(View.GONE);
                dayFourLayout.setVisibility(View.GONE);
            } else {
                dayThreeView.setVisibility(View.VISIBLE);
                dayFourLayout.setVisibility(View.VISIBLE);
                dayFourLabel.setText(days[2]);
                dayFourUnlocks.setText(unlockCounts[2]);
                dayFourProgress.setProgress(Integer.parseInt(percent[2]));
            }
            if (unlockCounts[1].equalsIgnoreCase("0")) {
                dayFourView.setVisibility(View.GONE);
                dayFiveLayout.setVisibility(View.GONE);
            } else {
                dayFourView.setVisibility(View.VISIBLE);
                dayFiveLayout.setVisibility(View.VISIBLE);
                dayFiveLabel.setText(days[1]);
                dayFiveUnlocks.setText(unlockCounts[1]);
                dayFiveProgress.setProgress(Integer.parseInt(percent[1]));
            }
            if (unlockCounts[0].equalsIgnoreCase("0")) {
                dayFiveView.setVisibility(View.GONE);
                daySixLayout.setVisibility(View.GONE);
            } else {
                dayFiveView.setVisibility(View.VISIBLE);
                daySixLayout.setVisibility(View.VISIBLE);
                daySixLabel.setText(days[0]);
                daySixUnlocks.setText(unlockCounts[0]);
                daySixProgress.setProgress(Integer.parseInt(percent[0]));
            }
            if (unlockCounts[6].equalsIgnoreCase("0")) {
                daySixView.setVisibility(View.GONE);
                daySevenLayout.setVisibility(View.GONE);
            } else {
                daySixView.setVisibility(View.VISIBLE);
                daySevenLayout.setVisibility(View.VISIBLE);
                daySevenLabel.setText(days[6]);
                daySevenUnlocks.setText(unlockCounts[6]);
                daySevenProgress.setProgress(Integer.parseInt(percent[6]));
            }
        } else if (dayOfWeek.equals("7")) {//Saturday

            // Saturday is index 6, so the rows read 6, 5, 4, 3, 2, 1, 0 with no wrap. Row seven is
            // the Sunday six days back.
            dayOneLabel.setText(today);
            dayOneUnlocks.setText(unlockCounts[6]);
            dayOneProgress.setProgress(Integer.parseInt(percent[6]));
            if (unlockCounts[5].equalsIgnoreCase("0")) {
                dayOneView.setVisibility(View.GONE);
                dayTwoLayout.setVisibility(View.GONE);
            } else {
                dayOneView.setVisibility(View.VISIBLE);
                dayTwoLayout.setVisibility(View.VISIBLE);
                dayTwoLabel.setText(days[5]);
                dayTwoUnlocks.setText(unlockCounts[5]);
                dayTwoProgress.setProgress(Integer.parseInt(percent[5]));
            }
            if (unlockCounts[4].equalsIgnoreCase("0")) {
                dayTwoView.setVisibility(View.GONE);
                dayThreeLayout.setVisibility(View.GONE);
            } else {
                dayTwoView.setVisibility(View.VISIBLE);
                dayThreeLayout.setVisibility(View.VISIBLE);
                dayThreeLabel.setText(days[4]);
                dayThreeUnlocks.setText(unlockCounts[4]);
                dayThreeProgress.setProgress(Integer.parseInt(percent[4]));
            }
            if (unlockCounts[3].equalsIgnoreCase("0")) {
                dayThreeView.setVisibility(View.GONE);
                dayFourLayout.setVisibility(View.GONE);
            } else {
                dayThreeView.setVisibility(View.VISIBLE);
                dayFourLayout.setVisibility(View.VISIBLE);
                dayFourLabel.setText(days[3]);
                dayFourUnlocks.setText(unlockCounts[3]);
                dayFourProgress.setProgress(Integer.parseInt(percent[3]));
            }
            if (unlockCounts[2].equalsIgnoreCase("0")) {
                dayFourView.setVisibility(View.GONE);
                dayFiveLayout.setVisibility(View.GONE);
            } else {
                dayFourView.setVisibility(View.VISIBLE);
                dayFiveLayout.setVisibility(View.VISIBLE);
                dayFiveLabel.setText(days[2]);
                dayFiveUnlocks.setText(unlockCounts[2]);
                dayFiveProgress.setProgress(Integer.parseInt(percent[2]));
            }
            if (unlockCounts[1].equalsIgnoreCase("0")) {
                dayFiveView.setVisibility(View.GONE);
                daySixLayout.setVisibility(View.GONE);
            } else {
                dayFiveView.setVisibility(View.VISIBLE);
                daySixLayout.setVisibility(View.VISIBLE);
                daySixLabel.setText(days[1]);
                daySixUnlocks.setText(unlockCounts[1]);
                daySixProgress.setProgress(Integer.parseInt(percent[1]));
            }
            // Row seven, the oldest day in the window, follows the same "0" rule as every other
            // row after today.
            if (unlockCounts[0].equalsIgnoreCase("0")) {
                daySixView.setVisibility(View.GONE);
                daySevenLayout.setVisibility(View.GONE);
            } else {
                daySixView.setVisibility(View.VISIBLE);
                daySevenLayout.setVisibility(View.VISIBLE);
                daySevenLabel.setText(days[0]);
                daySevenUnlocks.setText(unlockCounts[0]);
                daySevenProgress.setProgress(Integer.parseInt(percent[0]));
            }
        }
    }

    /**
     * Inflates the tab, captures the activity and a preferences object, embeds the hourly chart
     * when it is enabled, finds every row view, and then runs the first load. The load comes after
     * every findViewById because bindWeekDays writes to those fields without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_unlock_count, container,
                false);
        activity = getActivity();
        preferences = new SharedPrefs();
        // Assigned early. loadUnlockData and onResume treat a non-null value here as the sign that
        // the views have been found.
        unlockCountText = (TextView) rootView.findViewById(R.id.txt1);
        // The chart block runs only while the static SplashActivity.showGraph flag is set.
        // Otherwise the divider and the chart container keep the visibility given in the layout.
        if (SplashActivity.showGraph) {
            graphDivider = rootView.findViewById(R.id.view_device_grapph_devider);
            lineGraphLayout = (LinearLayout) rootView.findViewById(R.id.lineGraphLayout);
            graphDivider.setVisibility(View.VISIBLE);
            lineGraphLayout.setVisibility(View.VISIBLE);
            // The new chart replaces whatever fragment already sits in lineGraphFragmentTab, so
            // recreating this view never stacks two charts.
            HourlyChartFragment hourlyChartFragment = new HourlyChartFragment();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.lineGraphFragmentTab, hourlyChartFragment);
            // commitAllowingStateLoss lets the transaction go through even after the host has
            // saved its state, but the change can be lost if that saved state is later restored.
            fragmentTransaction.commitAllowingStateLoss();
        }
        // Bars are numbered one (today) to seven (oldest), matching the row order that
        // bindWeekDays fills.
        dayOneProgress = (ProgressBar) rootView.findViewById(R.id.pbar1);
        dayTwoProgress = (ProgressBar) rootView.findViewById(R.id.pbar2);
        dayThreeProgress = (ProgressBar) rootView.findViewById(R.id.pbar3);
        dayFourProgress = (ProgressBar) rootView.findViewById(R.id.pbar4);
        dayFiveProgress = (ProgressBar) rootView.findViewById(R.id.pbar5);
        daySixProgress = (ProgressBar) rootView.findViewById(R.id.pbar6);
        daySevenProgress = (ProgressBar) rootView.findViewById(R.id.pbar7);

        // Six views, one toggled with each of rows two to seven. Row one has none.
        dayOneView = rootView.findViewById(R.id.viewdays1);
        dayTwoView = rootView.findViewById(R.id.viewdays2);
        dayThreeView = rootView.findViewById(R.id.viewdays3);
        dayFourView = rootView.findViewById(R.id.viewdays4);
        dayFiveView = rootView.findViewById(R.id.viewdays5);
        daySixView = rootView.findViewById(R.id.viewdays6);

        RelativeLayout dayOneLayout = (RelativeLayout) rootView.findViewById(R.id.layoutDays1);
        dayTwoLayout = (RelativeLayout) rootView.findViewById(R.id.layoutDays2);
        dayThreeLayout = (RelativeLayout) rootView.findViewById(R.id.layoutDays3);
        dayFourLayout = (RelativeLayout) rootView.findViewById(R.id.layoutDays4);
        dayFiveLayout = (RelativeLayout) rootView.findViewById(R.id.layoutDays5);
        daySixLayout = (RelativeLayout) rootView.findViewById(R.id.layoutDays6);
        daySevenLayout = (RelativeLayout) rootView.findViewById(R.id.layoutDays7);
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);
        // Count text views for rows one to seven, filled from the unlock_count values.
        dayOneUnlocks = (TextView) rootView.findViewById(R.id.day_one_minutes);
        dayTwoUnlocks = (TextView) rootView.findViewById(R.id.day_two_minutes);
        dayThreeUnlocks = (TextView) rootView.findViewById(R.id.day_three_minutes);
        dayFourUnlocks = (TextView) rootView.findViewById(R.id.day_four_minutes);
        dayFiveUnlocks = (TextView) rootView.findViewById(R.id.day_five_minutes);
        daySixUnlocks = (TextView) rootView.findViewById(R.id.day_six_minutes);
        daySevenUnlocks = (TextView) rootView.findViewById(R.id.day_seven_minutes);
        unlockCountTitle = (TextView) rootView.findViewById(R.id.txt2);

        // Caption views for rows one to seven.
        dayOneLabel = (TextView) rootView.findViewById(R.id.day_one);
        dayTwoLabel = (TextView) rootView.findViewById(R.id.day_two);
        dayThreeLabel = (TextView) rootView.findViewById(R.id.day_three);
        dayFourLabel = (TextView) rootView.findViewById(R.id.day_four);
        dayFiveLabel = (TextView) rootView.findViewById(R.id.day_five);
        daySixLabel = (TextView) rootView.findViewById(R.id.day_six);
        daySevenLabel = (TextView) rootView.findViewById(R.id.day_seven);

        todayLabel = (TextView) rootView.findViewById(R.id.txtToday);
        LinearLayout mianLayout = (LinearLayout) rootView.findViewById(R.id.frame);

        // The first load runs here, once every field it writes to has been assigned.
        loadUnlockData(activity);
        // Loads the thin font from the app's assets and applies it only to today's count text,
        // after that text has been set.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Thin.ttf");
        unlockCountText.setTypeface(face);
        return rootView;
    }

    /**
     * Reloads the whole tab when a local broadcast arrives. The isAdded check skips the reload
     * once the fragment is no longer attached to its activity.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contxt, Intent intent) {
            if (isAdded())
                loadUnlockData(activity);
        }
    }

    @Override
    public void onPause() {
        // Unregisters the same instance that onResume registered, so broadcasts only refresh the
        // tab between onResume and onPause.
        super.onPause();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(refReceiver);
    }

    @Override
    public void onResume() {
        // Refreshes only today's count and its title. The weekly rows are reloaded only by
        // onCreateView or by a broadcast.
        super.onResume();
        if (unlockCountText != null) {
            unlockCountText.setText(preferences.getString(activity, "SCREEN_UNLOCK_COUNT", "0"));
            unlockCountTitle.setText(activity.getResources().getString(R.string.todays_unlock_count));
        }
        // Registered through LocalBroadcastManager, so only broadcasts with action local_receiver
        // sent through that manager inside this app reach the receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(refReceiver,
                new IntentFilter("local_receiver"));
    }
}

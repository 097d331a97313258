/*
 * Shows a seven-day device-usage dashboard inside a support Fragment. onCreateView binds every
 * widget into static fields, seeds the TimeRecord table with one zeroed row per weekday on first
 * run, and then calls updateUi. updateUi reads the total-minutes preference and the TimeRecord
 * rows, and hands minutes and percent arrays with Calendar's day of week to setDbValuesOnUi, which
 * lays days out from today backwards. The views, helpers and context are static, so the static
 * refresh methods only work after onCreateView has run. onResume starts ScreenService when needed,
 * and onStart/onStop open and close a Flurry session.
 */
package com.vallerio.dashboard;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.adapter.HistoryValuesAdapter;
import com.vallerio.database.My_SQliteHelper;
import com.vallerio.instant.GetCurrentMinutes;
import com.vallerio.instant.HistoryFragment;
import com.vallerio.instant.HistoryValues;
import com.vallerio.instant.R;
import com.vallerio.instant.ScreenOnReceiver;
import com.vallerio.instant.ScreenService;
import com.vallerio.receiver.Notification3hrBroadcast;
import com.vallerio.receiver.notificationBroadcastReciverReminder;
import com.vallerio.util.SharedPreferencesUtils;
import com.flurry.android.FlurryAgent;
import com.gc.materialdesign.views.ButtonFloat;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * Main Front Screen
 */

public class DashBoard_Instant extends Fragment {

	public static ButtonFloat fabButton;
	/**
	 * When this is 1, every updateUi call also reloads the history list through
	 * HistoryFragment.loadHistoryValues; the default 0 skips that reload.
	 */
	public static int FabButtonState = 0;
	boolean isScreenOn;
	private ScreenOnReceiver mReceiver;
	/**
	 * Public static, holding the unlock-count label from the most recent onCreateView; it shows
	 * SCREEN_UNLOCK_COUNT followed by the unlocks_today text.
	 */
	public static TextView textUnlockCount;
	/**
	 * Minute labels for the seven dashboard slots: slot one is today and each later slot is one
	 * day earlier, as assigned in setDbValuesOnUi.
	 */
	static TextView textDayOneMinutes, textDayTwoMinutes, textDayThreeMinutes,
			textDayFourMinutes, textDayFiveMinutes, textDaySixMinutes,
			textDaySevenMinutes;
	/**
	 * Day-name labels for the same slots; slot one gets the today string, the others names from
	 * the week_name array.
	 */
	static TextView textDayOne, textDayTwo, textDayThree, textDayFour,
			textDayFive, textDaySix, textDaySeven;
	static LinearLayout l1;
	static FrameLayout f1;
	static TextView text2;
	static TextView textUnlockMsg;
	static TextView textTday;

	/**
	 * Progress bars per slot, set from the percent column of the matching TimeRecord row.
	 */
	static ProgressBar pb1, pb2, pb3, pb4, pb5, pb6, pb7;
	/**
	 * Preference helper created in onCreateView; the static methods read through it, so they need
	 * onCreateView to have run first.
	 */
	static SharedPreferencesUtils spu;
	static GetCurrentMinutes getminute;

	private static HistoryValuesAdapter hAdapter;
	private static ArrayList<HistoryValues> historyData;
	private static ListView historyListView;

	long startMinutes = 0, endMinutes = 0, totalMinutes = 0;
	/**
	 * Shows the PREF_TOTAL_MINUTES preference; updateUi checks it for null before writing.
	 */
	static TextView textV;
	static TextView txtToday;
	static LinearLayout frameFitScreen, frame, frameScreenLock;
	/**
	 * Dividers in front of slots two to seven; viewDaysN is always shown or hidden together with
	 * layoutDays(N+1).
	 */
	static View viewDays1, viewDays2, viewDays3, viewDays4, viewDays5,
			viewDays6;
	/**
	 * Activity context saved in onCreateView; updateUi uses it to open the database and
	 * setDbValuesOnUi to load resources.
	 */
	static Context mContext;
	/**
	 * Rows for the seven slots; layoutDays1 (today) is never hidden, the others are hidden when
	 * their day's minutes string is "0".
	 */
	static RelativeLayout layoutDays1, layoutDays2, layoutDays3, layoutDays4,
			layoutDays5, layoutDays6, layoutDays7;

	static ImageView imgLeftArrow, imgRightArrow;

	static TextView txtFitWalkingTime;
	
	/**
	 * Builds the dashboard view; besides binding widgets it writes PREF_CURRENT_DATE, seeds
	 * TimeRecord on first run, refreshes the data and may schedule the reminder alarm, so these
	 * side effects repeat each time the view is recreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.dashboard_device_usage,
				container, false);
		// Helpers are recreated on every view creation, replacing the static references an earlier
		// instance left behind.
		spu = new SharedPreferencesUtils();
		getminute = new GetCurrentMinutes();
		
		historyData = new ArrayList<HistoryValues>();

		// Stores the day of the month as text, e.g. "15" on the 15th, rewritten each time the view
		// is created.
		String dateValue = String.valueOf(Calendar.getInstance().get(
				Calendar.DATE));
		spu.saveSharedPreferences(getActivity(), "PREF_CURRENT_DATE",
				dateValue);

		// Must be assigned before the first-run block and updateUi below, which both open the
		// database with it.
		mContext = getActivity();
		
		textV = (TextView) rootView.findViewById(R.id.txt1);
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
		
		frame = (LinearLayout) rootView.findViewById(R.id.frame);
		frameScreenLock = (LinearLayout) rootView.findViewById(R.id.frameScreenLock);
		frameFitScreen = (LinearLayout) rootView.findViewById(R.id.frameFitScreen);
		
		
		if (!spu.fechSharedPreferenesBoolean(getActivity(), "FILL_DATA", false)) {
			// if true means application is running for very first time so load
			// database 1st and after that set boolean to true which means data
			// is in db

			try {
				SQLiteOpenHelper helper = new My_SQliteHelper(mContext,
						"MyDB", null, 1);
				// Opening may run the helper's table creation when the database file does not
				// exist yet; any failure lands in the catch, which only prints the stack trace.
				SQLiteDatabase db = helper.getWritableDatabase();

				// One ContentValues object is reused; each pass overwrites all three keys before
				// insert, so every row gets its own day number.
				ContentValues row_BS = new ContentValues();

				// Inserts rows in day order 1 to 7, matching Calendar's numbering where 1 is
				// Sunday and 7 is Saturday; updateUi reads them back by position, so row index i-1
				// holds day i.
				for (int i = 1; i <= 7; i++) {
					row_BS.put("day", String.valueOf(i));
					row_BS.put("minutes", "0");
					row_BS.put("percent", "0");
					db.insert("TimeRecord", null, row_BS);
				}

				// The database and helper are closed here rather than kept; updateUi reopens them
				// on each refresh.
				db.close();
				helper.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// finally data is entered in db
			spu.saveSharedPreferencesBoolean(getActivity(), "FILL_DATA", true);

		}
	
		// Runs after all views are bound, since setDbValuesOnUi writes straight into the static
		// fields.
		updateUi();
		Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
		// The Light face is applied to the two headline labels.
		Typeface bold_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");  
		textV.setTypeface(bold_font);
		textUnlockCount.setTypeface(bold_font);
		// Shows "0" before the unlocks_today text when no count has been stored.
		textUnlockCount.setText(spu.fechSharedPreferenes(mContext,"SCREEN_UNLOCK_COUNT","0")
				+ " " + getString(R.string.unlocks_today));
		
		// When this check passes, the flag is saved as "1" and the reminder alarm is scheduled
		// with the activity context.
		if (spu.fechSharedPreferenes(mContext, "REPEAT_ALARM_ONCE","0") == "0") {
			spu.saveSharedPreferences(mContext, "REPEAT_ALARM_ONCE", "1");
			Context context = getActivity();
			setDailyRepeateAlarm(context);
		}

		
		return rootView;
	}

	/**
	 * Schedules a wall-clock alarm that wakes the device and broadcasts to
	 * Notification3hrBroadcast, first at the current time and then every 10,800,000 ms (3 × 60 ×
	 * 60 × 1000, three hours). Request code 0 and flags 0 make the PendingIntent equal to any
	 * earlier one for the same receiver, so setRepeating replaces that alarm instead of adding a
	 * second. Failures are logged under the "alarm" tag.
	 */
	private void set3hrRepeatAlarm(Context context) {
		Log.e("alarm", "3hr alarm");

		try {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, Notification3hrBroadcast.class);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			long selectedFrequency = 10800000l;
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() , selectedFrequency, alarmIntent);
			
		} catch (Exception e) {
			Log.e("alarm", e.toString());
		}

	}

	/**
	 * Reschedules the reminder broadcast to notificationBroadcastReciverReminder. The interval
	 * comes from SPINNER_REMINDER_FREQUENCY, defaulting to 86,400,000 ms (24 × 60 × 60 × 1000, one
	 * day); the first alarm fires one interval from now, so with the default it fires at this time
	 * tomorrow, then repeats at that spacing with RTC_WAKEUP. Any exception is logged and
	 * swallowed.
	 */
	public void setDailyRepeateAlarm(Context context) {
		Log.e("alarm", "alarm");

		try {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context,	notificationBroadcastReciverReminder.class);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			// Cancels an earlier alarm built from an equal PendingIntent (same receiver class,
			// request code 0); the three-hour alarm targets another receiver and is untouched.
			if (alarmMgr != null)
				alarmMgr.cancel(alarmIntent);
			long selectedFrequency = spu.fechSharedPreferenesLong(context,
					"SPINNER_REMINDER_FREQUENCY",
					86400000L);
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + selectedFrequency,
					selectedFrequency, alarmIntent);
		} catch (Exception e) {
			Log.e("alarm", e.toString());
		}
	}
	
	/**
	 * Static refresh that rewrites the dashboard from storage without a fragment instance, but
	 * through the static views, spu and mContext, so it depends on onCreateView having assigned
	 * them. Every exception inside the try ends in the empty catch, so a read or display failure
	 * leaves the previous values on screen.
	 */
	public static void updateUi() {

		if (textV != null) {
			// Shown as a plain number, e.g. "42" when PREF_TOTAL_MINUTES holds 42, or "0" when
			// unset.
			textV.setText("" + spu.fechSharedPreferenesLong(mContext, "PREF_TOTAL_MINUTES", 0l));
		}
		
		try {
			// Name MyDB and version 1 match the seeding block in onCreateView, so both open the
			// same database.
			SQLiteOpenHelper helper = new My_SQliteHelper(mContext,	"MyDB", null, 1);
			SQLiteDatabase db = helper.getWritableDatabase();
			// Reads all rows with no ORDER BY; the arrays below are filled by position, so the
			// result order is taken to be the insertion order, day 1 to day 7.
			Cursor cr = db.query("TimeRecord", null, null, null, null,null, null);

			Integer cindex1, cindex2, cindex0;
			cindex0 = Integer.valueOf(cr.getColumnIndex("day"));
			cindex1 = Integer.valueOf(cr.getColumnIndex("minutes"));
			cindex2 = Integer.valueOf(cr.getColumnIndex("percent"));
			// i first receives the _id column index but is reset to 0 below and then serves only
			// as the array slot.
			Integer i = Integer.valueOf(cr.getColumnIndex("_id"));

			// Seven slots for the minutes and percent strings; an eighth row would overrun the
			// arrays and end in the empty catch, and fewer than seven rows leave null slots that
			// make setDbValuesOnUi throw, since every branch reads all seven.
			String mydata1[] = new String[7];
			String mydata2[] = new String[7];
			i = 0;

			if (cr.moveToFirst()) {
				do {
					mydata1[i] = cr.getString(cindex1.intValue());
					mydata2[i] = cr.getString(cindex2.intValue());
					i++;
				} while (cr.moveToNext());

			}

			// Cursor, database and helper are closed before any UI work, so nothing stays open if
			// the display code throws.
			cr.close();
			db.close();
			helper.close();

			if (FabButtonState == 1) {
				HistoryFragment.loadHistoryValues();
			}

			// Calendar.DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday; it is passed as a
			// string to select the branch.
			setDbValuesOnUi(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)),
					mydata1, mydata2);

		} catch (Exception e) {
		}

	}

	/**
	 * Fills seven slots starting with today and stepping back one day per slot, wrapping from row
	 * index 0 to 6. For day value d, slot k (1 to 7) shows row index (d − k) mod 7, labelled with
	 * week_name at that index plus one, so the array needs entries at indexes 1 to 7. Example with
	 * d = "3": slot 1 shows row 2 as today, slot 2 row 1 labelled week_name[2], slot 3 row 0
	 * labelled week_name[1], slot 4 wraps to row 6 labelled week_name[7].
	 */
	public static void setDbValuesOnUi(String day, String[] mydata1,
			String[] mydata2) {

		String[] todayDay = mContext.getResources().getStringArray(R.array.week_name);

		// Day 1 (Sunday): today is row 0, so the wrap comes at once and slot two shows row 6.
		if (day.equals("1")) {
			// Today's slot is written even when its minutes are "0"; only the earlier slots can be
			// hidden.
			textDayOne.setText(mContext.getResources().getString(R.string.today));
			textDayOneMinutes.setText(mydata1[0]);
			// Percent strings go through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException back to updateUi's catch.
			pb1.setProgress(Integer.parseInt(mydata2[0]));

			// A day counts as empty only when its minutes string equals "0"; then its divider and
			// row are hidden together and its labels keep their old text.
			if (!mydata1[6].equalsIgnoreCase("0")) {
				viewDays1.setVisibility(View.VISIBLE);
				layoutDays2.setVisibility(View.VISIBLE);
				textDayTwo.setText(todayDay[7]);
				textDayTwoMinutes.setText(mydata1[6]);
				pb2.setProgress(Integer.parseInt(mydata2[6]));
			} else {
				viewDays1.setVisibility(View.GONE);
				layoutDays2.setVisibility(View.GONE);
			}

			if (!mydata1[5].equalsIgnoreCase("0")) {
				viewDays2.setVisibility(View.VISIBLE);
				layoutDays3.setVisibility(View.VISIBLE);
				textDayThree.setText(todayDay[6]);
				textDayThreeMinutes.setText(mydata1[5]);
				pb3.setProgress(Integer.parseInt(mydata2[5]));
			} else {
				viewDays2.setVisibility(View.GONE);
				layoutDays3.setVisibility(View.GONE);
			}

			if (!mydata1[4].equalsIgnoreCase("0")) {
				viewDays3.setVisibility(View.VISIBLE);
				layoutDays4.setVisibility(View.VISIBLE);
				textDayFour.setText(todayDay[5]);
				textDayFourMinutes.setText(mydata1[4]);
				pb4.setProgress(Integer.parseInt(mydata2[4]));
			} else {
				viewDays3.setVisibility(View.GONE);
				layoutDays4.setVisibility(View.GONE);
			}

			if (!mydata1[3].equalsIgnoreCase("0")) {
				viewDays4.setVisibility(View.VISIBLE);
				layoutDays5.setVisibility(View.VISIBLE);
				textDayFive.setText(todayDay[4]);
				textDayFiveMinutes.setText(mydata1[3]);
				pb5.setProgress(Integer.parseInt(mydata2[3]));
			} else {
				viewDays4.setVisibility(View.GONE);
				layoutDays5.setVisibility(View.GONE);
			}

			if (!mydata1[2].equalsIgnoreCase("0")) {
				viewDays5.setVisibility(View.VISIBLE);
				layoutDays6.setVisibility(View.VISIBLE);
				textDaySix.setText(todayDay[3]);
				textDaySixMinutes.setText(mydata1[2]);
				pb6.setProgress(Integer.parseInt(mydata2[2]));
			} else {
				viewDays5.setVisibility(View.GONE);
				layoutDays6.setVisibility(View.GONE);
			}

			if (!mydata1[1].equalsIgnoreCase("0")) {
				viewDays6.setVisibility(View.VISIBLE);
				layoutDays7.setVisibility(View.VISIBLE);
				textDaySeven.setText(todayDay[2]);
				textDaySevenMinutes.setText(mydata1[1]);
				pb7.setProgress(Integer.parseInt(mydata2[1]));
			} else {
				viewDays6.setVisibility(View.GONE);
				layoutDays7.setVisibility(View.GONE);
			}
		} else if (day.equals("2")) {
			textDayOne.setText(mContext.getResources().getString(R.string.today));
			textDayOneMinutes.setText(mydata1[1]);
			pb1.setProgress(Integer.parseInt(mydata2[1]));

			if (!mydata1[0].equalsIgnoreCase("0")) {
				viewDays1.setVisibility(View.VISIBLE);
				layoutDays2.setVisibility(View.VISIBLE);
				textDayTwo.setText(todayDay[1]);
				textDayTwoMinutes.setText(mydata1[0]);
				pb2.setProgress(Integer.parseInt(mydata2[0]));
			}

			else {
				viewDays1.setVisibility(View.GONE);
				layoutDays2.setVisibility(View.GONE);
			}

			if (!mydata1[6].equalsIgnoreCase("0")) {

				viewDays2.setVisibility(View.VISIBLE);
				layoutDays3.setVisibility(View.VISIBLE);
				textDayThree.setText(todayDay[7]);
				textDayThreeMinutes.setText(mydata1[6]);
				pb3.setProgress(Integer.parseInt(mydata2[6]));
			} else {
				viewDays2.setVisibility(View.GONE);
				layoutDays3.setVisibility(View.GONE);
			}

			if (!mydata1[5].equalsIgnoreCase("0")) {
				viewDays3.setVisibility(View.VISIBLE);
				layoutDays4.setVisibility(View.VISIBLE);
				textDayFour.setText(todayDay[6]);
				textDayFourMinutes.setText(mydata1[5]);
				pb4.setProgress(Integer.parseInt(mydata2[5]));
			} else {
				viewDays3.setVisibility(View.GONE);
				layoutDays4.setVisibility(View.GONE);
			}

			if (!mydata1[4].equalsIgnoreCase("0")) {
				viewDays4.setVisibility(View.VISIBLE);
				layoutDays5.setVisibility(View.VISIBLE);
				textDayFive.setText(todayDay[5]);
				textDayFiveMinutes.setText(mydata1[4]);
				pb5.setProgress(Integer.parseInt(mydata2[4]));
			} else {
				viewDays4.setVisibility(View.GONE);
				layoutDays5.setVisibility(View.GONE);
			}

			if (!mydata1[3].equalsIgnoreCase("0")) {

				viewDays5.setVisibility(View.VISIBLE);
				layoutDays6.setVisibility(View.VISIBLE);
				textDaySix.setText(todayDay[4]);
				textDaySixMinutes.setText(mydata1[3]);
				pb6.setProgress(Integer.parseInt(mydata2[3]));
			} else {
				viewDays5.setVisibility(View.GONE);
				layoutDays6.setVisibility(View.GONE);
			}

			if (!mydata1[2].equalsIgnoreCase("0")) {

				viewDays6.setVisibility(View.VISIBLE);
				layoutDays7.setVisibility(View.VISIBLE);
				textDaySeven.setText(todayDay[3]);
				textDaySevenMinutes.setText(mydata1[2]);
				pb7.setProgress(Integer.parseInt(mydata2[2]));
			} else {
				viewDays6.setVisibility(View.GONE);
				layoutDays7.setVisibility(View.GONE);
			}
		} else if (day.equals("3")) {
			textDayOne.setText(mContext.getResources().getString(R.string.today));
			textDayOneMinutes.setText(mydata1[2]);
			pb1.setProgress(Integer.parseInt(mydata2[2]));

			if (!mydata1[1].equalsIgnoreCase("0")) {
				viewDays1.setVisibility(View.VISIBLE);
				layoutDays2.setVisibility(View.VISIBLE);
				textDayTwo.setText(todayDay[2]);
				textDayTwoMinutes.setText(mydata1[1]);
				pb2.setProgress(Integer.parseInt(mydata2[1]));
			}

			else {
				viewDays1.setVisibility(View.GONE);
				layoutDays2.setVisibility(View.GONE);
			}

			if (!mydata1[0].equalsIgnoreCase("0")) {

				viewDays2.setVisibility(View.VISIBLE);
				layoutDays3.setVisibility(View.VISIBLE);
				textDayThree.setText(todayDay[1]);
				textDayThreeMinutes.setText(mydata1[0]);
				pb3.setProgress(Integer.parseInt(mydata2[0]));
			} else {
				viewDays2.setVisibility(View.GONE);
				layoutDays3.setVisibility(View.GONE);
			}

			if (!mydata1[6].equalsIgnoreCase("0")) {
				viewDays3.setVisibility(View.VISIBLE);
				layoutDays4.setVisibility(View.VISIBLE);
				textDayFour.setText(todayDay[7]);
				textDayFourMinutes.setText(mydata1[6]);
				pb4.setProgress(Integer.parseInt(mydata2[6]));
			} else {
				viewDays3.setVisibility(View.GONE);
				layoutDays4.setVisibility(View.GONE);
			}

			if (!mydata1[5].equalsIgnoreCase("0")) {
				viewDays4.setVisibility(View.VISIBLE);
				layoutDays5.setVisibility(View.VISIBLE);
				textDayFive.setText(todayDay[6]);
				textDayFiveMinutes.setText(mydata1[5]);
				pb5.setProgress(Integer.parseInt(mydata2[5]));
			} else {
				viewDays4.setVisibility(View.GONE);
				layoutDays5.setVisibility(View.GONE);
			}

			if (!mydata1[4].equalsIgnoreCase("0")) {

				viewDays5.setVisibility(View.VISIBLE);
				layoutDays6.setVisibility(View.VISIBLE);
				textDaySix.setText(todayDay[5]);
				textDaySixMinutes.setText(mydata1[4]);
				pb6.setProgress(Integer.parseInt(mydata2[4]));
			} else {
				viewDays5.setVisibility(View.GONE);
				layoutDays6.setVisibility(View.GONE);
			}

			if (!mydata1[3].equalsIgnoreCase("0")) {

				viewDays6.setVisibility(View.VISIBLE);
				layoutDays7.setVisibility(View.VISIBLE);
				textDaySeven.setText(todayDay[4]);
				textDaySevenMinutes.setText(mydata1[3]);
				pb7.setProgress(Integer.parseInt(mydata2[3]));
			}

			else {
				viewDays6.setVisibility(View.GONE);
				layoutDays7.setVisibility(View.GONE);
			}
		} else if (day.equals("4")) {
			textDayOne.setText(mContext.getResources().getString(R.string.today));
			textDayOneMinutes.setText(mydata1[3]);
			pb1.setProgress(Integer.parseInt(mydata2[3]));

			if (!mydata1[2].equalsIgnoreCase("0")) {
				viewDays1.setVisibility(View.VISIBLE);
				layoutDays2.setVisibility(View.VISIBLE);
				textDayTwo.setText(todayDay[3]);
				textDayTwoMinutes.setText(mydata1[2]);
				pb2.setProgress(Integer.parseInt(mydata2[2]));
			}

			else {
				viewDays1.setVisibility(View.GONE);
				layoutDays2.setVisibility(View.GONE);
			}

			if (!mydata1[1].equalsIgnoreCase("0")) {

				viewDays2.setVisibility(View.VISIBLE);
				layoutDays3.setVisibility(View.VISIBLE);
				textDayThree.setText(todayDay[2]);
				textDayThreeMinutes.setText(mydata1[1]);
				pb3.setProgress(Integer.parseInt(mydata2[1]));
			} else {
				viewDays2.setVisibility(View.GONE);
				layoutDays3.setVisibility(View.GONE);
			}

			if (!mydata1[0].equalsIgnoreCase("0")) {
				viewDays3.setVisibility(View.VISIBLE);
				layoutDays4.setVisibility(View.VISIBLE);
				textDayFour.setText(todayDay[1]);
				textDayFourMinutes.setText(mydata1[0]);
				pb4.setProgress(Integer.parseInt(mydata2[0]));
			} else {
				viewDays3.setVisibility(View.GONE);
				layoutDays4.setVisibility(View.GONE);
			}

			if (!mydata1[6].equalsIgnoreCase("0")) {
				viewDays4.setVisibility(View.VISIBLE);
				layoutDays5.setVisibility(View.VISIBLE);
				textDayFive.setText(todayDay[7]);
				textDayFiveMinutes.setText(mydata1[6]);
				pb5.setProgress(Integer.parseInt(mydata2[6]));
			} else {
				viewDays4.setVisibility(View.GONE);
				layoutDays5.setVisibility(View.GONE);
			}

			if (!mydata1[5].equalsIgnoreCase("0")) {

				viewDays5.setVisibility(View.VISIBLE);
				layoutDays6.setVisibility(View.VISIBLE);
				textDaySix.setText(todayDay[6]);
				textDaySixMinutes.setText(mydata1[5]);
				pb6.setProgress(Integer.parseInt(mydata2[5]));
			} else {
				viewDays5.setVisibility(View.GONE);
				layoutDays6.setVisibility(View.GONE);
			}

			if (!mydata1[4].equalsIgnoreCase("0")) {

				viewDays6.setVisibility(View.VISIBLE);
				layoutDays7.setVisibility(View.VISIBLE);
				textDaySeven.setText(todayDay[5]);
				textDaySevenMinutes.setText(mydata1[4]);
				pb7.setProgress(Integer.parseInt(mydata2[4]));
			}

			else {
				viewDays6.setVisibility(View.GONE);
				layoutDays7.setVisibility(View.GONE);
			}
		} else if (day.equals("5")) {
			textDayOne.setText(mContext.getResources().getString(R.string.today));
			textDayOneMinutes.setText(mydata1[4]);
			pb1.setProgress(Integer.parseInt(mydata2[4]));

			if (!mydata1[3].equalsIgnoreCase("0")) {
				viewDays1.setVisibility(View.VISIBLE);
				layoutDays2.setVisibility(View.VISIBLE);
				textDayTwo.setText(todayDay[4]);
				textDayTwoMinutes.setText(mydata1[3]);
				pb2.setProgress(Integer.parseInt(mydata2[3]));
			}

			else {
				viewDays1.setVisibility(View.GONE);
				layoutDays2.setVisibility(View.GONE);
			}

			if (!mydata1[2].equalsIgnoreCase("0")) {

				viewDays2.setVisibility(View.VISIBLE);
				layoutDays3.setVisibility(View.VISIBLE);
				textDayThree.setText(todayDay[3]);
				textDayThreeMinutes.setText(mydata1[2]);
				pb3.setProgress(Integer.parseInt(mydata2[2]));
			} else {
				viewDays2.setVisibility(View.GONE);
				layoutDays3.setVisibility(View.GONE);
			}

			if (!mydata1[1].equalsIgnoreCase("0")) {
				viewDays3.setVisibility(View.VISIBLE);
				layoutDays4.setVisibility(View.VISIBLE);
				textDayFour.setText(todayDay[2]);
				textDayFourMinutes.setText(mydata1[1]);
				pb4.setProgress(Integer.parseInt(mydata2[1]));
			} else {
				viewDays3.setVisibility(View.GONE);
				layoutDays4.setVisibility(View.GONE);
			}

			if (!mydata1[0].equalsIgnoreCase("0")) {
				viewDays4.setVisibility(View.VISIBLE);
				layoutDays5.setVisibility(View.VISIBLE);
				textDayFive.setText(todayDay[1]);
				textDayFiveMinutes.setText(mydata1[0]);
				pb5.setProgress(Integer.parseInt(mydata2[0]));
			} else {
				viewDays4.setVisibility(View.GONE);
				layoutDays5.setVisibility(View.GONE);
			}

			if (!mydata1[6].equalsIgnoreCase("0")) {

				viewDays5.setVisibility(View.VISIBLE);
				layoutDays6.setVisibility(View.VISIBLE);
				textDaySix.setText(todayDay[7]);
				textDaySixMinutes.setText(mydata1[6]);
				pb6.setProgress(Integer.parseInt(mydata2[6]));
			} else {
				viewDays5.setVisibility(View.GONE);
				layoutDays6.setVisibility(View.GONE);
			}

			if (!mydata1[5].equalsIgnoreCase("0")) {

				viewDays6.setVisibility(View.VISIBLE);
				layoutDays7.setVisibility(View.VISIBLE);
				textDaySeven.setText(todayDay[6]);
				textDaySevenMinutes.setText(mydata1[5]);
				pb7.setProgress(Integer.parseInt(mydata2[5]));
			}

			else {
				viewDays6.setVisibility(View.GONE);
				layoutDays7.setVisibility(View.GONE);
			}
		} else if (day.equals("6")) {
			textDayOne.setText(mContext.getResources().getString(R.string.today));
			textDayOneMinutes.setText(mydata1[5]);
			pb1.setProgress(Integer.parseInt(mydata2[5]));

			if (!mydata1[4].equalsIgnoreCase("0")) {
				viewDays1.setVisibility(View.VISIBLE);
				layoutDays2.setVisibility(View.VISIBLE);
				textDayTwo.setText(todayDay[5]);
				textDayTwoMinutes.setText(mydata1[4]);
				pb2.setProgress(Integer.parseInt(mydata2[4]));
			}

			else {
				viewDays1.setVisibility(View.GONE);
				layoutDays2.setVisibility(View.GONE);
			}

			if (!mydata1[3].equalsIgnoreCase("0")) {

				viewDays2.setVisibility(View.VISIBLE);
				layoutDays3.setVisibility(View.VISIBLE);
				textDayThree.setText(todayDay[4]);
				textDayThreeMinutes.setText(mydata1[3]);
				pb3.setProgress(Integer.parseInt(mydata2[3]));
			} else {
				viewDays2.setVisibility(View.GONE);
				layoutDays3.setVisibility(View.GONE);
			}

			if (!mydata1[2].equalsIgnoreCase("0")) {
				viewDays3.setVisibility(View.VISIBLE);
				layoutDays4.setVisibility(View.VISIBLE);
				textDayFour.setText(todayDay[3]);
				textDayFourMinutes.setText(mydata1[2]);
				pb4.setProgress(Integer.parseInt(mydata2[2]));
			} else {
				viewDays3.setVisibility(View.GONE);
				layoutDays4.setVisibility(View.GONE);
			}

			if (!mydata1[1].equalsIgnoreCase("0")) {
				viewDays4.setVisibility(View.VISIBLE);
				layoutDays5.setVisibility(View.VISIBLE);
				textDayFive.setText(todayDay[2]);
				textDayFiveMinutes.setText(mydata1[1]);
				pb5.setProgress(Integer.parseInt(mydata2[1]));
			} else {
				viewDays4.setVisibility(View.GONE);
				layoutDays5.setVisibility(View.GONE);
			}

			if (!mydata1[0].equalsIgnoreCase("0")) {

				viewDays5.setVisibility(View.VISIBLE);
				layoutDays6.setVisibility(View.VISIBLE);
				textDaySix.setText(todayDay[1]);
				textDaySixMinutes.setText(mydata1[0]);
				pb6.setProgress(Integer.parseInt(mydata2[0]));
			} else {
				viewDays5.setVisibility(View.GONE);
				layoutDays6.setVisibility(View.GONE);
			}

			if (!mydata1[6].equalsIgnoreCase("0")) {

				viewDays6.setVisibility(View.VISIBLE);
				layoutDays7.setVisibility(View.VISIBLE);
				textDaySeven.setText(todayDay[7]);
				textDaySevenMinutes.setText(mydata1[6]);
				pb7.setProgress(Integer.parseInt(mydata2[6]));
			}

			else {
				viewDays6.setVisibility(View.GONE);
				layoutDays7.setVisibility(View.GONE);
			}
		} else if (day.equals("7")) {
			textDayOne.setText(mContext.getResources().getString(R.string.today));
			textDayOneMinutes.setText(mydata1[6]);
			pb1.setProgress(Integer.parseInt(mydata2[6]));

			if (!mydata1[5].equalsIgnoreCase("0")) {
				viewDays1.setVisibility(View.VISIBLE);
				layoutDays2.setVisibility(View.VISIBLE);
				textDayTwo.setText(todayDay[6]);
				textDayTwoMinutes.setText(mydata1[5]);
				pb2.setProgress(Integer.parseInt(mydata2[5]));
			}

			else {
				viewDays1.setVisibility(View.GONE);
				layoutDays2.setVisibility(View.GONE);
			}

			if (!mydata1[4].equalsIgnoreCase("0")) {

				viewDays2.setVisibility(View.VISIBLE);
				layoutDays3.setVisibility(View.VISIBLE);
				textDayThree.setText(todayDay[5]);
				textDayThreeMinutes.setText(mydata1[4]);
				pb3.setProgress(Integer.parseInt(mydata2[4]));
			} else {
				viewDays2.setVisibility(View.GONE);
				layoutDays3.setVisibility(View.GONE);
			}

			if (!mydata1[3].equalsIgnoreCase("0")) {
				viewDays3.setVisibility(View.VISIBLE);
				layoutDays4.setVisibility(View.VISIBLE);
				textDayFour.setText(todayDay[4]);
				textDayFourMinutes.setText(mydata1[3]);
				pb4.setProgress(Integer.parseInt(mydata2[3]));
			} else {
				viewDays3.setVisibility(View.GONE);
				layoutDays4.setVisibility(View.GONE);
			}

			if (!mydata1[2].equalsIgnoreCase("0")) {
				viewDays4.setVisibility(View.VISIBLE);
				layoutDays5.setVisibility(View.VISIBLE);
				textDayFive.setText(todayDay[3]);
				textDayFiveMinutes.setText(mydata1[2]);
				pb5.setProgress(Integer.parseInt(mydata2[2]));
			} else {
				viewDays4.setVisibility(View.GONE);
				layoutDays5.setVisibility(View.GONE);
			}

			if (!mydata1[1].equalsIgnoreCase("0")) {

				viewDays5.setVisibility(View.VISIBLE);
				layoutDays6.setVisibility(View.VISIBLE);
				textDaySix.setText(todayDay[2]);
				textDaySixMinutes.setText(mydata1[1]);
				pb6.setProgress(Integer.parseInt(mydata2[1]));
			} else {
				viewDays5.setVisibility(View.GONE);
				layoutDays6.setVisibility(View.GONE);
			}

			if (!mydata1[0].equalsIgnoreCase("0")) {

				viewDays6.setVisibility(View.VISIBLE);
				layoutDays7.setVisibility(View.VISIBLE);
				textDaySeven.setText(todayDay[1]);
				textDaySevenMinutes.setText(mydata1[0]);
				pb7.setProgress(Integer.parseInt(mydata2[0]));
			}

			else {
				viewDays6.setVisibility(View.GONE);
				layoutDays7.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// SWITCH_BUTTON_STATE defaults to true, so the service is started unless the switch was
		// stored as off.
		if (spu.fechSharedPreferenesBoolean(getActivity(),
				"SWITCH_BUTTON_STATE", true)) {
			if (!isServiceRunning()) {

				// ScreenService is started with the boolean extra "service" set to true.
				Intent calservice = new Intent(getActivity(), ScreenService.class);
				calservice.putExtra("service", true);
				getActivity().startService(calservice);

			} else {

				updateUi();

			}
		}

		// Refreshes on every resume whatever the switch and service state, so stored values appear
		// even when the service is off; with the service already running this is the second
		// refresh of this resume.
		updateUi();

	}

	/**
	 * Walks the services ActivityManager reports as running and returns true as soon as one has
	 * ScreenService's class name, compared case-insensitively; Integer.MAX_VALUE asks for the
	 * whole list.
	 */
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (ScreenService.class.getName().equalsIgnoreCase(service.service.getClassName())) {
		        return true;
		    }
		}
		return false;
	}
	
	/**
	 * Each start opens a Flurry session keyed by the FLURRY_API_KEY string resource and logs one
	 * page view; onStop ends it, so a session spans the fragment's started period.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// start Flurry
		FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.FLURRY_API_KEY));
		FlurryAgent.onPageView();
	}

	@Override
	public void onStop() {
		super.onStop();
		// end Flurry
		FlurryAgent.onEndSession(getActivity());
	}

}

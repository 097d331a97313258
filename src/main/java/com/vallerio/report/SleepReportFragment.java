/*
 * Shows average nightly sleep for the window held in MyInstant.reportDate and reportDays, along
 * with a Monday-to-Sunday line chart of hours. Each time the page becomes visible, a new
 * SleepLoadTask queries sleepTimeHistory off the main thread. The task fills mValues, a running
 * total and a count of nonzero days. onPostExecute turns these into the summary texts and calls
 * setupChart.
 */
package com.vallerio.report;

import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.TrackerDatabase;
import app.oem.SleepTracker;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.db.chart.view.animation.Animation;
import com.vallerio.instant.MyInstant;
import com.vallerio.instant.R;

import java.util.Calendar;
import java.util.Date;

public class SleepReportFragment extends Fragment {

	LineChartView chart;
	TextView timeText;
	TextView cycleText;
	TextView goodEnoughText;
	TextView amountText;
	LinearLayout notTrackedLayout;
	ScrollView mainScroll;
	View rootView;
	Context context;
	private SleepLoadTask mSleepTask = null;
	private String[] mLabels;
	/**
	 * Nine slots: 0 and 8 pad the chart edges, and 1 to 7 hold Monday to Sunday; the length must
	 * match mLabels.
	 */
	private float[] mValues = { 0.0f,0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
	private int maxHours = 0;
	String sleepTimeText;
	int cycles;
	float averageHours;
	int averageWholeHours;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView = inflater
				.inflate(R.layout.fragment_sleep_report, container, false);
		
		context = getActivity();

		chart = (LineChartView) rootView.findViewById(R.id.lc_report_sleep);
		timeText = (TextView) rootView.findViewById(R.id.txt_sleep_report_time);
		cycleText = (TextView) rootView
				.findViewById(R.id.txt_sleep_cycle);
		goodEnoughText = (TextView) rootView
				.findViewById(R.id.txt_sleep_good_enough);
		amountText = (TextView) rootView
				.findViewById(R.id.txt_sleep_amount_koalas);
		notTrackedLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_sleep_report_not_tracked);
		mainScroll = (ScrollView) rootView
				.findViewById(R.id.sv_sleep_report_main);
		// Only the Monday and Sunday positions are labelled, and the blank outer entries line up
		// with the padding slots of mValues.
		mLabels = new String[] { "",
				context.getResources().getString(R.string.graph_mon),"", "", "", "", "",
				context.getResources().getString(R.string.graph_sun), "" };

		return rootView;
	}

	/**
	 * Data reloads every time the page becomes visible, each time on a new task. Tasks run one
	 * after another.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibletoUser) {

		super.setUserVisibleHint(isVisibletoUser);

		// Each change to visible starts a new task, and SERIAL_EXECUTOR queues them so two loads
		// never write the shared fields at once.
		if (isVisibletoUser) {
			mSleepTask = new SleepLoadTask();
			mSleepTask.executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR,
					new Void[0]);
		}
	}

	private class SleepLoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * These accumulators belong to each task, and every load uses a new task, so they start at
		 * zero each time.
		 */
		int totalSleepTime = 0;
		int datapoints = 0;

		@Override
		protected Void doInBackground(Void... params) {

			String whereArgs = "";
			Calendar mycal = Calendar.getInstance();

			// Builds one "date like" clause per day from reportDate through reportDays days later;
			// reportDays 6 gives seven dates joined by "or". A value of zero or less filters on
			// reportDate alone.
			if (MyInstant.reportDays > 0){

				for (int i = 0; i <= MyInstant.reportDays; i++) {
					// The calendar is reset to the start date on each pass, so the offset i counts
					// from that date rather than adding up.
					mycal.setTime(MyInstant.reportDate);
					mycal.add(Calendar.DAY_OF_YEAR, i);

					if (i == 0) {
						whereArgs = whereArgs + "date like '" + MyInstant.dbDateFormat.format(mycal.getTimeInMillis()) + "'";
					} else {
						whereArgs = whereArgs + " or date like '" + MyInstant.dbDateFormat.format(mycal.getTimeInMillis()) + "'";
					}
				}

			} else {

				mycal.setTime(MyInstant.reportDate);
				whereArgs = "date like '" + MyInstant.dbDateFormat.format(mycal.getTimeInMillis()) + "'";
			}
			SleepTracker.debugLog("Current filter", whereArgs);

			try {
				TrackerDatabase db = new TrackerDatabase(getActivity(), "MyDB", null, 1);
				SQLiteDatabase database = db.getWritableDatabase();

				Cursor cursor = database.rawQuery("SELECT * from sleepTimeHistory WHERE " + whereArgs + ";", null);

				Integer index = cursor.getColumnIndex("minutes");
				Integer indexDate = cursor.getColumnIndex("date");

				maxHours = 0;
				// Cleared before reading so that days absent from this window do not keep values
				// from an earlier load.
				mValues = new float[] { 0.0f,0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };

				if (cursor.getCount() > 0) {

					if (cursor.moveToFirst()) {
						do {

							int seconds = 0;
							if (cursor.getString(index) != null) {
								// The column value is treated as seconds: 27000 gives 7 hours
								// after integer division, which drops the half hour.
								seconds = Integer.parseInt(cursor.getString(index));
							}

							// Only positive rows count toward the average, but a zero row still
							// writes 0 to its weekday slot.
							if (seconds > 0) {
								datapoints = datapoints + 1;
								totalSleepTime = totalSleepTime + seconds;
							}

							int hours = seconds / 3600;
							if (hours > maxHours) {
								maxHours = hours;
							}

							Date parsed = MyInstant.dbDateFormat.parse(cursor.getString(indexDate));
							Calendar cal = Calendar.getInstance();
							cal.setTime(parsed);
							int dow = cal.get(Calendar.DAY_OF_WEEK);
							// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting one gives
							// Monday=1 through Saturday=6 and Sunday=0, and Sunday is moved to 7
							// so the week ends on Sunday.
							dow = dow - 1;
							if (dow == 0) {
								dow = 7;
							}
							mValues[dow] = hours;
						} while (cursor.moveToNext());
					}
				}
				cursor.close();
				database.close();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The fragment may have left the screen while the task ran, so the views are touched
			// only if it is still visible.
			if (isVisible()) {
				// Show not tracked layer and hide the view when there is no data
				if(datapoints == 0){
					notTrackedLayout.setVisibility(View.VISIBLE);
					mainScroll.setVisibility(View.GONE);
					// Setting 1 here avoids dividing by zero below; with a zero total the average
					// is then 0 minutes.
					datapoints = 1;
				} else{
					notTrackedLayout.setVisibility(View.GONE);
					mainScroll.setVisibility(View.VISIBLE);
				}

				// Average minutes per tracked day: 54000 seconds over 2 days gives 54000 / 120 =
				// 450 minutes. That yields 23 cycles (450 / 19), 7.5 average hours and 7 whole
				// hours.
				int averageSleepTime = totalSleepTime / (datapoints * 60);

				sleepTimeText = SleepTracker.formatMinutesLong(context, averageSleepTime);
				cycles = averageSleepTime / 19;
				averageHours = (float) ((double) averageSleepTime / 60.0);
				averageWholeHours = averageSleepTime / 60;

				setupChart();
				timeText.setText(sleepTimeText);
				cycleText.setText(getResources().getString(R.string.report_sleep_cycle)
						+ " " + cycles + " " + getResources().getString(R.string.report_sleep_cycle1));
				// 7.5 hours falls in the 6.5 to 9 band. The enough/not-enough message below uses
				// whole hours instead, so 414 minutes (6.9 hours) counts as 6 and is not enough.
				if (averageHours < 6.5) {
					amountText.setText(getResources().getString(R.string.sleep_less_of_koalas));
				} else if (averageHours >= 6.5 && averageHours <= 9) {
					amountText.setText(getResources().getString(R.string.sleep_half_of_koalas));
				} else if (averageHours > 9) {
					amountText.setText(getResources().getString(R.string.sleep_more_of_koalas));
				}
				if (averageWholeHours > 6) {
					goodEnoughText.setText(getResources().getString(R.string.daily_sleep_enough));
				} else {
					goodEnoughText.setText(getResources().getString(R.string.daily_sleep_not_enough));
				}
			}
		}
	}

	private void setupChart() {
		try {
			// Reset everything
			chart.reset();

			//Tooltip
			Tooltip tip = new Tooltip(getActivity(),
					R.layout.linrchart_tooltip, R.id.value);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1), PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
						PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));

				tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0), PropertyValuesHolder.ofFloat(View.SCALE_X, 0),
						PropertyValuesHolder.ofFloat(View.SCALE_Y, 0));
			}
			chart.setTooltips(tip);

			LineSet dataSet = new LineSet(mLabels, mValues);
			dataSet.setColor(context.getResources().getColor(R.color.report_background_color));
			dataSet.setFill(context.getResources().getColor(R.color.report_background_color));
			dataSet.setSmooth(true);
			chart.addData(dataSet);

			ChartView chartStyle = chart;

			chartStyle.setBorderSpacing(Tools.fromDpToPx(0.0F));

			// Set style for the datasets,
			chartStyle.setXLabels(AxisController.LabelPosition.INSIDE);
			chartStyle.setYLabels(AxisController.LabelPosition.NONE);
			chartStyle.setLabelsColor(context.getResources().getColor(R.color.report_black_txt_color));
			chartStyle.setXAxis(false);
			chartStyle.setYAxis(false);

			Animation axis = new Animation();
			axis.setStartPoint(-1f, 1f);

			chart.show(axis);
		} catch (ArrayIndexOutOfBoundsException ex) {
			// An out-of-range index while building the chart closes the host activity.
			ex.printStackTrace();

			// close the screen when the chart cannot be set up
			getActivity().finish();
		}
	}
}

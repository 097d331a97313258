/*
 * Draws a bar chart of minutes per weekday from the TimeRecord table. onCreateView stores the
 * activity in the static mContext and creates historyData before calling loadHistoryValues, which
 * needs both. That method copies each row's minutes into the static tempData array, at the index
 * given by the row's day, and then closes the database. The series plots tempData slots 1 to 7 as
 * bars under the labels SUN to SAT, so slot 0 is never drawn.
 */
package com.vallerio.instant;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.ValueDependentColor;

import java.util.ArrayList;
import java.util.Calendar;

public class GraphFragment extends Fragment {

	/**
	 * Eight slots, filled by loadHistoryValues; because the field is static, every instance of
	 * this fragment shares it.
	 */
	static double[] tempData;
	private static ArrayList<HistoryValues> historyData;
	static Context mContext;
	String[] weekName = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_graph, container,
				false);
		mContext = getActivity();
		historyData = new ArrayList<HistoryValues>();
		loadHistoryValues();
		

		// bar graph of minutes per weekday, all bars in one color
		GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle();
		seriesStyle.setValueDependentColor(new ValueDependentColor() {
			@Override
			public int get(GraphViewDataInterface data) {
				return Color.parseColor("#00bcd4");
			}
		});
		// Bar x values run 1 to 7 and read tempData[1] to tempData[7], which loadHistoryValues has
		// just filled.
		GraphViewSeries exampleSeries = new GraphViewSeries("GraphView",
				seriesStyle, new GraphView.GraphViewData[] {
						new GraphView.GraphViewData(1, tempData[1]),
						new GraphView.GraphViewData(2, tempData[2]),
						new GraphView.GraphViewData(3, tempData[3]),
						new GraphView.GraphViewData(4, tempData[4]),
						new GraphView.GraphViewData(5, tempData[5]),
						new GraphView.GraphViewData(6, tempData[6]),
						new GraphView.GraphViewData(7, tempData[7])

				});

		GraphView graphView = new BarGraphView(getActivity(), "");
		changeColorOfWeekDAy();
		graphView.setHorizontalLabels(weekName);
		graphView.addSeries(exampleSeries); // data
		graphView.getGraphViewStyle().setTextSize(18f);
		graphView.getGraphViewStyle().setVerticalLabelsWidth(45);
		graphView.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.VERTICAL);
		// The leading byte of the eight-digit hex string is alpha, so the grid lines are drawn
		// translucent.
		graphView.getGraphViewStyle().setGridColor(Color.parseColor("#50dbdfdf"));
		graphView.setAlpha(1);
		LinearLayout layout = (LinearLayout) rootView
				.findViewById(R.id.layout_graph);
		layout.addView(graphView);
		return rootView;
	}

	private void changeColorOfWeekDAy() {
		Calendar c = Calendar.getInstance();
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
	}

	public static void loadHistoryValues() {

		Cursor cursor;
		SQLiteDatabase db;
		SQLiteOpenHelper usageHelper;
		usageHelper = new My_SQliteHelper(mContext, "MyDB", null, 1);

		db = usageHelper.getWritableDatabase();
		cursor = db.query("TimeRecord", null, null, null, null, null, null);

		Integer cindexDay = cursor.getColumnIndex("day");
		Integer cindexMinutes = cursor.getColumnIndex("minutes");
		String day, minutes;
		historyData.clear();
		// The array is replaced on every call, so a day with no row plots as zero instead of
		// keeping a stale value.
		tempData = new double[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		if (cursor.moveToFirst()) {
			do {
				day = cursor.getString(cindexDay);
				minutes = cursor.getString(cindexMinutes);

				// Example: a row with day "3" and minutes "45" sets tempData[3] to 45.0, drawn as
				// the third bar, TUE. A later row with the same day overwrites it, and a day
				// outside 0 to 7 or non-numeric text throws.
				tempData[Integer.parseInt(day)] = Long.parseLong(minutes);
			} while (cursor.moveToNext());
		}
		// The values now live in tempData, so the cursor, database and helper can all be closed at
		// once.
		cursor.close();
		db.close();
		usageHelper.close();
	}
}

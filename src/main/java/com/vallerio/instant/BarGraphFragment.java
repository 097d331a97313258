/*
 * Shows a seven-slot bar chart above a grid of labels that cannot be touched. onCreate reads the
 * labels, values and an upper bound from the fragment arguments. onCreateView inflates the layout,
 * disables the grid, sets up and draws the chart, then fills the grid through AppUsageAdapter with
 * the label list. Drawing rounds the bound up to a clean axis top and animates the bars, and only
 * when that animation ends does each bar get a tooltip with its value.
 */
package com.vallerio.instant;

import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.db.chart.view.BarChartView;
import com.db.chart.view.Tooltip;

import com.vallerio.report.AppUsageAdapter;
import com.db.chart.Tools;
import com.db.chart.model.BarSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity Bar graph fragment
 */
public class BarGraphFragment extends Fragment {
	/**
	 * The bars keep these empty labels; the readable labels from the arguments go to the grid
	 * through labelList instead.
	 */
	private String[] labels = {"", "", "", "", "", "", ""};
	/**
	 * Replaced wholesale by the "bar_values" argument; positionTooltips walks this array, so its
	 * length sets how many tooltips are made.
	 */
	private float[] values = {0F, 0F, 0F, 0F, 0F, 0F, 0F};
	private View rootView;
	private GridView gridView;

	private List<String> labelList = null;
	private AppUsageAdapter adapter;
	/**
	 * Upper data bound from the "bar_max" argument; _drawChart overwrites it in place with the
	 * rounded axis top.
	 */
	private int maxValue = 10;

	private BarChartView chartView;

	private Paint gridPaint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Adapter data from Activity bar graph data
		labelList = new ArrayList<>();
		Bundle args = getArguments();
		if (args != null) {
			try {
				// Any failure here, such as a missing labels array, skips the remaining reads, so
				// values and maxValue keep their defaults.
				Collections.addAll(labelList, args.getStringArray("bar_labels"));		
				values = args.getFloatArray("bar_values");
				maxValue = args.getInt("bar_max");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.bar_graph_view, container, false);
		gridView = (GridView) rootView.findViewById(R.id.gv_appusage_graph);
		// The grid only displays labels; disabling clicks and long clicks keeps it from reacting
		// to touches.
		gridView.setEnabled(false);
		gridView.setLongClickable(false);
		gridView.setClickable(false);
		// Setup must come first, because _drawChart and positionTooltips use the chartView it
		// looks up.
		_setupChart();
		_drawChart();

		try {
			adapter = new AppUsageAdapter(getActivity(), labelList, null, null);
			gridView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	/**
	 * Prepare chart related parameters
	 */
	private void _setupChart() {
		chartView = (BarChartView) rootView.findViewById(R.id.barchart);
		
		// Init a paint
		gridPaint = new Paint();
		gridPaint.setColor(getResources().getColor(	R.color.line_grid));
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setAntiAlias(true);
		gridPaint.setStrokeWidth(Tools.fromDpToPx(0.75f));
	}

	/**
	 * Position tooltips over corresponding bars
	 */
	@SuppressLint("NewApi")
	private void positionTooltips() {
		// Get bar coordinates
		ArrayList<Object> coordinates = new ArrayList<>();
		// Bar rectangles of the single data set; the loop below reads the j-th Rect from this list
		// for the j-th value.
		coordinates.add(chartView.getEntriesArea(0));
		
		for (int j = 0; j < values.length; j++) {
			Tooltip tooltip = new Tooltip(
					getActivity(), R.layout.barchart_tooltip, R.id.value);
			// Each tooltip sits on its bar's rectangle and shows the value cut to an int, so 7.9
			// shows as 7.
			tooltip.prepare((Rect) ((ArrayList<?>) coordinates.get(0)).get(j), (int) values[j]);
			// View.ALPHA fades need API 14 or later; on older devices tooltips appear without
			// fading.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tooltip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1));
				tooltip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
			}
			chartView.showTooltip(tooltip, true);
		}
	}

	/**
	 * Draw bar graph
	 */
	private void _drawChart() {
		try {
			// Reset chart view
			chartView.reset();

			// Tooltip
			Tooltip toolTip = new Tooltip(getActivity(), R.layout.barchart_tooltip);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				toolTip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1));
				toolTip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
			}
			chartView.setTooltips(toolTip);

			// Data
			BarSet mainData = new BarSet(labels, values);
			mainData.setColor(getResources().getColor(R.color.bar_fill2));
			chartView.addData(mainData);
			chartView.setSetSpacing(Tools.fromDpToPx(0.0F));
			chartView.setBarSpacing(Tools.fromDpToPx(14.0F));

			int step = 0;

			// Adaptive chart parameters
			if (maxValue > 20) {
				double dStep = (double) maxValue / (double) 10;
				step = (int) Math.ceil(dStep);
				// Because the top is a multiple of the step, rounding an already rounded value
				// again leaves it unchanged: 50 stays 50.
				maxValue = 10 * step;
			} else if (maxValue > 0) {
				double dStep = (double) maxValue / (double) 2;
				step = (int) Math.ceil(dStep);
				maxValue = 2 * step;
			} else {
				step = 2;
				maxValue = 2;
			}
			chartView.setRoundCorners(Tools.fromDpToPx(1.0F));
			chartView.setBorderSpacing(5.0F);
			chartView.setAxisBorderValues(0, maxValue, step);
			chartView.setYAxis(true);
			chartView.setXLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
			chartView.setYLabels(com.db.chart.view.AxisController.LabelPosition.OUTSIDE);
			chartView.setAxisColor(getResources().getColor(R.color.bar_fill2));

			// Tooltips are added only once the show animation has finished, through the end action
			// set below.
			Runnable action = new Runnable() {
				@Override
				public void run() {
					BarGraphFragment.this.positionTooltips();
				}
			};

			// dims holds 0 through 6, one rising index per slot. It is fixed at seven rather than
			// taken from values.length, and it is passed to setOverlap with 0.5.
			int stagger = 1;
			int size = 7;
			int[] dims = new int[size];
			for (int i = 0; i < dims.length; i++) {
				dims[i] = stagger * i;
			}
			com.db.chart.view.animation.Animation anim = new com.db.chart.view.animation.Animation();
			anim.setOverlap(0.5f, dims);
			anim.setEndAction(action);
			chartView.show(anim);

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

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
import com.db.chart.view.d_2;

import com.vallerio.report.AppUsageAdapter;
import f.b.a.a;
import f.b.a.c.b;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity Bar graph fragment
 */
public class BarGraphFragment extends Fragment {
	/**
	 * Labels stay blank. The names from the arguments go to the grid adapter through labelList
	 * instead.
	 */
	private String[] labels = {"", "", "", "", "", "", ""};
	private float[] values = {0F, 0F, 0F, 0F, 0F, 0F, 0F};
	private View rootView;
	private GridView gridView;

	private List<String> labelList = null;
	private AppUsageAdapter adapter;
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
				// A missing label array throws here, which skips the next two reads and keeps the
				// default values and maxValue.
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
		// The grid only displays labels and takes no clicks.
		gridView.setEnabled(false);
		gridView.setLongClickable(false);
		gridView.setClickable(false);
		// _setupChart must run first because it assigns chartView, which _drawChart uses.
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
		gridPaint.setStrokeWidth(a.a(0.75f));
	}

	/**
	 * Position tooltips over corresponding bars
	 */
	@SuppressLint("NewApi")
	private void positionTooltips() {
		// Get bar coordinates
		ArrayList<Object> coordinates = new ArrayList<>();
		coordinates.add(chartView.a(0));
		
		// Each bar's rect is paired with values[j], shown truncated to int, so 3.8 shows as 3.
		for (int j = 0; j < values.length; j++) {
			d_2 tooltip = new d_2(
					getActivity(), R.layout.barchart_tooltip, R.id.value);
			tooltip.a((Rect) ((ArrayList<?>) coordinates.get(0)).get(j), (int) values[j]);
			// View.ALPHA exists only from API 14, so older devices get tooltips without these
			// alpha holders.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tooltip.a(PropertyValuesHolder.ofFloat(View.ALPHA, 1));
				tooltip.b(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
			}
			chartView.a(tooltip, true);
		}
	}

	/**
	 * Draw bar graph
	 */
	private void _drawChart() {
		try {
			// Reset chart view
			chartView.c();

			// Tooltip
			d_2 toolTip = new d_2(getActivity(), R.layout.barchart_tooltip);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				toolTip.a(PropertyValuesHolder.ofFloat(View.ALPHA, 1));
				toolTip.b(PropertyValuesHolder.ofFloat(View.ALPHA, 0));
			}
			chartView.setTooltips(toolTip);

			// Data
			b mainData = new b(labels, values);
			mainData.d(getResources().getColor(R.color.bar_fill2));
			chartView.a(mainData);
			chartView.setSetSpacing(a.a(0.0F));
			chartView.setBarSpacing(a.a(14.0F));

			int step = 0;

			// Adaptive chart parameters
			if (maxValue > 20) {
				double dStep = (double) maxValue / (double) 10;
				step = (int) Math.ceil(dStep);
				maxValue = 10 * step;
			} else if (maxValue > 0) {
				double dStep = (double) maxValue / (double) 2;
				step = (int) Math.ceil(dStep);
				maxValue = 2 * step;
			} else {
				step = 2;
				maxValue = 2;
			}
			chartView.setRoundCorners(a.a(1.0F));
			chartView.a(5.0F);
			chartView.a(0, maxValue, step);
			chartView.b(true);
			chartView.a(com.db.chart.view.a.a_2.OUTSIDE);
			chartView.b(com.db.chart.view.a.a_2.OUTSIDE);
			chartView.b(getResources().getColor(R.color.bar_fill2));

			Runnable action = new Runnable() {
				@Override
				public void run() {
					BarGraphFragment.this.positionTooltips();
				}
			};

			// Delays run from 0 to 6, one per default bar.
			int stagger = 1;
			int size = 7;
			int[] dims = new int[size];
			for (int i = 0; i < dims.length; i++) {
				dims[i] = stagger * i;
			}
			com.db.chart.view.g.a anim = new com.db.chart.view.g.a();
			anim.a(0.5f, dims);
			chartView.a(anim);

		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

package com.vallerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallerio.instant.HistoryValues;
import com.vallerio.instant.R;

import java.util.ArrayList;

/**
 * One row per HistoryValues; the same list backs both the superclass and historyData.
 */
public class HistoryValuesAdapter extends ArrayAdapter<HistoryValues> {
	private final Context context;
	private final ArrayList<HistoryValues> historyData;

	public HistoryValuesAdapter(Context context,
			ArrayList<HistoryValues> objects) {
		super(context, R.layout.history_info, objects);
		this.context = context;
		this.historyData = objects;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return historyData != null ? historyData.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		HistoryValues hvalues = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			// Passing the parent with attachToRoot false applies the root's layout params, and the
			// list view attaches the row itself.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.history_info, parent, false);
		}
		// Lookup view for data population
		TextView tPercent = (TextView) convertView
				.findViewById(R.id.history_percent);
		TextView tMinutes = (TextView) convertView
				.findViewById(R.id.history_minute);
		TextView tDate = (TextView) convertView.findViewById(R.id.history_date);
		TextView tUnlockcount = (TextView) convertView.findViewById(R.id.history_unlock_count);

		// Populate the data into the template view using the data object
		tPercent.setText(hvalues.percent + "%");
		// Minutes are shown as stored, with no conversion to hours.
		tMinutes.setText(hvalues.minutes + " " + context.getString(R.string.minute));
		tDate.setText(hvalues.date);
		// Unlock count is printed as stored, followed by the unlocks label.
		tUnlockcount.setText(hvalues.unlockCount + " " + context.getString(R.string.unlocks));

		// Return the completed view to render on screen
		return convertView;
	}
}

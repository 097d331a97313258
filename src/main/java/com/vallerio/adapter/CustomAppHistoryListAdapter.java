/*
 * Fills a list row for each recorded usage value, pairing each entry of the values list with the
 * date at the same position. The values are integer strings parsed when a row is drawn, and a flag
 * given at construction chooses whether they show as a duration in seconds, split into hours and
 * minutes, or as a step count. Row count and items come from the values list alone, so the date
 * list must be at least as long.
 */
package com.vallerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallerio.instant.R;

import java.util.List;

public class CustomAppHistoryListAdapter extends ArrayAdapter<String> {
	private List<String> appsMinutesList = null;
	private List<String> appsDateList = null;
	private Context context;
	private boolean stepsvalue = false;

	public CustomAppHistoryListAdapter(Context mContext, int appUsagesList,
	                                   List<String> appMinutesArrayList, List<String> appDateArrayList,
	                                   boolean fitFlag) {
		// The base adapter gets no backing list; getCount and getItem are overridden to read the
		// values list instead.
		super(mContext, appUsagesList);
		context = mContext;
		appsMinutesList = appMinutesArrayList;
		appsDateList = appDateArrayList;
		// When true, each value is shown as a step count rather than as a duration.
		stepsvalue = fitFlag;
	}

	@Override
	public int getCount() {
		return appsMinutesList != null ? appsMinutesList.size() : 0;
	}

	@Override
	public String getItem(int position) {
		return appsMinutesList != null ? appsMinutesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// helping recycle mechanism
		if (view == null) {
			LayoutInflater inflate = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflate.inflate(R.layout.app_usages_history_list, null);
		}

		TextView appMinutes = (TextView) view.findViewById(R.id.history_minutes);
		TextView appDate = (TextView) view.findViewById(R.id.history_date);

		appDate.setText(appsDateList.get(position));
		// Parsed on every bind; a value that is not a plain integer string makes parseInt throw
		// NumberFormatException.
		int totalMinutes = Integer.parseInt(appsMinutesList.get(position));
		
		if (!(stepsvalue)) {
			// value is a duration in seconds
			int hr = totalMinutes / 3600;
			// Example: 3725 seconds gives hr 1 and minutes 2, and the leftover 5 seconds are
			// dropped; the hour label follows the number with no space.
			int minutes = totalMinutes % 3600 / 60;
			
			if (hr > 0) {
				appMinutes.setText(hr + context.getString(R.string.hour) + " " + minutes
						+ context.getString(R.string.minute));
			} else if (minutes > 0) {
				appMinutes.setText(minutes + " " + context.getString(R.string.minute));
			} else {
				// Under one minute the raw seconds are shown, so 45 gives 45 followed by the
				// seconds label.
				appMinutes.setText(totalMinutes + " " + context.getString(R.string.sec));
			}
		}else{
			appMinutes.setText(totalMinutes + " " + context.getString(R.string.step));
		}

		return view;
	}
}

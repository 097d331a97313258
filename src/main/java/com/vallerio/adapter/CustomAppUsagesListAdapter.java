/*
 * Binds installed applications to rows that show each app's label, package name, icon, a usage
 * progress bar and a usage time. Parallel lists are read by row position: the application list
 * sets the row count, and the seconds and percentage lists are parsed as integers at the same
 * position, so they must be at least as long and hold integer strings. Times of an hour or more
 * show as hours and whole minutes, shorter ones as minutes with one decimal.
 */
package com.vallerio.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallerio.instant.R;

import java.text.DecimalFormat;
import java.util.List;

public class CustomAppUsagesListAdapter extends ArrayAdapter<ApplicationInfo> {
	private List<ApplicationInfo> appsNameList = null;
	private List<String> appsMinutesList = null;
	private List<String> appsDateList = null;
	private List<String> appsPercentageList = null;
	private Context mContext;
	private PackageManager packageManager;

	public CustomAppUsagesListAdapter(Context context, int appUsagesList,
			List<ApplicationInfo> appNameArrayList,
			List<String> appMinutesArrayList, List<String> appDateArrayList,
			List<String> appPercentageArrayList) {
		// The application list also backs ArrayAdapter, while getCount, getItem and getView read
		// the same list directly.
		super(context, appUsagesList, appNameArrayList);
		mContext = context;
		appsNameList = appNameArrayList;
		appsMinutesList = appMinutesArrayList;
		appsPercentageList = appPercentageArrayList;
		appsDateList = appDateArrayList;
		// Resolved once here so each bind can load labels and icons without looking the manager up
		// again.
		packageManager = mContext.getPackageManager();
	}

	@Override
	public int getCount() {
		return appsNameList != null ? appsNameList.size() : 0;
	}

	@Override
	public ApplicationInfo getItem(int position) {
		return appsNameList != null ? appsNameList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Create ApplicationInfo object from appsNameList ArrayList
		ApplicationInfo data = appsNameList.get(position);

		// helping recycle mechanism
		if (view == null) {
			LayoutInflater inflate = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so layout parameters on the layout's root are not taken
			// from the list.
			view = inflate.inflate(R.layout.app_usages_list, null);
		}

		// Check if ApplicationInfo object exists or not
		if (data != null) {

			// get views defined on custom layout
			TextView appName = (TextView) view.findViewById(R.id.app_name);
			TextView appPackagename = (TextView) view.findViewById(R.id.app_paackage);
			TextView appMinutes = (TextView) view.findViewById(R.id.txt_minutes);
			ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.processbar);

			// set values from Application Info
			appName.setText(data.loadLabel(packageManager));
			appPackagename.setText(data.packageName);
			// Label and icon are loaded from the package manager on every bind, recycled rows
			// included.
			iconview.setImageDrawable(data.loadIcon(packageManager));

			// The percentage string is parsed and passed to the bar unchanged, so it is read
			// against the bar's own maximum.
			pb.setProgress((Integer.parseInt(appsPercentageList.get(position))));
			
			// The stored value is a count of seconds despite the variable name; a non-integer
			// string makes parseInt throw.
			int totalMinutes = Integer.parseInt(appsMinutesList.get(position));
			int hr = totalMinutes / 3600;
			int minutes = totalMinutes % 3600 / 60;

			if (hr > 0) {
				// Example: 5400 seconds gives hr 1 and minutes 30.
				appMinutes.setText(hr + mContext.getString(R.string.hour) + " " + minutes
						+ mContext.getString(R.string.minute));
			} else {
				// Integer division by 6 gives whole tenths of a minute, dropping the remainder,
				// and dividing by 10.0 scales that back to minutes: 95 seconds gives 15, then 1.5.
				Float minute = (float) (totalMinutes / 6 / 10.0);
				// Minutes are cut to tenths and "0.#" keeps at most one decimal with an integer
				// digit: 30 seconds shows "0.5", 120 shows "2", and 3599 shows "59.9".
				DecimalFormat df = new DecimalFormat("0.#");
				appMinutes.setText(df.format(minute) + " " + mContext.getString(R.string.minute));
			}
		}
		// Returned whether or not the application entry at this position was null.
		return view;
	}
}

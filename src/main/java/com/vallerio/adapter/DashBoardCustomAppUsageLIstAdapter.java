/*
 * Binds installed applications to compact dashboard rows showing each app's label, icon and usage
 * time. The application list sets the row count, and the seconds list is read at the same position
 * and parsed as an integer, so it must be at least as long and hold integer strings. Times of an
 * hour or more show as hours and whole minutes, and shorter ones as minutes to one decimal, cut
 * rather than rounded.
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
import android.widget.TextView;

import com.vallerio.instant.R;

import java.text.DecimalFormat;
import java.util.List;

public class DashBoardCustomAppUsageLIstAdapter extends ArrayAdapter<ApplicationInfo> {
    private List<ApplicationInfo> appsNameList = null;
    private List<String> appsMinutesList = null;
    private List<String> appsDateList = null;
    private List<String> appsPercentageList = null;
    private Context mContext;
    private PackageManager packageManager;

    public DashBoardCustomAppUsageLIstAdapter(Context context, int appUsagesList,
                                              List<ApplicationInfo> appNameArrayList,
                                              List<String> appMinutesArrayList, List<String> appDateArrayList,
                                              List<String> appPercentageArrayList) {
        // The same list backs ArrayAdapter and is read directly by getCount, getItem and getView.
        super(context, appUsagesList, appNameArrayList);
        mContext = context;
        appsNameList = appNameArrayList;
        appsMinutesList = appMinutesArrayList;
        appsPercentageList = appPercentageArrayList;
        appsDateList = appDateArrayList;
        // Resolved once here and reused for every label and icon load.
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
            // Only a null convertView is inflated; a recycled row keeps its existing child views
            // and is refilled below.
            view = inflate.inflate(R.layout.dashboard_appusage_item, null);
        }

        // Check if ApplicationInfo object exists or not
        if (data != null) {

            // get views defined on custom layout
            TextView appName = (TextView) view.findViewById(R.id.app_name);
            TextView appMinutes = (TextView) view.findViewById(R.id.txt_minutes);
            ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);

            // set values from Application Info
            appName.setText(data.loadLabel(packageManager));
            // Icon and label are loaded from the package manager on each bind.
            iconview.setImageDrawable(data.loadIcon(packageManager));

            // The stored value is a count of seconds despite the variable name; parseInt throws on
            // a non-integer string.
            int totalMinutes = Integer.parseInt(appsMinutesList.get(position));
            int hr = totalMinutes / 3600;
            // Remainder after whole hours, in whole minutes: 7384 seconds gives hr 2 and minutes
            // 3, and the leftover 4 seconds are dropped.
            int minutes = totalMinutes % 3600 / 60;

            if (hr > 0) {
                appMinutes.setText(hr + mContext.getString(R.string.hour) + " " + minutes
                        + mContext.getString(R.string.minute));
            } else {
                // Dividing by 6 in integers yields tenths of a minute and 10.0 scales it back, so
                // 100 seconds gives 16, then 1.6 minutes.
                Float minute = (float) (totalMinutes / 6 / 10.0);
                // Truncated to one decimal with a leading zero, so 30 seconds shows "0.5" and
                // 3599 shows "59.9".
                DecimalFormat df = new DecimalFormat("0.#");
                appMinutes.setText(df.format(minute) + " " + mContext.getString(R.string.minute));
            }
        }
        // Returned unchanged when the application entry is null, so a recycled row then keeps its
        // previous content.
        return view;
    }
}

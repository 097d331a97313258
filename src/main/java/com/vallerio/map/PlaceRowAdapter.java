/*
 * Binds one place per row: a duration formatted from seconds, a title, and an address line that is
 * hidden when its text is empty. The caller's lists are kept by reference, and dashboardStyle
 * picks between two row layouts.
 */
package com.vallerio.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.oem.SleepTracker;

import com.vallerio.instant.R;

import java.util.List;

/**
 * Rows are backed by three parallel lists indexed by position. seconds sets the count, so titles
 * and addresses must be at least as long.
 */
public class PlaceRowAdapter extends ArrayAdapter<String> {

    private List<String> seconds = null;
    private List<String> titles = null;
    private List<String> addresses = null;
    private Context context;
    private boolean dashboardStyle;

    public PlaceRowAdapter(Context context, int resource, List<String> seconds, List<String> titles, List<String> addresses, boolean dashboardStyle) {
        super(context, resource, seconds);
        this.context = context;
        this.seconds = seconds;
        this.titles = titles;
        this.addresses = addresses;

        this.dashboardStyle = dashboardStyle;
    }


    public int getCount() {
        // A null seconds list yields zero rows instead of a crash.
        if (seconds != null) {
            return seconds.size();
        } else {
            return 0;
        }
    }


    public String getItem(int position) {
        if (seconds != null) {
            // The item is the raw seconds string for that row.
            return seconds.get(position);
        } else {
            return null;
        }
    }


    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing view is inflated. A recycled view is reused as it is, which is why the
        // address visibility is set in both branches below.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(dashboardStyle ? R.layout.dashborad_geofence_list_row : R.layout.geofence_list_row, null);
        }

        TextView txtMinutes = convertView.findViewById(R.id.txt_geofence_minutes);
        TextView txtTitle = convertView.findViewById(R.id.txt_geofence_place_title);
        TextView txtAddress = convertView.findViewById(R.id.txt_geofence_address);

        txtTitle.setText(titles.get(position));
        // Setting VISIBLE in the other branch undoes a GONE left on a recycled row.
        if(addresses.get(position).equals(""))
            txtAddress.setVisibility(View.GONE);
        else{
            txtAddress.setVisibility(View.VISIBLE);
            txtAddress.setText(addresses.get(position));
        }
        // formatSecondsText receives the string exactly as it sits in the list.
        txtMinutes.setText(SleepTracker.formatSecondsText(context, seconds.get(position)));

        return convertView;
    }
}

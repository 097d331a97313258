/*
 * Binds a list of HistoryValues to rows inflated from history_info, showing each item's percent,
 * minutes and date.
 */
package com.vallerio.instant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryValuesAdapter extends ArrayAdapter<HistoryValues> {
    private final Context context;
    private final ArrayList<HistoryValues> historyData;

    public HistoryValuesAdapter(Context context,
                                ArrayList<HistoryValues> historyData) {
        super(context, R.layout.history_info, historyData);
        this.context = context;
        this.historyData = historyData;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing.
        return ( historyData != null  ? historyData.size() : 0 );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryValues hvalues = getItem(position);
        // Inflates only when the list offers no recycled row; a reused row keeps its views, and
        // the lines below overwrite their text.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_info, parent, false);
        }
        TextView tPercent = (TextView) convertView.findViewById(R.id.history_percent);
        TextView tMinutes = (TextView) convertView.findViewById(R.id.history_minute);
        TextView tDate = (TextView) convertView.findViewById(R.id.history_date);

        // Percent gets a "%" suffix and minutes a " minutes" suffix, while the date is shown as
        // stored.
        tPercent.setText(hvalues.percent+"%");
        tMinutes.setText(hvalues.minutes+" minutes");
        tDate.setText(hvalues.date);

        return convertView;
    }
}

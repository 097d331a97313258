/*
 * Lists one row per day with a date and a value, reading times and dates at the same position. A
 * times entry equal to the not_tracked string is shown as is; any other must be an integer, shown
 * as a step count when showSteps is set, otherwise as hours and minutes, minutes, or seconds.
 */
package app.usage.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallerio.instant.R;

import java.util.List;

public class UsageHistoryAdapter extends ArrayAdapter<String> {

    private List<String> times, dates;
    private boolean showSteps;
    private Context context;

    public UsageHistoryAdapter(Context content, int resourceId, List<String> times,
                               List<String> date, boolean showSteps) {
        // The superclass gets no list, so getCount and getItem below supply the data from times.
        super(content, resourceId);
        this.context = content;
        this.times = times;
        this.dates = date;
        this.showSteps = showSteps;
    }

    @Override
    public int getCount() {
        return times != null ? times.size() : 0;
    }

    @Override
    public String getItem(int index) {
        return times != null ? times.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String t;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.app_usages_history_list, null);
        }
        TextView lblTime = (TextView) convertView.findViewById(R.id.history_minutes);
        TextView lblDate = (TextView) convertView.findViewById(R.id.history_date);

        lblDate.setText(dates.get(position));

        // The not_tracked string is compared before parsing, so it never reaches Integer.parseInt.
        if (times.get(position).equals(context.getResources().getString(R.string.not_tracked))) {
            lblTime.setText(times.get(position));
            return convertView;
        }

        int seconds = Integer.parseInt(times.get(position));
        int minutes = (seconds % 3600) / 60;
        int hours = seconds / 3600;

        if (showSteps) {
            // In step mode the number is shown whole: 7500 shows 7500 followed by the step string
            // rather than a time.
            t = seconds + " " + context.getString(R.string.step);
        } else {
            if (hours > 0) {
                t = hours + context.getString(R.string.hour)
                        + " " + minutes + context.getString(R.string.min) ;
            } else {
                if (minutes > 0) {
                    // Unlike the usage list, minutes are truncated here: 150 s shows 2.
                    t = minutes+ " " + context.getString(R.string.minute) ;

                } else {
                    t = seconds + " " + context.getString(R.string.sec);
                }
            }
        }

        lblTime.setText(t);

        return convertView;

    }

}

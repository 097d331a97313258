/*
 * Shows one row per AppUsageEntry with four texts: label with a percent sign, packageName followed
 * by the minute string, time as the date, and duration followed by the unlocks string.
 */
package app.usage.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallerio.instant.AppUsageEntry;
import com.vallerio.instant.R;

import java.util.ArrayList;

public class HistoryInfoAdapter extends ArrayAdapter<AppUsageEntry> {
    private final ArrayList<AppUsageEntry> items;
    private final Context context;

    public HistoryInfoAdapter(Context context, ArrayList<AppUsageEntry> objects) {
        super(context, R.layout.history_info, objects);
        this.context = context;
        this.items = objects;
    }

    @Override
    public int getCount() {
        // A null item list counts as empty.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem comes from ArrayAdapter, which was given the same list as items.
        AppUsageEntry item = getItem(position);

        if (convertView == null) {
            // Inflated with attachToRoot false because the ListView adds the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_info, parent, false);
        }

        TextView percent = (TextView) convertView.findViewById(R.id.history_percent);
        TextView minuteText = (TextView) convertView.findViewById(R.id.history_minute);
        TextView dateText = (TextView) convertView.findViewById(R.id.history_date);
        TextView unlockText = (TextView) convertView.findViewById(R.id.history_unlock_count);

        // Every TextView is set on each call, so a recycled row keeps no old text.
        percent.setText(item.label + "%");

        minuteText.setText(item.packageName + " " + this.context.getString(R.string.minute));

        dateText.setText(item.time);
        unlockText.setText(item.duration + " " + this.context.getString(R.string.unlocks));

        return convertView;

    }
}

/*
 * Fills one compact ListView row per app with its short name, icon and usage time, reading apps
 * and usageSeconds at the same position. The raw seconds string goes straight to
 * SleepTracker.formatSecondsText for the time text.
 */
package app.usage.adapters;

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

import java.util.List;

public class DashboardUsageAdapter extends ArrayAdapter<ApplicationInfo> {
    private List<ApplicationInfo> apps;
    /**
     * Seconds as strings, parallel to apps; never parsed here.
     */
    private List<String> usageSeconds;
    private PackageManager packageManager;
    private Context context;

    public DashboardUsageAdapter(Context context, int textViewResourceId,
                                 List<ApplicationInfo> objects, List<String> usageSeconds,
                                 List<String> usageTimes, List<String> progress) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.apps = objects;
        this.usageSeconds = usageSeconds;
        packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        // A null app list counts as empty; getItem then returns null.
        return this.apps != null ? this.apps.size() : 0;
    }

    @Override
    public ApplicationInfo getItem(int index) {
        return this.apps != null ? this.apps.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are plain positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates a new row only when no recycled view is given.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.dashboard_appusage_item, null);
        }

        ApplicationInfo data = apps.get(position);
        // A null entry leaves the view unbound and returns it as is.
        if (data != null) {
            TextView usageAppName = (TextView) view.findViewById(R.id.app_name);
            TextView appTime = (TextView) view.findViewById(R.id.txt_minutes);
            ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);

            // Reads the package name through apps again; it is the same object as data.
            usageAppName.setText(app.oem.SleepTracker.getAppShortName(context, apps.get(position).packageName));
            appIcon.setImageDrawable(data.loadIcon(packageManager));
            appTime.setText(app.oem.SleepTracker.formatSecondsText(context, usageSeconds.get(position)));
        }

        return view;
    }
}

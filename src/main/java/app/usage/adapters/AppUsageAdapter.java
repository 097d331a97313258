/*
 * Fills one ListView row per app from three lists read at the same position: ApplicationInfo
 * entries, usage seconds and progress values, the last two as decimal integer strings. getView
 * reuses a recycled row when given one, then sets the short app name from SleepTracker, the
 * package name, the icon loaded through the cached PackageManager, the progress bar and a
 * formatted usage time.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallerio.instant.R;

import java.util.List;

public class AppUsageAdapter extends ArrayAdapter<ApplicationInfo> {
    private List<ApplicationInfo> apps;
    /**
     * Parallel to apps by position; both are parsed with Integer.parseInt, so a non-numeric entry
     * throws NumberFormatException while binding.
     */
    private List<String> usageSeconds, progress;
    private Context context;
    private PackageManager packageManager;

    public AppUsageAdapter(Context context, int textViewResourceId,
                           List<ApplicationInfo> objects, List<String> usageSeconds,
                           List<String> usageTimes, List<String> progress) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.apps = objects;
        this.usageSeconds = usageSeconds;
        this.progress = progress;
        packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        // A null app list counts as empty, and getItem then returns null.
        return this.apps != null ? this.apps.size() : 0;
    }

    @Override
    public ApplicationInfo getItem(int index) {
        return this.apps != null ? this.apps.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row is inflated only when no recycled view is passed in; otherwise its views are
        // overwritten below.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.app_usages_list, null);
        }

        ApplicationInfo data = apps.get(position);
        // A null entry skips all binding and returns the view as it is.
        if (data != null) {
            TextView usageAppName = (TextView) view.findViewById(R.id.app_name);
            TextView usageAppPackage = (TextView) view.findViewById(R.id.app_paackage);
            TextView appTime = (TextView) view.findViewById(R.id.txt_minutes);
            ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
            ProgressBar pg = (ProgressBar) view.findViewById(R.id.processbar);

            usageAppName.setText(app.oem.SleepTracker.getAppShortName(context, data.packageName));
            usageAppPackage.setText(data.packageName);
            appIcon.setImageDrawable(data.loadIcon(packageManager));
            pg.setProgress(Integer.parseInt(progress.get(position)));

            int seconds = Integer.parseInt(usageSeconds.get(position));
            // Minutes count only the part past full hours: 3725 s leaves 125 s, so 2.
            int minutes = (seconds % 3600) / 60;
            int hours = seconds / 3600;
            String t;
            // Example: 3725 s shows 1 hour 2 min. Under an hour, the minute count is rounded
            // rather than truncated, so 150 s shows 3 minutes and 90 s shows 2, but never up to 60.
            if (hours > 0) {
                t = hours + context.getString(R.string.hour)
                        + " " + minutes + context.getString(R.string.min) ;
            } else {
                if (minutes > 0) {
                    t = Math.min(59, Math.round(seconds / 60.0)) + " " + context.getString(R.string.minute);
                } else {
                    // Under one minute the raw seconds are shown, such as 45 followed by the sec
                    // string.
                    t = seconds + " " + context.getString(R.string.sec);
                }
            }
            appTime.setText(t);
        }

        return view;
    }
}

/*
 * Shows per-app usage rows in a list. Each position pairs a package name with an optional minute
 * count and an optional percentage change, all read from parallel lists by the same index. The
 * names list sets the row count, so the minutes and percentages lists, when not null, must be at
 * least as long. getView inflates a row once, keeps its three views in a holder stored as the view
 * tag, then fills the icon from the package manager and the time and percentage from the lists. A
 * null minutes or percentages list hides that view instead of filling it.
 */
package com.vallerio.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.oem.SleepTracker;
import com.vallerio.instant.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppUsageAdapter extends BaseAdapter {

    private Context context;
    private PackageManager packageManager;

    List<String> names;
    List<Integer> minutes;
    List<Integer> percentages;

    public AppUsageAdapter(Context appContext, List<String> packages, List<Integer> minutes, List<Integer> percentages) {
        context = appContext;
        this.names = packages;
        this.minutes = minutes;
        this.percentages = percentages;
        packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int i) {
        return names.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        AppUsageAdapter.AppUsageRowHolder mHolder;
        // A recycled row carries its holder in the tag, so the view lookups run only when a row is
        // first inflated. Text and icon are set again on each bind because a recycled view still
        // shows the last row's values.
        if (view == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the row root's layout parameters from the XML are
            // not applied.
            view = li.inflate(R.layout.appusage_report_row, null);
            mHolder = new AppUsageAdapter.AppUsageRowHolder();

            mHolder.timeText = (TextView) view.findViewById(R.id.txt_report_time);
            mHolder.percentageText = (TextView)view.findViewById(R.id.txt_report_percentage);
            mHolder.icon = view.findViewById(R.id.img_widget);
            view.setTag(mHolder);
        } else {
            mHolder = (AppUsageAdapter.AppUsageRowHolder) view.getTag();
        }

            try {
                // Throws NameNotFoundException for a package that is not installed. The row is then
                // cleared.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(names.get(i), 0);
                if (appInfo != null) {
                    Drawable d1 = appInfo.loadIcon(packageManager);
                    Bitmap appIcon = SleepTracker.drawableToBitmap(d1);
                    mHolder.icon.setImageBitmap(appIcon);

                    if (minutes != null) {

                        long currentMinute = minutes.get(i);

                        long hours = TimeUnit.MINUTES.toHours(currentMinute);
                        // Minutes left over after whole hours, taken before any rounding: 150
                        // gives hours 2 and remainMinutes 30, so the hour stays at 2.
                        long remainMinutes = currentMinute - TimeUnit.MINUTES.toHours(currentMinute) * 60;
                        // Rounds to the nearest hour, with exactly 30 rounding down, so 150 shows
                        // 2 and 151 shows 3. Under an hour shows minutes, and zero minutes clears the
                        // text.
                        if (hours > 0) {
                            if(remainMinutes > 30){
                                hours = hours + 1;
                            }
                            mHolder.timeText.setText(hours + context.getResources().getString(R.string.hour));
                        } else if (remainMinutes > 0) {
                            // Under an hour the raw count is shown, so 45 gives 45 followed by the
                            // min string.
                            mHolder.timeText.setText(Math.round(currentMinute) + " " + context.getString(R.string.min));
                        } else {
                            mHolder.timeText.setText("");
                        }
                    } else {
                        mHolder.timeText.setVisibility(View.GONE);
                    }
                    if (percentages != null){

                        // A null entry means there is no change figure for this app, and it blanks
                        // the text rather than hiding the view.
                        if(percentages.get(i)!=null) {
                            // Zero counts as a gain, so 0 shows +0% in green. A value of -12 shows
                            // -12% in red, with its minus sign coming from the number itself.
                            if (percentages.get(i) >= 0) {
                                // The color resource's int value is written into the font tag.
                                // fromHtml turns the markup into spans, which BufferType.SPANNABLE
                                // keeps.
                                String initialColor = "<font color=" + context.getResources().getColor(R.color.report_green_color) + ">";
                                mHolder.percentageText.setText(Html.fromHtml(initialColor + "+" + String.valueOf(percentages.get(i)) + "%</font>"), TextView.BufferType.SPANNABLE);
                            } else {
                                String finalColor = "<font color=" + context.getResources().getColor(R.color.report_red_color) + ">";
                                mHolder.percentageText.setText(Html.fromHtml(finalColor + String.valueOf(percentages.get(i)) + "%</font>"), TextView.BufferType.SPANNABLE);
                            }
                        }else{
                            mHolder.percentageText.setText("");
                        }

                    }else{
                        mHolder.percentageText.setVisibility(View.GONE);
                    }

                }


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Clearing all three views stops a recycled row from keeping another app's icon
                // and figures.
                mHolder.icon.setImageDrawable(null);
                mHolder.timeText.setText("");
                mHolder.percentageText.setText("");
            }

        return view;
    }

    /**
     * Holds a row's views so findViewById runs once per inflated row.
     */
    static class AppUsageRowHolder {
        ImageView icon;
        TextView timeText,percentageText;
    }

}

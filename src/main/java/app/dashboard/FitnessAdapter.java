/*
 * Shows one RecyclerView row per entry: each numeric label formatted as time text, a bar sized
 * against the largest value, and an icon resource taken from a parallel list at the same index.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallerio.instant.R;

import app.oem.SleepTracker;

import java.util.List;

public class FitnessAdapter extends RecyclerView.Adapter<FitnessAdapter.FitnessViewHolder> {

    private List<String> labels;
    private List<Integer> iconResIds;

    private int barMaxWidth, maxValue;
    private Context context;

    public FitnessAdapter(Context mContext, List<String> mLabels, List<Integer> mIconResIds,
                          int barWidth, long maxMinutes)

    {
        this.context = mContext;
        this.labels = mLabels;
        this.iconResIds = mIconResIds;
        this.barMaxWidth = barWidth;
        // The long maximum is narrowed to int and used as the divisor in every bind, so it must be
        // nonzero whenever the list has rows.
        this.maxValue = (int) maxMinutes;
    }

    @Override
    public int getItemCount() {
        return labels != null ? labels.size() : 0;
    }

    @Override
    public void onBindViewHolder(FitnessViewHolder appUsageViewHolder, int position) {

        appUsageViewHolder.timeText.setText(SleepTracker.formatSecondsText(context, labels.get(position)));
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/Nunito-Regular.ttf");
        appUsageViewHolder.timeText.setTypeface(custom_font);

        // Each label must be a whole number, since the same string is both formatted for display
        // and parsed for the bar. A non-numeric label throws.
        int value = Integer.parseInt(labels.get(position));

        // The percent is an integer first, then converted to pixels. For example, a value of 30
        // against a maximum of 120 with a 400 pixel bar gives 25, then 100 pixels.
        int barPixels = (int) (barMaxWidth * ((value * 100 / maxValue) / (double) 100));
        appUsageViewHolder.graphBar.setWidth(barPixels);
        // iconResIds must be at least as long as labels, because both are read at the same index.
        appUsageViewHolder.imageIcon.setImageResource(iconResIds.get(position));


    }

    @Override
    public FitnessViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.dashboard_fitness_recycler_row, viewGroup, false);
        return new FitnessViewHolder(itemView);
    }

    public class FitnessViewHolder extends RecyclerView.ViewHolder {


        ImageView imageIcon;
        TextView timeText, graphBar;

        private FitnessViewHolder(View itemView) {
            super(itemView);

            imageIcon = (ImageView) itemView.findViewById(R.id.img_icon);
            timeText = (TextView) itemView.findViewById(R.id.txt_time);
            graphBar = (TextView) itemView.findViewById(R.id.txt_graph_width);


        }
    }
}

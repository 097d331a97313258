/*
 * Binds weekly summary rows in a RecyclerView, each with an icon, an upper-cased label, a subtitle
 * and a horizontal bar whose width is scaled from its value. Rows come from parallel lists indexed
 * by position. labels sets the count, so the other lists must be at least as long.
 * onCreateViewHolder inflates a row and looks up its views once, and onBindViewHolder sizes and
 * fills them.
 */
package com.vallerio.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallerio.instant.R;

import java.util.List;

public class WeekSummaryAdapter extends RecyclerView.Adapter<WeekSummaryAdapter.WeekSummaryViewHolder> {

    private List<String> labels;
    private List<String> values;
    private List<String> subtitles;
    private List<Integer> icons;
    private List<Integer> backgrounds;
    /**
     * Bar width at 100 percent, before the added minimum.
     */
    private int maxWidth;
    /**
     * Value that counts as 100 percent. It must be nonzero because binding divides by it.
     */
    private int maxValue;

    public WeekSummaryAdapter(Context context, List<String> labels, List<String> values, List<String> subtitles, List<Integer> icons, List<Integer> backgrounds, int maxWidth, int maxValue) {
        this.labels = labels;
        this.values = values;
        this.subtitles = subtitles;
        this.icons = icons;
        this.backgrounds = backgrounds;
        this.maxWidth = maxWidth;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemCount() {
        return (labels != null ? labels.size() : 0);
    }

    @Override
    public void onBindViewHolder(WeekSummaryViewHolder holder, int position) {

        // values hold integer strings, and a non-numeric entry throws NumberFormatException.
        // Integer division truncates: value 60 with maxValue 120 gives 50.
        int percentage = Integer.parseInt(values.get(position)) * 100 / maxValue;
        int barSize = (int) (maxWidth * ((double) percentage / 100));

        //Adding minimum 10%
        barSize= (int) (barSize + maxWidth * 0.1);

        holder.bar.setWidth(barSize);
        holder.bar.setBackgroundResource(backgrounds.get(position));
        holder.icon.setImageResource(icons.get(position));
        // toUpperCase uses the default locale.
        holder.message.setText(labels.get(position).toUpperCase());
        holder.minutesLabel.setText(subtitles.get(position));

    }

    @Override
    public WeekSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Passing parent with attachToRoot false applies the row's XML layout parameters while
        // leaving attachment to the RecyclerView.
        View view = layoutInflater.inflate(R.layout.week_summary_row, parent, false);

        return new WeekSummaryViewHolder(view);
    }

    public class WeekSummaryViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView message, minutesLabel, bar;

        public WeekSummaryViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_summary);
            bar = itemView.findViewById(R.id.txt_bar_view);
            message = itemView.findViewById(R.id.txt_bar_msg);
            minutesLabel = itemView.findViewById(R.id.txt_bar_min);
        }

    }
}

/*
 * Binds one RecyclerView row per entry of a list of minute counts, each with an icon, a duration
 * text, a bar scaled against the largest count and a signed percent label. The minutes, iconIds
 * and percents lists are read at the same adapter position, and minutes alone sets the row count.
 * The bar width is first taken from the row's share of maxMinutes. Once the percent label has been
 * measured, the bar is narrowed so the label fits beside it. The period string picks the
 * comparison caption and whether daily values are capped.
 */
package com.vallerio.Insight;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.oem.SleepTracker;

import com.vallerio.instant.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class InsightAdapter extends RecyclerView.Adapter<InsightAdapter.InsightHolder>
{
    private List<String> minutes;
    private List<Integer> iconIds;
    private Context context;
    /**
     * barWidth is shared by every row and rewritten on each bind. maxMinutes is the denominator
     * for the bar ratio, and zero means no bar is sized.
     */
    private int barWidth,maxBarWidth,maxMinutes;
    private List<Long> percents;
    private String period;
    public InsightAdapter(Context context, List<String> minutes, List<Integer> iconIds,List<Long> percents,int maxBarWidth,long maxMinutes,String period){
        this.context=context;
        this.minutes = minutes;
        this.iconIds = iconIds;
        this.percents=percents;
        this.period=period;
        this.maxBarWidth=maxBarWidth;
        this.maxMinutes=(int)maxMinutes;

    }
    @Override
    public int getItemCount() {
        // A null minutes list gives an empty list instead of an exception.
        return minutes !=null ? minutes.size() : 0;
    }

    @Override
    public void onBindViewHolder(final InsightHolder holder, final int position) {
        holder.time.setText(SleepTracker.formatSecondsText(context,minutes.get(position)));
        Typeface typeface= Typeface.createFromAsset(context.getAssets(),"fonts/Nunito-Regular.ttf");
        holder.time.setTypeface(typeface);
        holder.comparedPercent.setTypeface(typeface);
        holder.comparedTo.setTypeface(typeface);
        // The minute string must be a plain integer, or parseInt throws NumberFormatException.
        final int rowMinutes=Integer.parseInt(minutes.get(position));
        if(maxMinutes>0){
            // Integer division truncates before scaling. For example, 91 of 360 minutes gives
            // percent 25 and quotient 0.25, and with maxBarWidth 400 the bar is 100 pixels wide.
            // The maxMinutes check above keeps this from dividing by zero.
            int percent=(rowMinutes*100)/maxMinutes;
            double quotient=((double)percent/100);
            barWidth=(int)(maxBarWidth*quotient);
            // The value is copied to a final local because other rows' binds can change the shared
            // barWidth field before this row's layout pass runs.
            final int rowBarWidth=barWidth;

            final ViewTreeObserver viewTreeObserver = holder.comparedPercent.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The bar gives up the label's measured width plus 5 pixels, and only rows
                        // with a non-zero value are resized.
                        int actualWidth=holder.comparedPercent.getMeasuredWidth()+5;
                        barWidth=rowBarWidth-actualWidth;
                        if(rowMinutes>0)
                            holder.graphBar.setWidth(barWidth);
                        // The listener removes itself after one pass, so the width is applied once
                        // per bind. Releases before Jelly Bean only offer the older method name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            holder.comparedPercent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            holder.comparedPercent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                });
            }

        }
        int mins=rowMinutes;
        // Switching on a null period throws NullPointerException. Week and month only set the
        // caption, and any other value leaves the caption from an earlier bind.
        switch (period){
            case "today":
            case "yesterday":
                holder.comparedTo.setText(context.getResources().getString(R.string.insight_previous_day));
                // Daily periods cap values above a full day
                if(mins>1440)
                    mins=1200;
                break;
            case "week":
                holder.comparedTo.setText(context.getResources().getString(R.string.insight_previous_week));
                break;
            case "month":
                holder.comparedTo.setText(context.getResources().getString(R.string.insight_previous_month));
                break;

        }
        holder.icon.setImageResource(iconIds.get(position));
        TimeUnit timeUnit=TimeUnit.MINUTES;
        long totalMinutesInt=mins;
        // The total is split into days, leftover hours and leftover minutes. For example, 1500
        // gives 1 day, 1 hour and 0 minutes, but a daily 1500 is first capped to 1200 and shows 20
        // hours and 0 minutes.
        int day = (int) timeUnit.toDays(totalMinutesInt);
        long hours = timeUnit.toHours(totalMinutesInt) - (day * 24);
        long minute = timeUnit.toMinutes(totalMinutesInt) - (timeUnit.toHours(totalMinutesInt) * 60);
        // When days are present, all three parts are shown. Otherwise hours and minutes are shown
        // if hours are positive. Otherwise only minutes are shown, using the separate
        // R.string.minute label.
        String durationText=day>0?day+context.getResources().getString(R.string.day)+" "+hours+context.getResources().getString(R.string.hour)+" "+minute+context.getResources().getString(R.string.min):hours>0?hours+context.getResources().getString(R.string.hour)+" "+minute+context.getResources().getString(R.string.min):minute+context.getResources().getString(R.string.minute);
        holder.time.setText(durationText);
        // If percents has no entry for this position, the label keeps its previous text. Positive
        // values get a plus sign and all others a leading space.
        if(percents.size()>position){
            if(percents.size() >position && percents.get(position)>0)
                holder.comparedPercent.setText("+"+percents.get(position)+"%");
            else
                holder.comparedPercent.setText(" "+percents.get(position)+"%");
        }
        // The first three rows never show the caption. Visibility is set both ways because holders
        // are recycled between positions.
        if(position==0||position==1||position==2)
            holder.comparedTo.setVisibility(View.GONE);
        else
            holder.comparedTo.setVisibility(View.VISIBLE);
    }

    @Override
    public InsightHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.insight_recycler_adapter_view,parent,false);

        return new InsightHolder(v);
    }
    /**
     * Holds the row's views, looked up once when the holder is created so that binds need no
     * lookups.
     */
    public class InsightHolder extends RecyclerView.ViewHolder{
        ImageView icon;
       TextView time;
        TextView graphBar,comparedPercent;
        TextView comparedTo;
        private InsightHolder(View view) {
            super(view);
            icon=(ImageView)view.findViewById(R.id.insight_img_icon);
            time=(TextView)view.findViewById(R.id.insight_txt_time);
            graphBar=(TextView)view.findViewById(R.id.insight_txt_graph_width);
            comparedPercent=(TextView)view.findViewById(R.id.txt_compared_percent);
            comparedTo=(TextView)view.findViewById(R.id.txt_compared_to);

        }
    }
}

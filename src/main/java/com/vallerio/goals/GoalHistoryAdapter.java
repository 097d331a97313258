/*
 * Turns a list of GoalHistory records into list rows, each with a date, a value/goal text, a
 * percent text and a progress bar. The three flags given to the constructor pick which metric
 * getView renders. Every enabled metric writes into the same three views, so when several flags
 * are true, the last enabled one (sleep after steps after minutes) is what stays on screen.
 * Percentages are capped at 100 and mostly computed with integer division.
 */
package com.vallerio.goals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallerio.instant.R;

import java.util.ArrayList;

public class GoalHistoryAdapter extends BaseAdapter{
    private int stepsPercent,sleepPercent,minutesPercent;
    private Context context;
    private ArrayList<GoalHistory> items;
    private GoalHistory currentItem;
    private Boolean showMinutes, showSteps, showSleep;

    public GoalHistoryAdapter(Context context,ArrayList<GoalHistory> list,Boolean showMinutes,Boolean showSteps,boolean showSleep){
        this.context = context;
        items = list;
        this.showMinutes = showMinutes;
        this.showSteps = showSteps;
        this.showSleep = showSleep;
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list counts as empty, so the list shows no rows instead of failing.
        if(items!=null){count = items.size();}
        return count;
    }

    @Override
    public GoalHistory getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentItem = new GoalHistory();
        currentItem = getItem(position);
        View row = convertView;
        // Reuses the recycled row when the list supplies one and inflates goals_history_info only
        // otherwise; the views are looked up again on every call and their contents set below.
        if(row == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.goals_history_info,parent,false);
        }

        ProgressBar progressBar = (ProgressBar)row.findViewById(R.id.goals_history_progress);
        TextView txtPercent = (TextView)row.findViewById(R.id.goals_history_percent);
        TextView txtDate = (TextView)row.findViewById(R.id.goals_history_date);
        TextView txtValue = (TextView)row.findViewById(R.id.goals_history_min);
        if(showMinutes){
            int value = 0;
            if(currentItem.getMinutes()!=0){
                // The >= test caps the value at 100 and also catches a goal of 0 with non-zero
                // minutes, so the division only runs when minutes are below the goal; for example,
                // 30 of 120 minutes gives 30*100/120 = 25.
                if(currentItem.getMinutes()>=currentItem.getMaxMinutes()){
                    value = 100;
                }else {
                    value = currentItem.getMinutes() * 100 / currentItem.getMaxMinutes();}
                currentItem.setSleepPercent(value);
                txtValue.setText(currentItem.getMinutes()+"/"+currentItem.getMaxMinutes());
                txtPercent.setText(value + context.getResources().getString(R.string.percent));}
            else{
                value = 0;
                txtValue.setText(value+"/"+currentItem.getMaxMinutes());
                txtPercent.setText(value + context.getResources().getString(R.string.percent));}
            minutesPercent = value;
            progressBar.setProgress(value);}
        if(showSteps){
            int value = 0;
            if(currentItem.getPercent() != 0){
                // The percent field holds the step count here; for example, 4000 of 10000 gives
                // 40, and a count at or above the goal shows 100.
                if(currentItem.getPercent()>=currentItem.getMaxSteps()){
                    value = 100;
                }else {
                    value = currentItem.getPercent() * 100 / currentItem.getMaxSteps();}
                txtValue.setText(currentItem.getPercent()+"/"+currentItem.getMaxSteps());
                txtPercent.setText(value + context.getResources().getString(R.string.percent));
            }else{
                value = 0;
                txtValue.setText(value+"/"+currentItem.getMaxSteps());
                txtPercent.setText(value + context.getResources().getString(R.string.percent));
            }
            stepsPercent = value;
            progressBar.setProgress(value);}
        if(showSleep){
            int value = 0;
            if(currentItem.getSleepSeconds() != 0){
                // Sleep is stored in seconds; shown and compared in hours
                if(currentItem.getSleepSeconds()<3600){
                    float hours = currentItem.getSleepSeconds()/3600f;
                    if(hours>=currentItem.getMaxSleep()){
                        value = 100;
                    }else {
                        value = (int) (100*hours / currentItem.getMaxSleep());
                    }
                    txtValue.setText(hours+"/"+currentItem.getMaxSleep());
                }else {
                    // From one hour up, seconds are truncated to whole hours before comparing:
                    // 27000 s is 7 h, so a goal of 8 gives 7*100/8 = 87 and the text 7/8.
                    if(currentItem.getSleepSeconds()/3600>=currentItem.getMaxSleep()){value = 100;}else {
                        value = (currentItem.getSleepSeconds() / 3600) * 100 / currentItem.getMaxSleep();}
                    txtValue.setText(currentItem.getSleepSeconds()/3600+"/"+currentItem.getMaxSleep());
                }
                currentItem.setSleepPercent(value);
            }else{
                value = 0;
                txtValue.setText(value+"/"+currentItem.getMaxSleep());
            }
            txtPercent.setText(value + context.getResources().getString(R.string.percent));
            sleepPercent = value;
            progressBar.setProgress(value);
        }
        // The date is set whatever the flags, so a row with no metric enabled still shows its
        // date.
        txtDate.setText(currentItem.getDate());
        return row;
    }
}

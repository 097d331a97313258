/*
 * Backs a grid of count cells that each show the same pizza slice image; no data sits behind the
 * cells, so getItem and getItemId just hand back the position.
 */
package com.vallerio.report;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vallerio.instant.R;

/**
 * Grid cells for the fitness report: one pizza slice image per slice counted.
 */
public class PizzaSliceAdapter extends BaseAdapter {
    private Context context;
    private int count;

    public PizzaSliceAdapter(Context context, int count) {
        this.context = context;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every cell this adapter makes is an ImageView, so a recycled view can be cast and reused
        // as is.
        ImageView slice = convertView != null ? (ImageView) convertView : new ImageView(context);
        slice.setImageResource(R.drawable.pizza_slice);
        return slice;
    }
}

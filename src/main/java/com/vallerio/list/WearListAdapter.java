/*
 * Binds the watch summary rows to a WearableListView from three parallel lists held by reference.
 * labels gives each row's text and sets the row count, iconIds gives a drawable resource, and
 * imageData supplies Base64 image bytes for rows whose icon id is 0. Each row view is inflated
 * from list_row and wrapped in a ViewHolder that looks up its image and text views once.
 */
package com.vallerio.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.wearable.view.WearableListView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.instant.R;

import java.util.List;

public class WearListAdapter extends WearableListView.Adapter   {
    private static int imageCursor = 0;
    private List<String> labels = null;
    private List<String> imageData = null;
    private List<Integer> iconIds = null;
    private LayoutInflater inflater;
    private Context context = null;

    TextView labelView;
    ImageView iconView;


    /**
     * Keeps the given list objects, so changes the caller makes show up on the next bind. iconIds
     * and imageData need an entry at every label index, since binding reads all three lists at the
     * same position.
     */
    public WearListAdapter(Context context,
                           List<String> labels, List<Integer> iconIds, List<String> imgData) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.imageData = imgData;
        this.labels = labels;
        this.iconIds = iconIds;

    }

    @Override
    public int getItemCount() {
        // A null labels list yields no rows.
        if(labels != null) {
            return labels.size();
        }
        else {
            return 0;
        }

    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ViewHolder cardViewHolder = (ViewHolder) holder;
        labelView = cardViewHolder.text;
        iconView = cardViewHolder.icon;
        // an icon id of 0 marks a row whose image is a Base64-encoded bitmap
        if(iconIds.get(position) == 0) {
            // Decodes with the default Base64 flags. BitmapFactory returns null for bytes that are
            // not an image, and setting a null bitmap leaves the row without a picture.
            byte[] decodedString = Base64.decode(imageData.get(position), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            iconView.setImageBitmap(decodedByte);
            imageCursor++;
            if(imageCursor == imageData.size()) {
                imageCursor = 0;
            }
        } else {
            iconView.setImageResource(iconIds.get(position));
        }

        labelView.setText(labels.get(position));
        holder.itemView.setTag(position);
    }

    public WearableListView.ViewHolder newViewHolder(
            ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout parameters on list_row's root element are not
        // applied.
        return new ViewHolder(
                inflater.inflate(R.layout.list_row, null));
    }


    private static class ViewHolder extends WearableListView.ViewHolder {

        private ImageView icon;
        private TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.img_activity);
            text = (TextView) itemView.findViewById(R.id.txt_value);
        }
    }

}

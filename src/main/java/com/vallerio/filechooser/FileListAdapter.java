/*
 * Builds each row of the file chooser list from a FileItem. It reuses a recycled row when one is
 * given and inflates the layout only otherwise. The item's flags choose the icon and the text of
 * the second line.
 */
package com.vallerio.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.instant.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileItem> {

    private Context context;
    private int layoutResId;
    /**
     * Holds the same list given to super, and getItem and getView read it directly.
     */
    private List<FileItem> items;

    public FileListAdapter(Context context, int layoutResourceId, List<FileItem> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        this.items = items;
    }

    @Override
    public FileItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row is created without the ListView's layout
            // parameters.
            row = inflater.inflate(layoutResId, null);
        }

        FileItem item = items.get(position);

        if (item != null) {
            ImageView ivImage = (ImageView) row.findViewById(R.id.img1);
            TextView tvName = (TextView) row.findViewById(R.id.TextView01);
            TextView tvPath = (TextView) row.findViewById(R.id.TextView02);

            // The row type comes from the item's flags, as FileChooserActivity reads it.
            if (item.isFolder()) {
                ivImage.setImageResource(R.drawable.folder);
                // Null checks on tvPath and tvName let a layout that lacks those views still
                // render.
                if (tvPath != null)
                    tvPath.setText(item.getData());
            } else if (item.isParent()) {
                ivImage.setImageResource(R.drawable.folder_back);
                // A parent row shows its target path instead of the descriptive data text.
                if (tvPath != null)
                    tvPath.setText(item.getPath());
            } else {
                // The comparison ignores case, so "DB.INSTANT" also gets the file icon. Any other
                // file clears the image, so a recycled row cannot keep an icon from an earlier
                // item.
                if (item.getName().toLowerCase().endsWith(".instant")) {
                    ivImage.setImageResource(R.drawable.file);
                } else {
                    ivImage.setImageDrawable(null);
                }
                if (tvPath != null)
                    tvPath.setText(item.getData());
            }

            if (tvName != null) tvName.setText(item.getName());
        }
        return row;
    }
}

/*
 * Callbacks for dragging a RecyclerView row and moving it between positions.
 */
package com.vallerio.dashboard;

import androidx.recyclerview.widget.RecyclerView;

public interface RowDragListener {
    void onRowDrag(int position, RecyclerView rv);

    boolean onRowMove(int fromPosition, int toPosition);
}

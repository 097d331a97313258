/*
 * Connects ItemTouchHelper gestures on the dashboard list to a RowDragListener: rows may be
 * dragged in four directions and swiped to the start or end. A swipe becomes onRowDrag with the
 * row's adapter position and the RecyclerView given to the constructor, and each drag step becomes
 * onRowMove. Holders that implement ActionCallback get onDecline when a drag or swipe starts and
 * onAccept when the row is released.
 */
package com.vallerio.dashboard;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DashboardDragCallback extends ItemTouchHelper.Callback {

    private final RowDragListener listener;
    private final RecyclerView recyclerView;

    public DashboardDragCallback(RowDragListener listener, RecyclerView recyclerView){
        this.listener = listener;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ActionCallback) {
                ((ActionCallback) viewHolder).onDecline();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets any transparency left on the row when it is released.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ActionCallback) {
            ((ActionCallback) viewHolder).onAccept();
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {

        // The adapter position is used instead of the second argument, which ItemTouchHelper
        // passes as the swipe direction.
        listener.onRowDrag(viewHolder.getAdapterPosition(), recyclerView);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Rows whose view type is 3 are not forwarded. true is returned either way.
        if (source.getItemViewType() != 3) {
            listener.onRowMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }
}

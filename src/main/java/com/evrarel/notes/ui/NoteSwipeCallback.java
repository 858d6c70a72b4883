/*
 * Configures ItemTouchHelper for a note list. Rows are dragged vertically, but never from a long
 * press. The drag is clamped at both ends of the to-do range, and moves and dismissals are
 * forwarded to an ItemMoveCallback. View holders that implement ActionCallback are told when a
 * touch action starts and when their view is cleared afterwards.
 */
package com.evrarel.notes.ui;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class NoteSwipeCallback extends ItemTouchHelper.Callback {
    private ItemMoveCallback adapter;

    public NoteSwipeCallback(ItemMoveCallback adapter) {
        this.adapter = adapter;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Restores full opacity in case the row was faded during the action.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ActionCallback) {
            ((ActionCallback) viewHolder).onActionEnd();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up and down drag directions only; the swipe directions are 0.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, a drag begins only through an explicit startDrag call on the
        // helper.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        // Index of the last to-do row, e.g. 4 when there are 5 to-dos. Rows at or past it cannot
        // be drawn moving down.
        int itemCount = adapter.getTodoCount() - 1;
        // Keep the first item from moving up and the last item from moving down
        if(pos == 0 && dY < 0 || pos >= itemCount && dY > 0) {
            dY = 0;
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder dest) {
        boolean movable = true;
        // Rows of different view types never swap. Moves are reported only when the target lies
        // inside the to-do range.
        if (source.getItemViewType() != dest.getItemViewType()) {
            movable = false;
        }
        else if (adapter != null && dest.getAdapterPosition() < adapter.getTodoCount()) {
            adapter.onItemMove(source.getAdapterPosition(), dest.getAdapterPosition());
        }

        return movable;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Fires for drag or swipe start; the idle state is handled by clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ActionCallback) {
            ((ActionCallback) viewHolder).onActionStart();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}

/*
 * Hooks for moving or swipe-dismissing rows by list position, plus a to-do count.
 */
package com.evrarel.notes.ui;

public interface ItemMoveCallback {
    // Row swiped
    void onItemDismiss(int position);
    boolean onItemMove(int fromPosition, int toPosition);
    int getTodoCount();
}

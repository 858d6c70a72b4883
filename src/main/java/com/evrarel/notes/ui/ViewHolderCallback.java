/*
 * Callback handed a RecyclerView view holder once it is bound.
 */
package com.evrarel.notes.ui;

import android.support.v7.widget.RecyclerView;

public interface ViewHolderCallback {
    void onViewHolderBound(RecyclerView.ViewHolder holder);
}

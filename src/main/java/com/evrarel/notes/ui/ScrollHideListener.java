/*
 * Passes RecyclerView scroll deltas to subclass hooks. Once scrolling stops, it calls onHidden or
 * onShown depending on how far the target view is translated upward.
 */
package com.evrarel.notes.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 滚动时隐藏/显示控件控制器
 */
public abstract class ScrollHideListener extends RecyclerView.OnScrollListener {

    protected View targetView;
    private int scrollThreshold;

    public ScrollHideListener(Context context, View target, int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
        this.targetView = target;
    }

    public abstract void onShown();
    public abstract void onScrolledBy(int dy, int dx);
    public abstract void onHidden(RecyclerView recyclerView);

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
            float translationY = targetView.getTranslationY();
            // A translation of zero or more means the target is not pulled up, so there is nothing
            // to settle.
            if(translationY >= 0f) return;
            float hiddenDistance = Math.abs(translationY);

            // With a threshold of 100, a target hidden by more than 80 px gets onHidden; otherwise
            // it gets onShown.
            if (hiddenDistance > scrollThreshold * 0.8f) {
                onHidden(recyclerView);
            } else {
                onShown();
            }
        }
    }
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        try {
            // Deltas toward later items are dropped while item 0 is laid out with its top below
            // the list's top. Note that the subclass receives dy before dx.
            if(dy > 0) {
                View firstView = recyclerView.getLayoutManager().findViewByPosition(0);
                if (firstView != null && firstView.getTop() > 0) {
                    return;
                }
            }

            onScrolledBy(dy, dx);

        } catch (Exception ignore){}

    }
}

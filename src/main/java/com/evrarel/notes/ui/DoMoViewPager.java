/*
 * Lets children that implement Scrollable decide whether a horizontal drag scrolls them instead of
 * turning the page.
 */
package com.evrarel.notes.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class DoMoViewPager extends ViewPager {
    public DoMoViewPager(Context context) {
        super(context);
    }

    public DoMoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof Scrollable) {
            // ViewPager's dx is the finger delta, which is opposite to the content's scroll
            // direction, hence the negation. Returning true keeps the drag in the child.
            return ((Scrollable) v).canScrollBy(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}

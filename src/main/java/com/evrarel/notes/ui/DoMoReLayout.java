/*
 * Reports the soft keyboard opening or closing by comparing heights across measure passes: being
 * told to shrink means shown, being told to grow means hidden.
 */
package com.evrarel.notes.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DoMoReLayout extends RelativeLayout {
    private OnSoftKeyboardListener keyboardListener;

    public DoMoReLayout(Context context) {
        super(context);
    }

    public DoMoReLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(keyboardListener != null) {
            final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
            // Read before super.onMeasure, so this is still the previous pass's height. For
            // example, 1800 to 1100 fires onKeyboardShown, and equal heights fire nothing.
            final int actualHeight = getMeasuredHeight();
            if (actualHeight > proposedheight){
                keyboardListener.onKeyboardShown();
            } else if (actualHeight < proposedheight){
                keyboardListener.onKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        keyboardListener = listener;
    }

    public interface OnSoftKeyboardListener{ // Callback

        public void onKeyboardShown();
        public void onKeyboardHidden();

    }
}

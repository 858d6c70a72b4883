/*
 * Swaps the view's background among three drawables by index; both constructors start at index 0,
 * and setState picks the entry.
 */
package com.evrarel.lib_protect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The scanner icon of the fingerprint dialog: 0 idle, 1 success, 2 failed. */
public class FingerPrintStateView extends View {
    private static final int[] STATE_DRAWABLES = {
            R.drawable.lib_protect_fingerprint_idle,
            R.drawable.lib_protect_fingerprint_success,
            R.drawable.lib_protect_fingerprint_failed};

    public FingerPrintStateView(Context context) {
        this(context, null);
    }

    public FingerPrintStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(0);
    }

    public void setState(int state) {
        // The state must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        setBackgroundResource(STATE_DRAWABLES[state]);
    }
}

/*
 * Adapts ShakeDetector to an OnTimeoutListener, so a caller gets one onTimeout for each detected
 * shake.
 */
package com.evrarel.frame.timer;

import android.content.Context;

import com.evrarel.frame.sensor.ShakeDetector;

/** The ShakeDetector under the name and listener the home list uses: a shake is its "timeout". */
public class IdleTimer extends ShakeDetector {

    public interface OnTimeoutListener {
        void onTimeout();
    }

    public IdleTimer(Context context, int threshold) {
        super(context, threshold);
    }

    public void setListener(final OnTimeoutListener listener) {
        // A null listener clears the shake listener instead of wrapping null.
        setOnShakeListener(listener == null ? null : new OnShakeListener() {
            @Override
            public void onShake() {
                listener.onTimeout();
            }
        });
    }
}

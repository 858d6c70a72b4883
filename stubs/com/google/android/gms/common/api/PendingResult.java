// Stand-in for Google Play services' PendingResult. The local stand-ins have their result at once;
// an optional follow-up (a completion event) runs once, right after the result has been handed to
// the app.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;
    private Runnable after;

    public PendingResult(R result) {
        this(result, null);
    }

    public PendingResult(R result, Runnable after) {
        this.result = result;
        this.after = after;
    }

    public R await() {
        runAfter();
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Runs at once on the caller's thread; Play services posts the callback to a looper
        // instead.
        callback.onResult(result);
        runAfter();
    }

    private void runAfter() {
        Runnable r;
        synchronized (this) {
            r = after;
            after = null;
        }
        if (r != null) {
            r.run();
        }
    }
}

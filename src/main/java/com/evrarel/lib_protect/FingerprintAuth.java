/*
 * Runs one platform fingerprint session at a time and forwards its results to the listener. start
 * cancels any running session and creates a fresh cancellation signal. Each callback it registers
 * forwards only while that session's own signal is not cancelled. cancel marks the current signal
 * and clears the field, so results from a cancelled session never reach the listener.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/** Listens on the platform fingerprint scanner and hands the results to the listener. */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuth {
    private final FingerprintManager manager;
    private final FingerprintCallbacks.Listener listener;
    private CancellationSignal cancellationSignal;

    public FingerprintAuth(Context context, FingerprintCallbacks.Listener listener) {
        this.manager = context.getSystemService(FingerprintManager.class);
        this.listener = listener;
    }

    public void start() {
        // Cancelling first keeps at most one session live.
        cancel();
        // The local copy lets each callback test the signal of its own session, not whatever
        // cancellationSignal holds later.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (!signal.isCanceled()) listener.onSuccess();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (!signal.isCanceled()) listener.onError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                if (!signal.isCanceled()) listener.onFailed();
            }
        }, null);
    }

    /** Stops listening; no result reaches the listener afterwards. */
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}

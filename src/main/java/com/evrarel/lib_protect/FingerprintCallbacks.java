/*
 * Holds the interface through which FingerprintAuth reports a success, an error or a failed match.
 */
package com.evrarel.lib_protect;

/** Results of a fingerprint scan (FingerprintAuth). */
public class FingerprintCallbacks {

    public interface Listener {
        void onSuccess();

        void onError(int errMsgId, CharSequence errString);

        void onFailed();
    }
}

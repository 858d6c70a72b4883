// Stand-in for the Mobile Ads AdListener. A placeholder ad never closes, so onAdClosed is never
// raised.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

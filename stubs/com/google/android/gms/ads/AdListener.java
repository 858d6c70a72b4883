// Stand-in for the Mobile Ads AdListener: a() = onAdLoaded, onAdFailedToLoad(int), b() = another
// ad event (closing / leaving the app) that a placeholder never raises.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void b() {
    }
}

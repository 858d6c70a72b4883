// Stand-in for the Mobile Ads AdRequest and its Builder (no targeting: there is no ad network).
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

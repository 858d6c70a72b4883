// Stand-in for Google Play services' Status: d() = isSuccess (codes <= 0), e() = getStatusCode.
package com.google.android.gms.common.api;

public class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean d() {
        return code <= 0;
    }

    public int e() {
        return code;
    }
}

// Stand-in for Firebase's FirebaseRemoteConfigValue: asLong / asString of one config value
// (a missing key reads as 0 / "").
package com.google.firebase.b;

public class e {
    private final String value;

    e(String value) {
        this.value = value;
    }

    public long asLong() {
        return value == null ? 0L : Long.parseLong(value.trim());
    }

    public String asString() {
        return value == null ? "" : value;
    }
}

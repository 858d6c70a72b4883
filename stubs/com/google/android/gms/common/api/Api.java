// Stand-in for Google Play services' Api (an API handed to the client builder). Names the API only.
package com.google.android.gms.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}

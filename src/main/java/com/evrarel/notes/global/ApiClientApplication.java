package com.evrarel.notes.global;

import android.app.Application;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.c;

public class ApiClientApplication extends Application {

    private c mClient;

    /**
     * Built lazily on first use and reused afterwards. isConnected does not create it.
     */
    public c getClient() {
        if (mClient == null) {
            mClient = new c.a_2(this)
                    .a(com.google.android.gms.drive.a_2.f)
                    .a(com.google.android.gms.auth.api.a_2.f,
                            new GoogleSignInOptions.a_2()
                                    .b().a(com.google.android.gms.drive.a_2.b, com.google.android.gms.drive.a_2.c)
                                    .d()
                    )
                    .b();
        }
        return mClient;
    }

    /**
     * Returns the state before the call. false means a connection was started, not that it
     * succeeded. Listeners are attached only when not already connected, and null listeners are
     * skipped.
     */
    public boolean connect(c.b_2 connect, c.c_2 failed) {
        boolean flag = isConnected();
        if (!flag) {
            if (connect != null)
                getClient().a(connect);
            if (failed != null)
                getClient().a(failed);
            if (!getClient().j())
                getClient().a(2);
        }
        return flag;
    }

    /**
     * Detaches only the listeners passed in that are not null.
     */
    public void disconnect(c.b_2 connect, c.c_2 failed) {
        if (getClient() != null) {
            if (connect != null)
                getClient().b(connect);
            if (failed != null)
                getClient().b(failed);
        }
    }

    public boolean isConnected() {
        return mClient != null && mClient.i();
    }
}

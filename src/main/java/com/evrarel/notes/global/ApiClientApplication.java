/*
 * Keeps one Google API client for the whole process, built on first use and set up for the Drive
 * API and Google sign-in with email plus the Drive file and app-folder scopes. Callers pass their
 * connection and failure listeners to connect, which registers them and starts a connection only
 * when the client is not yet connected, and remove them with disconnect.
 */
package com.evrarel.notes.global;

import android.app.Application;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

public class ApiClientApplication extends Application {

    private GoogleApiClient mClient;

    /**
     * Returns the same client on every call after the first; connect and disconnect reach it
     * through here, so calling either builds it, while isConnected does not.
     */
    public GoogleApiClient getClient() {
        if (mClient == null) {
            mClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addApi(Auth.GOOGLE_SIGN_IN_API,
                            new GoogleSignInOptions.Builder()
                                    .requestEmail().requestScopes(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER)
                                    .build()
                    )
                    .build();
        }
        return mClient;
    }

    /**
     * Returns whether the client was already connected; if so, the listeners are not registered at
     * all. A connection attempt already under way is not restarted, so callers arriving during one
     * attempt all register and share it.
     */
    public boolean connect(GoogleApiClient.ConnectionCallbacks connect, GoogleApiClient.OnConnectionFailedListener failed) {
        boolean wasConnected = isConnected();
        if (!wasConnected) {
            if (connect != null)
                getClient().registerConnectionCallbacks(connect);
            if (failed != null)
                getClient().registerConnectionFailedListener(failed);
            if (!getClient().isConnecting())
                getClient().connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
        return wasConnected;
    }

    public void disconnect(GoogleApiClient.ConnectionCallbacks connect, GoogleApiClient.OnConnectionFailedListener failed) {
        if (getClient() != null) {
            if (connect != null)
                getClient().unregisterConnectionCallbacks(connect);
            if (failed != null)
                getClient().unregisterConnectionFailedListener(failed);
        }
    }

    public boolean isConnected() {
        return mClient != null && mClient.isConnected();
    }
}

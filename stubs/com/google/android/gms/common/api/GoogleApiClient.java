// Stand-in for Google Play services' GoogleApiClient, its Builder, ConnectionCallbacks and
// OnConnectionFailedListener. No server: connect() always succeeds and reports connected to the
// registered callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile boolean connecting;

    GoogleApiClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The app context the client was built with (the local Drive folder lives under it). */
    public Context getContext() {
        return context;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        // This only adds the callback; if the client is already connected, Play services calls
        // onConnected at once, but this stub does not.
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!failedListeners.contains(listener)) failedListeners.add(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(int signInMode) {
        if (connected || connecting) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return; // disconnected meanwhile
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    /** The APIs added only name what the app uses; all are served locally. */
    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API and its options are ignored here, whereas the Play services builder records them
         * for the connection.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addApi(Api api, Object options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub gives it an empty default, whereas the Play services interface makes every
         * implementer write it.
         */
        default void onConnectionSuspended(int cause) {
        }
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}

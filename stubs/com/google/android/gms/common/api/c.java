// Stand-in for Google Play services' GoogleApiClient (c), its Builder (c.a_2), ConnectionCallbacks
// (c.b_2) and OnConnectionFailedListener (c.c_2). No server: connect() always succeeds and reports
// connected to the registered callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c {
    private final Context context;
    private final List<b_2> callbacks = new CopyOnWriteArrayList<>();
    private final List<c_2> failedListeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile boolean connecting;

    c(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The app context the client was built with (the local Drive folder lives under it). */
    public Context getContext() {
        return context;
    }

    public void a(b_2 callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void a(c_2 listener) {
        if (!failedListeners.contains(listener)) failedListeners.add(listener);
    }

    public void b(b_2 callback) {
        callbacks.remove(callback);
    }

    public void b(c_2 listener) {
        failedListeners.remove(listener);
    }

    /** isConnecting */
    public boolean j() {
        return connecting;
    }

    /** isConnected */
    public boolean i() {
        return connected;
    }

    /** connect(signInMode) */
    public void a(int signInMode) {
        if (connected || connecting) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) return; // disconnected meanwhile
                connecting = false;
                connected = true;
                for (b_2 callback : callbacks) {
                    callback.a(null);
                }
            }
        });
    }

    /** disconnect */
    public void g() {
        connecting = false;
        connected = false;
    }

    /** Builder: the APIs added only name what the app uses; all are served locally. */
    public static final class a_2 {
        private final Context context;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(Api api) {
            return this;
        }

        public a_2 a(Api api, Object options) {
            return this;
        }

        public c b() {
            return new c(context);
        }
    }

    /** ConnectionCallbacks: a(Bundle) = onConnected, e(int) = onConnectionSuspended. */
    public interface b_2 {
        void a(Bundle connectionHint);

        default void e(int cause) {
        }
    }

    /** OnConnectionFailedListener: a(ConnectionResult) = onConnectionFailed. */
    public interface c_2 {
        void a(ConnectionResult result);
    }
}

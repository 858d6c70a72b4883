// Stand-in for Firebase's FirebaseRemoteConfig. There is no config server: fetch
// succeeds with nothing new, so the values are the defaults read from the XML resource
// (<defaultsMap><entry><key>..</key><value>..</value></entry>...</defaultsMap>).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setDefaults(int xmlResId) {
        XmlResourceParser parser = appContext().getResources().getXml(xmlResId);
        try {
            String key = null, value = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText().trim();
                } else if (ev == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (ev == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) {
                        synchronized (values) {
                            values.put(key, value == null ? "" : value);
                        }
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("bad remote config defaults resource", ex);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The expiration argument is ignored and no request is made; the real client fetches from
        // the server once its cached values are older than that many seconds.
        return new Task<>(null);
    }

    /** Nothing was fetched, so nothing changes. */
    public boolean activateFetched() {
        return false;
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        synchronized (values) {
            return new FirebaseRemoteConfigValue(values.get(key));
        }
    }

    // Firebase learns the app context from its own start-up provider; the stand-in asks the
    // running process for its Application instead.
    private static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("no application context", ex);
        }
    }
}

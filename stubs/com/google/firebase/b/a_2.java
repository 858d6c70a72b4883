// Stand-in for Firebase's FirebaseRemoteConfig: a() = getInstance, a(int) = setDefaults(xml res),
// a(long) = fetch, b() = activateFetched, a(String) = getValue. There is no config server: fetch
// succeeds with nothing new, so the values are the defaults read from the XML resource
// (<defaultsMap><entry><key>..</key><value>..</value></entry>...</defaultsMap>).
package com.google.firebase.b;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.c.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static a_2 instance;
    private final Map<String, String> values = new HashMap<>();

    public static synchronized a_2 a() {
        if (instance == null) instance = new a_2();
        return instance;
    }

    public void a(int xmlResId) {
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

    public Task<Void> a(long cacheExpirationSeconds) {
        return new Task<>(null);
    }

    /** activateFetched: nothing was fetched, so nothing changes. */
    public boolean b() {
        return false;
    }

    public e a(String key) {
        synchronized (values) {
            return new e(values.get(key));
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

/*
 * Writes debug lines to Logcat under KeyboardUtils.appName, joining the parts with no separator.
 */
package com.evrarel.frame.log;

import android.util.Log;

import com.evrarel.frame.util.KeyboardUtils;

/** Debug logging under the app's name. */
public class Logger {

    public static void log(Object... parts) {
        Log.d(KeyboardUtils.appName, KeyboardUtils.concat(parts));
    }

    public static void debug(String tag, Object value) {
        // tag goes into the message text, not into the Logcat tag.
        Log.d(KeyboardUtils.appName, KeyboardUtils.concat(tag, value));
    }
}

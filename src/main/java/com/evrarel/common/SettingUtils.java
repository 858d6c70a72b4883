/*
 * Writes one boolean setting through KeyboardUtils.putPref, which stores a Boolean as a boolean.
 */
package com.evrarel.common;

import android.content.Context;

import com.evrarel.frame.util.KeyboardUtils;

/** Settings in the default preferences, the store the settings screen writes. */
public class SettingUtils {

    public static void putBoolean(Context context, String key, boolean value) {
        // The value is boxed, so putPref takes its Boolean branch.
        KeyboardUtils.putPref(context, key, value);
    }
}

/*
 * requestUnlock decides whether to start UnlockActivity, and the caller's onActivityResult passes
 * the result to checkResult. isPinRight compares the input with the PIN that savePin stored.
 */
package com.evrarel.unlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.evrarel.lib_protect.FingerprintUtils;

/** The app lock (protection type 2): the PIN screen started for request 4132. */
public class UnlockHelper {
    public static final int REQUEST_UNLOCK = 4132;
    private static final String KEY_PIN = "key_app_lock_pin";

    /**
     * Returns non-zero when no check is needed (no protection, or the boolean pref {@code key} is
     * false); otherwise starts the unlock screen from the fragment and returns 0.
     */
    public static int requestUnlock(Activity activity, Fragment fragment, String key) {
        // A missing key pref counts as true, so a check is needed unless that pref is set to
        // false.
        if (FingerprintUtils.getProtectedType(activity) == 0
                || !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, true)) {
            return 1;
        }
        // Starting from the fragment routes the result to the fragment's onActivityResult with
        // REQUEST_UNLOCK.
        fragment.startActivityForResult(new Intent(activity, UnlockActivity.class), REQUEST_UNLOCK);
        return 0;
    }

    /** Whether the result of the unlock screen says it was passed. */
    public static boolean checkResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_UNLOCK && resultCode == Activity.RESULT_OK;
    }

    public static void savePin(Context context, String pin) {
        // commit writes synchronously, so the PIN is stored before the call returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PIN, pin).commit();
    }

    static boolean isPinRight(Context context, String pin) {
        return pin.equals(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PIN, null));
    }
}

/*
 * Static helpers in one class. Preference reads and writes go to the default SharedPreferences,
 * and toasts and the keyboard use the Context passed in. The open and share helpers build intents
 * that all start through startActivity, which adds FLAG_ACTIVITY_NEW_TASK when the context is not
 * an Activity. concat builds the strings for log, Logger and CrashHandler.
 */
package com.evrarel.frame.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Static helpers shared by the app: string joining, logging, the default preferences, toasts,
 * the soft keyboard and the intents that hand work to other apps.
 */
public class KeyboardUtils {

    /**
     * Public and mutable; log and Logger use it as the Logcat tag.
     */
    public static String appName = "";

    /** The external storage root, without a trailing separator. */
    public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Computed once when the class loads: the storage root followed by .cache and a trailing
     * separator, so a file name can be appended directly.
     */
    public static final String cacheDir = concat(storageRoot, File.separator, ".cache", File.separator);

    /** Joins the parts as they are, with no separator. */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // append(Object) writes a null part as the text null.
            sb.append(part);
        }
        return sb.toString();
    }

    public static void log(Object... parts) {
        Log.d(appName, concat(parts));
    }

    private static SharedPreferences prefs(Context context) {
        // The default file is looked up on every call.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        // Like the other getters, this throws ClassCastException when the key was stored under
        // another type; putPref's type branches decide that type.
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getPrefInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long getPrefLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static String getPrefString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    /** Stores a Boolean, Integer, Long or Float under its own type, anything else as a String. */
    public static void putPref(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Checked in order, so each boxed type goes to its own setter; a Double or Short falls
        // through to the String branch.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value stores null, which SharedPreferences treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply returns at once and writes to disk in the background; reads in this process see
        // the new value immediately.
        editor.apply();
    }

    /** A global broadcast, so that receivers registered on a Context get it. */
    public static void sendAppAction(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showWarning(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showKeyboard(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the input method attaches to the focused view;
        // SHOW_IMPLICIT is a request that the system may decline.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static Point getScreenSize(WindowManager windowManager) {
        Point size = new Point();
        // getSize gives the usable display size, which leaves out system decorations such as the
        // navigation bar.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static void vibrate(Context context, long millis) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
    }

    public static void openUrl(Context context, String url) {
        // With no app to handle the Uri, startActivity throws ActivityNotFoundException.
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks the user each time which app receives the text, with title as its
        // heading.
        startActivity(context, Intent.createChooser(intent, title));
    }

    public static void shareImage(Context context, String title, String subject, String path) {
        shareFile(context, title, subject, path, "image/*");
    }

    public static void shareFile(Context context, String title, String subject, String path) {
        shareFile(context, title, subject, path, "*/*");
    }

    private static void shareFile(Context context, String title, String subject, String path, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The path is passed on as a file Uri.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startActivity(context, Intent.createChooser(intent, title));
    }

    /** Starts the intent in a new task when the context is not an Activity. */
    protected static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // A non-Activity context has no task to join, so the intent needs a new one; with an
            // Activity it starts in that Activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

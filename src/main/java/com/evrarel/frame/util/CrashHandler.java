/*
 * Installs itself in its constructor, so creating one instance is enough, and keeps the handler it
 * replaces in previous. The log starts with the time, device model, Android release and thread
 * name, followed by the full stack trace.
 */
package com.evrarel.frame.util;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Becomes the process's uncaught-exception handler. Each crash is turned into a log text and
 * handed to onCrash; when onCrash returns false the previous handler gets the crash as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    protected final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        // Read before the replacement, so the earlier handler stays in the chain; a second
        // CrashHandler chains to the first.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String log = KeyboardUtils.concat(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                " ", Build.MODEL, " Android ", Build.VERSION.RELEASE, " thread ", thread.getName(), "\n",
                trace, "\n");
        // With no previous handler and onCrash returning false, the crash goes no further here.
        if (!onCrash(log) && previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    /** Returns whether the crash was handled; the base class handles nothing. */
    public boolean onCrash(String crashLog) {
        return false;
    }
}

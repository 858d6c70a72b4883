/*
 * Checks two things the application object does for the whole app. Its default uncaught-exception
 * handler appends the exception to DoNotecrash.txt in the app folder. It also drops its reference
 * to an activity once that activity is destroyed, so the activity can be garbage-collected.
 */
package com.evrarel.notes.global;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evrarel.notes.activity.ViewTextFileActivity;
import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.util.AppUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /** The crash handler MyApplication installs appends each uncaught exception to the crash file. */
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashFile() throws Exception {
        assertTrue(MyApplication.getInstance() == DataTestSupport.app());
        // The old file is deleted so the assertion can only be satisfied by this call.
        File crashFile = new File(AppUtils.mixNoteDir, "DoNotecrash.txt");
        crashFile.delete();
        // The installed handler is called directly, so the test thread does not have to die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(FileUtils.readFileToString(crashFile, StandardCharsets.UTF_8).contains("IllegalStateException: boom"));
    }

    /** An activity that registered with the application is let go once it is destroyed. */
    @Test
    public void destroyedActivityIsLetGo() throws Exception {
        ActivityController<ViewTextFileActivity> screen = Robolectric.buildActivity(ViewTextFileActivity.class).setup();
        WeakReference<Activity> gone = new WeakReference<>(screen.get());
        screen.pause().stop().destroy();
        // The controller is cleared so the weak reference is the test's only hold on the activity.
        screen = null;
        // Lets any destroy callbacks that were posted to the main looper run before collection is
        // tried.
        shadowOf(Looper.getMainLooper()).idle();
        // Garbage collection is not guaranteed on request, so it is tried up to ten times, 50 ms
        // apart, until the activity is gone.
        for (int i = 0; i < 10 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(gone.get());
    }
}

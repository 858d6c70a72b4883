package com.evrarel.notes.global;

import static org.junit.Assert.assertTrue;

import com.evrarel.notes.data.DataTestSupport;
import com.evrarel.notes.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /** B4: the crash handler MyApplication installs appends each uncaught exception to the crash file. */
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashFile() throws Exception {
        assertTrue(MyApplication.getInstance() == DataTestSupport.app());
        File crashFile = new File(AppUtils.mixNoteDir, "DoNotecrash.txt");
        crashFile.delete();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(b.a.a.a.b_2.c(crashFile).contains("IllegalStateException: boom"));
    }
}

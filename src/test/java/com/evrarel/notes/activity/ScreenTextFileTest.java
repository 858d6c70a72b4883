/*
 * Checks that ViewTextFileActivity, reached through an ACTION_VIEW intent for a plain-text file,
 * shows the file's name and text, splits long text into list items and hands it to EditActivity,
 * which saves it as a note on back. Files are written to the cache directory with storage
 * permissions granted, and an oversized file must be refused with a toast. A second test confirms
 * that a name with a space and an accented letter still resolves.
 */
package com.evrarel.notes.activity;

import static com.evrarel.notes.activity.ScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.evrarel.mixnote.R;
import com.evrarel.notes.data.DataTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A text file opened with ACTION_VIEW is shown and turned into a note; a file over 500 KB is refused. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTextFileTest {

    private static Intent view(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        // Asserts the manifest routes the implicit VIEW intent to the viewer. Only then is the
        // intent made explicit so Robolectric can build that activity.
        assertEquals(ViewTextFileActivity.class.getName(),
                DataTestSupport.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent.setClass(DataTestSupport.app(), ViewTextFileActivity.class);
    }

    @Test
    public void viewTextFileAndMakeItANote() throws Exception {
        DataTestSupport.freshDatabase();
        shadowOf(DataTestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StringBuilder body = new StringBuilder();
        for (int i = 1; i <= 120; i++) {
            body.append("line ").append(i).append('\n');
        }
        File file = DataTestSupport.file(DataTestSupport.app().getCacheDir().getPath(), "shopping.txt", body.toString());

        ViewTextFileActivity viewer = open(ViewTextFileActivity.class, view(file));
        assertTrue(texts(viewer).contains("shopping.txt"));
        assertTrue(String.join("", texts(viewer)).contains("line 1\nline 2\n"));
        RecyclerView lines = (RecyclerView) viewer.findViewById(R.id.text_recyclerview);
        assertEquals(2, lines.getAdapter().getItemCount());
        lines.scrollToPosition(1);
        settle();
        assertTrue(String.join("", texts(viewer)).contains("line 101\nline 102\n"));

        tapMenu(viewer, R.id.text_edit);
        // The edit action closes the viewer and starts EditActivity, checked next, carrying the
        // file's text.
        assertTrue(viewer.isFinishing());
        Intent edit = nextStarted();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        EditActivity editor = open(EditActivity.class, edit);
        assertTrue(String.join("", texts(editor)).contains("line 99\nline 100\n"));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        // Checking both the first and the last line in _home_content proves the whole file was
        // saved as one note, not just the visible block.
        assertEquals(1, DataTestSupport.count("select count(*) from Note where _home_content like 'line 1%' and _home_content like '%line 120%'"));

        // 600 × 1024 'x' characters come to 614,400 bytes in UTF-8, more than 500 KB, so the
        // viewer warns and finishes.
        File big = DataTestSupport.file(DataTestSupport.app().getCacheDir().getPath(), "big.txt", new String(new char[600 * 1024]).replace('\0', 'x'));
        ViewTextFileActivity refused = open(ViewTextFileActivity.class, view(big));
        assertEquals(refused.getString(R.string.warning_view_file_error_max_length), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    /** A file whose name has a space and a letter outside ASCII is found and shown. */
    @Test
    public void viewAFileWithASpaceAndAnAccentInItsName() throws Exception {
        DataTestSupport.freshDatabase();
        shadowOf(DataTestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The space and the é are percent-encoded by Uri.fromFile, so the viewer has to decode the
        // path to find the file and show its name.
        File file = DataTestSupport.file(DataTestSupport.app().getCacheDir().getPath(), "caf\u00e9 list.txt", "bread\nbutter\n");

        ViewTextFileActivity viewer = open(ViewTextFileActivity.class, view(file));
        assertTrue(texts(viewer).contains("caf\u00e9 list.txt"));
        assertTrue(String.join("", texts(viewer)).contains("bread\nbutter\n"));
        assertFalse(viewer.isFinishing());
    }
}

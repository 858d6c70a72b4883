/*
 * Checks ZipUtils on its own: zipping folders into one archive whose entries are named by folder,
 * compressing that archive with a password, extracting only with the right password, and unzipping
 * archives that keep UTF-8 names and directory entries. It also checks the name that compress
 * picks when no destination is given.
 */
package com.evrarel.notes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The encrypted backup file that backup and restore rest on: zip the app folders, encrypt, extract, unzip. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        // Creates the missing folders, since the paths below point into subfolders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean isOpen(File file) throws Exception {
        // Each /proc/self/fd entry resolves to the file it keeps open, so a match means the file
        // is still open; this works only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) return true;
        }
        return false;
    }

    @Test
    public void packsEncryptsAndRestoresWithThePasswordOnly() throws Exception {
        File app = tmp.newFolder("app");
        write(new File(app, "app_json/a.json"), "{\"x\":1}");
        write(new File(app, "app_image/p.jpg"), "jpeg");
        // A non-Latin name, so the round trip must keep the entry names intact.
        write(new File(app, "app_voice/录音.amr"), "amr");
        File backup = tmp.newFolder("backup");
        File data = new File(backup, "data.dat");

        ZipUtils.zip(Arrays.asList(new File(app, "app_json"), new File(app, "app_image"), new File(app, "app_voice")), data);
        String zip = ZipUtils.compress(data.getAbsolutePath(), new File(backup, "backup_data.zip").getAbsolutePath(), false, "secret12");
        assertTrue(new File(zip).exists());
        // Deleted so that the extraction below must recreate it.
        assertTrue(data.delete());

        try {
            ZipUtils.extractFiles(new File(zip), backup.getAbsolutePath() + File.separator, "wrong");
            // fail throws an AssertionError, which the catch below does not take, so a wrong
            // password that extracts still fails the test.
            fail("a wrong password must not extract");
        } catch (Exception expected) {
        }

        File[] out = ZipUtils.extractFiles(new File(zip), backup.getAbsolutePath() + File.separator, "secret12");
        // Exactly one file comes out: the data.dat archive itself.
        assertEquals(1, out.length);
        File restored = tmp.newFolder("restored");
        ZipUtils.unzip(data, restored.getAbsolutePath());
        // Entries are stored as "app_json/a.json" and so on, relative to the folders' parent.
        assertEquals("{\"x\":1}", read(new File(restored, "app_json/a.json")));
        assertEquals("jpeg", read(new File(restored, "app_image/p.jpg")));
        assertEquals("amr", read(new File(restored, "app_voice/录音.amr")));
        // unzip has to close the archive after reading it.
        assertFalse(isOpen(data));
    }

    /** An archive that another tool wrote, with an entry for each directory and names in UTF-8, unpacks too. */
    @Test
    public void unzipTakesDirectoryEntriesAndNonLatinNames() throws Exception {
        File data = new File(tmp.getRoot(), "data.dat");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(data));
        // A directory entry with no data, placed before the file inside it.
        out.putNextEntry(new ZipEntry("app_json/"));
        // ZipOutputStream writes entry names in UTF-8 by default.
        out.putNextEntry(new ZipEntry("app_json/笔记.json"));
        out.write("{}".getBytes(StandardCharsets.UTF_8));
        out.close();
        File restored = tmp.newFolder("restored");
        ZipUtils.unzip(data, restored.getAbsolutePath());
        assertEquals("{}", read(new File(restored, "app_json/笔记.json")));
    }

    @Test
    public void compressNamesTheZipAfterAFileWithoutExtension() throws Exception {
        File notes = tmp.newFile("notes");
        // With an empty destination the archive goes next to the source as <name>.zip; "notes" has
        // no extension, so ".zip" is appended.
        assertEquals(new File(tmp.getRoot(), "notes.zip").getPath(), ZipUtils.compress(notes.getPath(), "", false, null));
    }
}

// Stand-in for Google's Drive server: keeps the app folder in a directory on this machine.
// The directory is the Java system property "drive.stub.dir" when set, else
// <app files dir>/drive_app_folder. Each file is <resourceId>.bin (contents) beside
// <resourceId>.properties (title, mimeType, description, modified millis).
package com.google.android.gms.drive;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class LocalDrive {
    static final String DIR_PROPERTY = "drive.stub.dir";
    static final int STATUS_RESOURCE_NOT_AVAILABLE = 1502; // DriveStatusCodes.DRIVE_RESOURCE_NOT_AVAILABLE
    static final Object LOCK = new Object();

    private LocalDrive() {
    }

    static File root(Context context) {
        String dir = System.getProperty(DIR_PROPERTY);
        File root = dir != null && !dir.isEmpty() ? new File(dir) : new File(context.getFilesDir(), "drive_app_folder");
        new File(root, ".tmp").mkdirs();
        return root;
    }

    static File contentFile(File root, String id) {
        return new File(root, id + ".bin");
    }

    static File newWorkFile(File root) throws IOException {
        return File.createTempFile("contents", ".tmp", new File(root, ".tmp"));
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The file's metadata, or null when there is no such file. */
    static Metadata read(File root, String id) {
        File meta = new File(root, id + ".properties");
        if (!meta.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(meta)) {
            p.load(in);
        } catch (IOException ex) {
            return null;
        }
        return new Metadata(new DriveId(id), p.getProperty("title"), p.getProperty("mimeType"),
                p.getProperty("description"), Long.parseLong(p.getProperty("modified", "0")));
    }

    static List<Metadata> list(File root) {
        List<Metadata> all = new ArrayList<>();
        String[] names = root.list();
        if (names == null) return all;
        for (String name : names) {
            if (name.endsWith(".properties")) {
                Metadata m = read(root, name.substring(0, name.length() - ".properties".length()));
                if (m != null) all.add(m);
            }
        }
        return all;
    }

    /** Stores the new contents (when given) and merges the change set into the metadata. */
    static void write(File root, String id, MetadataChangeSet changes, File newContents) throws IOException {
        Metadata old = read(root, id);
        if (changes == null) changes = new MetadataChangeSet(null, null, null);
        Properties p = new Properties();
        put(p, "title", changes.getTitle() != null ? changes.getTitle() : old == null ? null : old.getTitle());
        put(p, "mimeType", changes.getMimeType() != null ? changes.getMimeType() : old == null ? null : old.getMimeType());
        put(p, "description", changes.getDescription() != null ? changes.getDescription() : old == null ? null : old.getDescription());
        long now = System.currentTimeMillis();
        // Each write sets the modified time to the clock, or to one millisecond past the stored
        // time when the clock has not passed it (stored 1000, clock 1000 gives 1001), so every
        // write changes the time that commit checks for keep-remote conflicts.
        p.setProperty("modified", String.valueOf(old != null && now <= old.getModifiedDate().getTime() ? old.getModifiedDate().getTime() + 1 : now));
        if (newContents != null) copy(newContents, contentFile(root, id));
        try (OutputStream out = new FileOutputStream(new File(root, id + ".properties"))) {
            p.store(out, null);
        }
    }

    static boolean delete(File root, String id) {
        boolean had = new File(root, id + ".properties").delete();
        contentFile(root, id).delete();
        return had;
    }

    static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) p.setProperty(key, value);
    }
}

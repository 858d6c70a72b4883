package a.a.a.a;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import a.a.a.c.a_2;
import a.a.a.e.f;
import a.a.a.e.m;

/** Stand-in under the obfuscated name the app uses for zip4j 1.3's ZipFile: each member hands on to zip4j. */
public class c {

    private final ZipFile zipFile;

    public c(File file) throws a_2 {
        try {
            zipFile = new ZipFile(file);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    public c(String path) throws a_2 {
        this(new File(path));
    }

    /** setFileNameCharset. */
    public void b(String charset) throws a_2 {
        try {
            zipFile.setFileNameCharset(charset);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** isValidZipFile. */
    public boolean c() {
        return zipFile.isValidZipFile();
    }

    /** isEncrypted. */
    public boolean b() throws a_2 {
        try {
            return zipFile.isEncrypted();
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** setPassword. */
    public void a(char[] password) throws a_2 {
        try {
            zipFile.setPassword(password);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** extractAll. */
    public void a(String destPath) throws a_2 {
        try {
            zipFile.extractAll(destPath);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** getFileHeaders. */
    public List<f> a() throws a_2 {
        try {
            List<f> headers = new ArrayList<>();
            for (Object header : zipFile.getFileHeaders()) {
                headers.add(new f((FileHeader) header));
            }
            return headers;
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** addFiles. */
    public void a(ArrayList<File> files, m parameters) throws a_2 {
        try {
            zipFile.addFiles(files, parameters);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** addFolder. */
    public void b(File folder, m parameters) throws a_2 {
        try {
            zipFile.addFolder(folder, parameters);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }

    /** addFile. */
    public void a(File file, m parameters) throws a_2 {
        try {
            zipFile.addFile(file, parameters);
        } catch (ZipException e) {
            throw new a_2(e);
        }
    }
}

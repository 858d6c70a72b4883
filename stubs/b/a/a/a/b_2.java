package b.a.a.a;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in under the obfuscated name the app calls for Apache commons-io's FileUtils: each member
 * hands on to commons-io.
 */
public class b_2 {

    /** FileUtils.writeStringToFile(file, data). */
    public static void a(File file, String data) throws IOException {
        FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
    }

    /** FileUtils.writeStringToFile(file, data, append). */
    public static void a(File file, String data, boolean append) throws IOException {
        FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8, append);
    }

    /** FileUtils.copyInputStreamToFile(source, destination). */
    public static void a(InputStream source, File destination) throws IOException {
        FileUtils.copyInputStreamToFile(source, destination);
    }

    /** FileUtils.readFileToString(file). */
    public static String c(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}

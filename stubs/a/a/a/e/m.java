package a.a.a.e;

import net.lingala.zip4j.model.ZipParameters;

/** Stand-in under the obfuscated name the app uses for zip4j 1.3's ZipParameters. */
public class m extends ZipParameters {

    /** setCompressionMethod (8 = deflate). */
    public void a(int method) {
        setCompressionMethod(method);
    }

    /** setCompressionLevel. */
    public void c(int level) {
        setCompressionLevel(level);
    }

    /** setEncryptFiles. */
    public void a(boolean encrypt) {
        setEncryptFiles(encrypt);
    }

    /** setEncryptionMethod (0 = standard zip encryption). */
    public void b(int method) {
        setEncryptionMethod(method);
    }

    /** setPassword. */
    public void a(char[] password) {
        setPassword(password);
    }
}

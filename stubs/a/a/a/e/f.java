package a.a.a.e;

import net.lingala.zip4j.model.FileHeader;

/** Stand-in under the obfuscated name the app uses for zip4j 1.3's FileHeader. */
public class f {

    private final FileHeader header;

    public f(FileHeader header) {
        this.header = header;
    }

    /** isDirectory. */
    public boolean p() {
        return header.isDirectory();
    }

    /** getFileName. */
    public String o() {
        return header.getFileName();
    }
}

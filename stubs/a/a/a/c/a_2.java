package a.a.a.c;

/** Stand-in under the obfuscated name the app uses for zip4j's ZipException. */
public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }

    public a_2(Throwable cause) {
        super(cause);
    }
}

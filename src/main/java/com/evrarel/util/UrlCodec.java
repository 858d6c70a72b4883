/*
 * Maps any text to a fixed-length lowercase hex name via the MD5 of its UTF-8 bytes.
 */
package com.evrarel.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Turns a URL or any text into a file-safe name: the 32 hex digits of its MD5. */
public class UrlCodec {

    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the value non-negative. BigInteger drops leading zero bytes, and
            // %032x pads back to 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

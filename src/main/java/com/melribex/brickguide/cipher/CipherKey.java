/*
 * Derives a fixed 16-byte key by hashing a constant string with SHA-1 and keeping the first 16
 * digest bytes.
 */
package com.melribex.brickguide.cipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CipherKey {

    public static byte[] getModelPackKey() {
        byte[] key = new byte[16];

        byte[] input = "LEGOGUIDE".getBytes();

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");

            byte[] sha1 = sha.digest(input);
            // SHA-1 yields 20 bytes, so the last 4 are dropped.
            System.arraycopy(sha1, 0, key, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return key;
    }
}

/*
 * Reads an encrypted zip pack into memory and serves its entries by name. loadPackFile decrypts
 * the stream with AES/CBC/PKCS5Padding, unzips it, and stores each entry's full bytes under its
 * lower-cased name; it replaces anything loaded before. getFileStream must come after
 * loadPackFile. It looks a name up exactly, then by base name with .mpd, .ldr and .dat in that
 * order. The same stored stream is handed out on each request, so two readers of one entry at once
 * share its position.
 */
package com.melribex.brickguide.model.loader;

import android.util.Log;

import com.melribex.brickguide.cipher.CipherKey;
import com.melribex.brickguide.util.FilenameUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PackedFileLoader {
    public final static String TAG = "PackedFileLoader";

    HashMap<String, ByteArrayInputStream> partFiles = new HashMap<>();

    public void loadPackFile(InputStream inputStream) throws Exception {
        // Clearing first means a second load leaves no entries from an earlier pack.
        partFiles.clear();

        Key key = new SecretKeySpec(CipherKey.getModelPackKey(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(CipherKey.getModelPackKey());
        cipher.init(Cipher.DECRYPT_MODE, key, algorithmParameterSpec);

        // Bytes flow from the source through decryption and buffering into the zip reader, so
        // entries are unpacked while they are decrypted.
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new CipherInputStream(inputStream, cipher)));
        try {
            ZipEntry ze;
            byte[] data = new byte[1024];

            while ((ze = zis.getNextEntry()) != null) {
                long start = System.nanoTime();
                // Names are lower-cased here and in getFileStream, so lookups ignore case. Two
                // entries that differ only in case leave just the later one in the map.
                String fileName = ze.getName().toLowerCase();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int len;
                // read returns -1 at the end of the current entry, not the whole archive, so each
                // entry is copied separately.
                while ((len = zis.read(data)) > -1) {
                    bos.write(data, 0, len);
                }
                bos.flush();

                ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
                partFiles.put(fileName, bis);

                // Nanoseconds divided by 1e9 give seconds, so 250,000,000 ns logs as 0.25s.
                float t = (System.nanoTime() - start) / 1000000000f;
                Log.i(TAG, String.format("Add file: %s , size: %d, time: %fs ", fileName , bos.size(), t));
            }

            Log.i(TAG, "PartPackLoader Load files: " + partFiles.size());
        } finally {
            // Closing the zip stream also closes the wrapped streams, including the caller's
            // inputStream.
            zis.close();
        }
    }

    /**
     * For example, if "Sub/3001.DAT" is not an exact key and getBaseName yields "3001", the keys
     * tried next are "3001.mpd", "3001.ldr" and "3001.dat". If none matches, the method returns
     * null.
     */
    public InputStream getFileStream(String fileName) {
        // check if the file exists in the pack
        fileName = fileName.toLowerCase();
        ByteArrayInputStream is = partFiles.get(fileName);

        // get pure file name
        String pureFileName = FilenameUtils.getBaseName(fileName).toLowerCase();
        if (is == null) {
            is = partFiles.get(pureFileName + ".mpd");
        }

        if (is == null) {
            is = partFiles.get(pureFileName + ".ldr");
        }

        if (is == null) {
            is = partFiles.get(pureFileName + ".dat");
        }

        // ByteArrayInputStream.reset goes back to the mark, which is position 0 unless mark is
        // called. Each caller therefore starts at the beginning, even after earlier reads.
        if (is != null) {
            is.reset();
        }

        return is;
    }
}

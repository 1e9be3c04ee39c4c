// Stand-in (part of the stand-in API and file server, stubs/server): writes packed files in the
// form the app reads back (PackedFileLoader, LegoDBHelper.loadInitialData): a zip archive,
// encrypted with AES/CBC/PKCS5Padding under the app's model-pack key, which is also the IV.
package stubserver;

import com.melribex.brickguide.cipher.CipherKey;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Packs {
    /** One fixed entry time, so the same entries always give the same bytes (and MD5). */
    private static final long ENTRY_TIME = 1262347200000L;

    /** Zips the entries in their order, then encrypts the archive. */
    public static byte[] pack(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zipped)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(ENTRY_TIME);
                zos.putNextEntry(entry);
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        byte[] key = CipherKey.getModelPackKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher.doFinal(zipped.toByteArray());
    }
}

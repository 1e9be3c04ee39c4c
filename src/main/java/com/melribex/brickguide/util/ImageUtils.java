package com.melribex.brickguide.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image file helpers used before uploading a picture.
 */
public class ImageUtils {

    /** The image's {width, height} in pixels, read from its header without decoding it. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** The clockwise rotation (0, 90, 180 or 270) that the image's EXIF orientation asks for. */
    public static int getRotationDegree(String path) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Scales the image to width x height, rotates it by degree and writes it to targetPath as a
     * JPEG, lowering the quality step by step until it fits in maxSizeKb (or the quality is 10).
     */
    public static void compress(String sourcePath, String targetPath, int width, int height,
                                int degree, long maxSizeKb) throws IOException {
        int[] size = getImageSize(sourcePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decode at a reduced size that is still no smaller than the target, to save memory.
        options.inSampleSize = Math.max(1, Math.min(size[0] / width, size[1] / height));
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + sourcePath);
        }

        Matrix matrix = new Matrix();
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        matrix.postRotate(degree);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        result.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > maxSizeKb * 1024 && quality > 10) {
            quality -= 10;
            bytes.reset();
            result.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        try (OutputStream out = new FileOutputStream(targetPath)) {
            bytes.writeTo(out);
        }
    }
}

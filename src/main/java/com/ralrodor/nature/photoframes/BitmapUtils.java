/*
 * Decodes images from a file path or a content Uri in two passes. A bounds-only pass reads the
 * size, sampleSize picks a power-of-two inSampleSize, and a second pass decodes at that reduced
 * size. The rotation helpers read the EXIF orientation separately, so callers can turn the decoded
 * bitmap upright.
 */
package com.ralrodor.nature.photoframes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/** Decodes images sampled down to maxSize and reads their EXIF rotation. */
public class BitmapUtils {
    /** Longest side, in pixels, a decoded image is sampled down to (powers of two). */
    public static int maxSize = 1024;

    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled here; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Null when the Uri cannot be read. */
    public static Bitmap decodeUri(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            // The first pass consumed the first stream, so the real decode needs a fresh stream
            // from the start.
            try (InputStream again = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(again, null, options);
            }
        } catch (IOException e) {
            // Callers check for this null.
            e.printStackTrace();
            return null;
        }
    }

    /** EXIF rotation in degrees; 0 when there is none or the file cannot be read. */
    public static int getFileRotation(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    public static int getUriRotation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Reads the EXIF data from the stream, so a Uri with no file path still works.
            return new ExifInterface(in).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Doubles the sample until the longer side divided by it is at most maxSize. With maxSize
     * 1024, a 3000x2000 image tries 3000, then 1500, then 750, so it returns 4 and decodes at
     * 750x500.
     */
    private static int sampleSize(BitmapFactory.Options options) {
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
            sample *= 2;
        }
        return sample;
    }
}

/*
 * Decodes an image from a Uri at full size, with no sampling or EXIF rotation, unlike BitmapUtils.
 * A stream that cannot be opened is logged, and the method returns null.
 */
package com.ralrodor.nature.photoframes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /** Decodes the image at uri at full size; null when it cannot be read. */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

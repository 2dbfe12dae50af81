/*
 * Static holder shared by the screens: the app folder name under external storage, the crop path
 * one screen leaves for another, the overlay bitmap for the wallpaper, and the first-frame
 * thumbnails. getPathFromUri turns a content Uri into a file path through MediaStore's DATA
 * column, and returns the path part of any other Uri.
 */
package com.ralrodor.nature.photoframes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.net.URISyntaxException;

/** Shared folder name, paths and state of the screens. */
public class MediaPathUtils {
    /**
     * Appended to getAppStorageDir to form the app folder, which holds the .crop/ and .original/
     * directories.
     */
    public static String folderName = "Nature Photo Frames";
    /** Set by the crop list to the picked crop's path. */
    public static String croppedImagePath;
    /** The overlay that becomes the live wallpaper's PNG. */
    public static Bitmap backgroundBitmap;
    /** First frame of each frame set, in the order of frameSet1..12. */
    public static int[] previewFrames = {R.drawable.gif1_1, R.drawable.gif2_1, R.drawable.gif3_1,
            R.drawable.gif4_1, R.drawable.gif5_1, R.drawable.gif6_1, R.drawable.gif7_1, R.drawable.gif8_1,
            R.drawable.gif9_1, R.drawable.gif10_1, R.drawable.gif11_1, R.drawable.gif12_1};

    /** The external storage root. */
    public static String getAppStorageDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** File path of a MediaStore item (its _data), or the path of a file Uri. */
    public static String getPathFromUri(Context context, Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                // Only the first row's DATA column is read. A null or empty cursor gives null
                // rather than a path.
                return c != null && c.moveToFirst() ? c.getString(0) : null;
            }
        }
        // For a file Uri this is the file path; for other schemes it is whatever path part the Uri
        // has.
        return uri.getPath();
    }
}

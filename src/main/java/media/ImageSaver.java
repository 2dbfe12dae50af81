/*
 * Saves a bitmap as a MediaStore image row and streams the compressed bytes into it. save is the
 * shared path: it sets the row's name, MIME type and times, places it by RELATIVE_PATH on Android
 * Q and later or by an absolute DATA path before, inserts, writes, and on Q+ clears IS_PENDING.
 * saveBitmap and saveToGallery only choose the file name, format and time.
 */
package media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralrodor.nature.photoframes.MediaPathUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import util.VersionUtils;

/** Writes bitmaps into Pictures/<folder> through MediaStore. */
public class ImageSaver {

    /** Writes name.png into Pictures/<folder>, where the share screen looks for a GIF's overlay. */
    public static void saveBitmap(Context context, Bitmap bitmap, String name) {
        save(context, bitmap, MediaPathUtils.folderName, name + ".png", Bitmap.CompressFormat.PNG, System.currentTimeMillis());
    }

    /** Writes name_time.jpg into the creations' bucket and returns its Uri. */
    public static Uri saveToGallery(Context context, String name, Bitmap bitmap, long time) {
        // Example: name "frame" with time 12345 gives "frame_12345.jpg", so saves at different
        // times never share a name.
        return save(context, bitmap, MediaPathUtils.folderName, name + "_" + time + ".jpg", Bitmap.CompressFormat.JPEG, time);
    }

    /** Inserts fileName into Pictures/<subFolder> (pending while written on Q+); its Uri, or null. */
    public static Uri save(Context context, Bitmap bitmap, String subFolder, String fileName,
                           Bitmap.CompressFormat format, long time) {
        ContentResolver resolver = context.getContentResolver();
        String dir = Environment.DIRECTORY_PICTURES + File.separator + subFolder;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Anything other than PNG is labelled JPEG, matching the JPEG quality chosen for it below.
        values.put(MediaStore.MediaColumns.MIME_TYPE, format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg");
        // MediaStore keeps these columns in seconds, so the millisecond time is divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        if (VersionUtils.isAndroidQOrAbove()) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + File.separator);
            // A pending row stays hidden from other apps until the bytes are written and the flag
            // is set back to 0 below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            File folder = new File(Environment.getExternalStorageDirectory(), dir);
            // Before Q the folder must exist on disk for the DATA path; mkdirs returns false for a
            // folder that already exists, so its result is not checked.
            folder.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(folder, fileName).getAbsolutePath());
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return null;
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // PNG compression is lossless and ignores the quality value; JPEG is written at 95.
            bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns null, like a failed insert.
            return null;
        }
        if (VersionUtils.isAndroidQOrAbove()) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }
}

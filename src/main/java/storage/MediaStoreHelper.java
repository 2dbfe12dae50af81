/*
 * Two MediaStore helpers: one decides whether deleting a creation needs the user's confirmation,
 * and the other saves a PNG into a hidden wallpaper subfolder of the app's folder through
 * ImageSaver.save.
 */
package storage;

import android.content.Context;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralrodor.nature.photoframes.MediaPathUtils;

import java.util.Collections;

import media.ImageSaver;
import model.MediaItem;
import utils.DeviceUtils;

public class MediaStoreHelper {

    /**
     * The system's delete confirmation for an item another app owns (API 30+); null when none is
     * needed: below API 30, for the app's own item, or when the item is gone.
     */
    public static IntentSender getDeleteSender(Context context, MediaItem item) {
        if (!DeviceUtils.supportsScopedStorage()) return null;
        // The item's path holds its content Uri, which is what gets queried and, if needed,
        // deleted.
        Uri uri = Uri.parse(item.getPath());
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.OWNER_PACKAGE_NAME}, null, null, null)) {
            // Only the owner column is read; a missing row or a row owned by this app gives null.
            if (c == null || !c.moveToFirst() || context.getPackageName().equals(c.getString(0))) return null;
        }
        // createDeleteRequest exists from API 30, which the check above guarantees; the caller
        // launches this sender to show the system's dialog.
        return MediaStore.createDeleteRequest(context.getContentResolver(), Collections.singletonList(uri)).getIntentSender();
    }

    /** Writes name.png into Pictures/<folder>/.wallpaper and returns its Uri. */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String name) {
        return ImageSaver.save(context, bitmap, MediaPathUtils.folderName + "/.wallpaper", name + ".png",
                Bitmap.CompressFormat.PNG, System.currentTimeMillis());
    }
}

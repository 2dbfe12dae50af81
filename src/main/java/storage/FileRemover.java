/*
 * Chooses by the parsed Uri's scheme: content Uris go through ContentResolver.delete, anything
 * else, a bare path included, is deleted as a file; neither result is reported.
 */
package storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Deletes a MediaStore item (content Uri) or a file (path or file Uri). */
public class FileRemover {

    public FileRemover(Context context, String uriOrPath) {
        Uri uri = Uri.parse(uriOrPath);
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            context.getContentResolver().delete(uri, null, null);
        } else {
            new File(uri.getPath()).delete();
        }
    }
}

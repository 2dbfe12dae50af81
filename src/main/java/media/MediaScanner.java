/*
 * Asks the system media scanner to index a file: the string is parsed as a Uri,
 * MediaPathUtils.getPathFromUri turns it into a path, and scanFile receives that path. A null path
 * skips the scan, and any exception is only printed.
 */
package media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralrodor.nature.photoframes.MediaPathUtils;

/** Asks the media scanner to index a file, given its path or its (MediaStore or file) Uri. */
public class MediaScanner {

    public MediaScanner(Context context, String uriOrPath) {
        try {
            String path = MediaPathUtils.getPathFromUri(context, Uri.parse(uriOrPath));
            if (path != null) MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

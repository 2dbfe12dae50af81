/*
 * True from Android 10 (Q), where ImageSaver uses RELATIVE_PATH.
 */
package util;

import android.os.Build;

public class VersionUtils {

    public static boolean isAndroidQOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}

/*
 * True from API 30 (R), where MediaStoreHelper builds delete requests for items other apps own.
 */
package utils;

import android.os.Build;

public class DeviceUtils {

    /** Scoped storage is enforced from Android 11 (API 30). */
    public static boolean supportsScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}

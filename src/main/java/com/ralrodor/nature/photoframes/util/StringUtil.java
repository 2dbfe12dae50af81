/*
 * Builds, without creating anything, the path of a hidden scratch folder inside the app's folder
 * at the root of external storage.
 */
package com.ralrodor.nature.photoframes.util;

import android.os.Environment;

import com.ralrodor.nature.photoframes.MediaPathUtils;

public class StringUtil {

    /** The older screens' scratch folder, which the share screen empties (not .temp, where the exported GIF lives). */
    public static String getTempDirPath() {
        return Environment.getExternalStorageDirectory() + "/" + MediaPathUtils.folderName + "/.scratch";
    }
}

/*
 * Reuses the sticker grid with File objects in place of resource ids. The position a tap reports
 * indexes the same sorted array, so the sort must happen before the grid is built.
 */
package com.ralrodor.nature.photoframes.activities;

import android.app.Activity;
import android.os.Bundle;

import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.StickersActivity;

import java.io.File;
import java.util.Arrays;

/**
 * Grid of the earlier crops (the PNGs in .crop/), newest first. A pick is left in
 * MediaPathUtils.croppedImagePath and the screen closes with RESULT_OK.
 */
public class Crop_Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = new File(MediaPathUtils.getAppStorageDir(this) + "/" + MediaPathUtils.folderName + "/.crop/");
        final File[] crops = folder.listFiles((dir, name) -> name.endsWith(".png"));
        // Comparing b before a sorts in descending time, so the most recently modified crop comes
        // first.
        Arrays.sort(crops, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        setContentView(StickersActivity.thumbnailGrid(this, crops,
                position -> MediaPathUtils.croppedImagePath = crops[position].getAbsolutePath()));
    }
}

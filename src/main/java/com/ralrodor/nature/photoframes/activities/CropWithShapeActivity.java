/*
 * Picks a source bitmap and lets the user try shapes on it. With no "picture_path" extra, the
 * source is the older editor's canvasBitmap; otherwise it is a file path or content Uri, decoded
 * downsampled and rotated upright. Each shape tap rebuilds crop by masking a copy of the source
 * with the shape drawn in a centred square. done either hands crop back through the static
 * croppedBitmap, or writes crop and source as PNGs under one timestamp name and opens
 * MainGifActivity on the crop.
 */
package com.ralrodor.nature.photoframes.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrodor.nature.photoframes.BitmapUtils;
import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops "picture_path" to a chosen shape, saved in .crop/ with the uncropped image in .original/,
 * and opens the editor with "final". For the older editor it crops its canvasBitmap and hands the
 * result on in croppedBitmap with RESULT_OK, writing no files.
 */
public class CropWithShapeActivity extends Activity {

    /**
     * Holds the last preview shown when done runs in the older-editor mode.
     */
    public static Bitmap croppedBitmap;

    private static final int[] SHAPES = {R.drawable.shape_circle, R.drawable.shape_rounded,
            R.drawable.shape_heart, R.drawable.shape_star};

    private Bitmap source;
    private Bitmap crop;
    private boolean forOlderEditor;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_shape);
        preview = findViewById(R.id.crop_preview);
        String path = getIntent().getStringExtra("picture_path");
        // A missing path is what selects the older-editor mode.
        forOlderEditor = path == null;
        if (forOlderEditor) {
            source = com.ralrodor.nature.photoframes.activity.MainGifActivity.canvasBitmap;
        } else if (path.startsWith("content:")) {
            Uri uri = Uri.parse(path);
            source = rotate(BitmapUtils.decodeUri(this, uri), BitmapUtils.getUriRotation(this, uri));
        } else {
            source = rotate(BitmapUtils.decodeFile(path), BitmapUtils.getFileRotation(path));
        }
        // Null when decoding failed or the older editor had no canvas. The screen then closes with
        // a toast before building any previews.
        if (source == null) {
            Toast.makeText(getApplicationContext(), "Image not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        LinearLayout row = findViewById(R.id.shape_row);
        // 64 dp in pixels: density 3 gives 192 px buttons.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        for (int shape : SHAPES) {
            ImageView v = new ImageView(this);
            v.setImageResource(shape);
            v.setOnClickListener(view -> showCrop(shape));
            row.addView(v, new LinearLayout.LayoutParams(size, size));
        }
        // Preselects the first shape, so crop is set before done can run.
        showCrop(SHAPES[0]);
        findViewById(R.id.crop_done).setOnClickListener(view -> done());
    }

    /**
     * A null bitmap passes through, so the check in onCreate catches a failed decode.
     */
    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // Builds a new bitmap sized to the rotated bounds, so 90 degrees swaps width and height;
        // true filters while rotating.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** The source masked (DST_IN) by the shape, drawn in the centred square of its shorter side. */
    private void showCrop(int shape) {
        // Example: an 800x600 source gives side 600 and shape bounds (100, 0) to (700, 600).
        int w = source.getWidth(), h = source.getHeight(), side = Math.min(w, h);
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Drawable d = getDrawable(shape);
        d.setBounds((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        d.draw(new Canvas(mask));
        // Working on a copy leaves source unchanged, so another shape can be tried on the same
        // image.
        crop = source.copy(Bitmap.Config.ARGB_8888, true);
        crop.setHasAlpha(true); // a JPEG decodes opaque, which would drop the mask
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN keeps crop's pixels only where the mask is opaque, scaled by the mask's alpha.
        // Outside the shape the mask is transparent, so those pixels clear.
        new Canvas(crop).drawBitmap(mask, 0, 0, paint);
        preview.setImageBitmap(crop);
    }

    private void done() {
        if (forOlderEditor) {
            croppedBitmap = crop;
            setResult(RESULT_OK);
            finish();
            return;
        }
        String folder = MediaPathUtils.getAppStorageDir(this) + "/" + MediaPathUtils.folderName;
        // The same name in both folders pairs each crop with its uncropped original.
        String name = System.currentTimeMillis() + ".png";
        File cropFile = new File(folder + "/.crop/", name);
        try {
            save(crop, cropFile);
            save(source, new File(folder + "/.original/", name));
        } catch (IOException e) {
            // A failed save is only logged; the editor is still opened with cropFile's path.
            e.printStackTrace();
        }
        Intent intent = new Intent(this, MainGifActivity.class);
        intent.putExtra("final", cropFile.getAbsolutePath());
        startActivity(intent);
        finish();
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        // Creates .crop/ or .original/ on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the transparency outside the shape; the quality value does not affect PNG
            // output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Tests, with native graphics, how the gallery screen leads into the editor. The GIF button opens
 * MainGifActivity, which cuts the picked photo into a layer. The crop button goes through
 * CropWithShapeActivity, which saves a shaped crop and an original before opening the editor. A
 * path that does not decode still leaves an editor that can save and open MyShareActivity. The
 * static helpers writePhoto, next, save and started are also used by EditorToolsTest, and each
 * polls the main looper through Device.run for a bounded number of passes.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.exifinterface.media.ExifInterface;

import com.ralrodor.nature.photoframes.activities.CropWithShapeActivity;
import com.ralrodor.nature.photoframes.activities.GalleryActivity;
import com.ralrodor.nature.photoframes.activities.MainGifActivity;
import com.ralrodor.nature.photoframes.activities.MyShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The gallery screen's GIF and crop buttons lead into the editor with the photo as a layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryEditorTest {

    /** A 40x20 JPEG, left half red and right half blue, whose EXIF says: turn it by 90 degrees. */
    static File writePhoto() throws Exception {
        // The photo is 40 wide and 20 high, filled red.
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Canvas c = new Canvas(b);
        // Clipping to x 20 to 40 makes drawColor paint only the right half blue.
        c.clipRect(20, 0, 40, 20);
        c.drawColor(Color.BLUE);
        // The name is always the same, so each call overwrites the previous photo.
        File f = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation tag is added after compress, which writes none, and saveAttributes
        // rewrites the JPEG in place.
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return f;
    }

    static GalleryActivity gallery(String path) {
        // The "path" extra may be a content Uri string or a file path; the tests below pass both.
        return Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("path", path)).setup().get();
    }

    /** Runs the app until it asks for the next screen, and starts that screen. */
    static Activity next() throws Exception {
        Activity next = null;
        // Stops at the first request that names an activity, within 50 passes of 100 ms; otherwise
        // it returns null.
        for (int i = 0; i < 50 && next == null; i++) {
            Device.run(100);
            next = Device.startNext();
        }
        return next;
    }

    /** Presses the editor's done button and then the given card of its dialog. */
    static void save(MainGifActivity editor, int card) {
        editor.findViewById(R.id.check_done).performClick();
        Dialog d = null;
        // Waits until the latest dialog exists, is showing and holds the card, for up to 50
        // passes.
        for (int i = 0; i < 50 && (d == null || d.findViewById(card) == null || !d.isShowing()); i++) {
            Device.run(100);
            d = ShadowDialog.getLatestDialog();
        }
        d.findViewById(card).performClick();
    }

    /** The next screen the app started itself, waiting for it a while. */
    static Intent started() {
        Intent share = null;
        for (int i = 0; i < 50 && share == null; i++) {
            Device.run(100);
            // Unlike next, this takes any started intent, implicit ones included, and does not
            // start the activity.
            share = shadowOf(Device.app()).getNextStartedActivity();
        }
        return share;
    }

    @Test
    public void gifButtonCutsOutThePickedPhotoAsALayer() throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg");
        // The photo is reached through a media store Uri, not a file path, so the editor has to
        // read it through the content resolver.
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
        Uri picked = Device.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = Device.app().getContentResolver().openOutputStream(picked)) {
            // The rotated JPEG's bytes become the content of the media entry.
            out.write(Files.readAllBytes(writePhoto().toPath()));
        }

        gallery(picked.toString()).findViewById(R.id.images).performClick();
        MainGifActivity editor = (MainGifActivity) next();
        // The layer is cut in the background; this polls for up to 100 passes of 50 ms until it
        // appears.
        for (int i = 0; i < 100 && editor.mainLayout.getChildCount() == 0; i++) {
            Device.run(50);
        }
        assertEquals(1, editor.mainLayout.getChildCount());
        // The loading dialog is closed once the layer is in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cut is saved in the app's own external files folder under .cropBitmap, and exactly
        // one is expected.
        File[] pngs = new File(editor.getExternalFilesDir(null), "Nature Photo Frames/.cropBitmap").listFiles();
        assertEquals(1, pngs.length);
        Bitmap cut = BitmapFactory.decodeFile(pngs[0].getPath());
        // upright: 20 wide, 40 high, red (the photo's left half) on top
        assertEquals(20, cut.getWidth());
        assertEquals(40, cut.getHeight());
        assertTrue(Color.red(cut.getPixel(10, 5)) > 200 && Color.blue(cut.getPixel(10, 35)) > 200);
    }

    @Test
    public void cropButtonCutsTheShapeAndOpensTheEditorWithIt() throws Exception {
        // The crop button is given a plain file path.
        gallery(writePhoto().getPath()).findViewById(R.id.images1).performClick();
        CropWithShapeActivity crop = (CropWithShapeActivity) next();
        ((ViewGroup) crop.findViewById(R.id.shape_row)).getChildAt(2).performClick();
        crop.findViewById(R.id.crop_done).performClick();
        assertTrue(crop.isFinishing());

        // The crop and the original go under public external storage, not the app's own folder.
        String folder = Environment.getExternalStorageDirectory() + "/Nature Photo Frames/";
        File[] crops = new File(folder + ".crop").listFiles();
        assertEquals(1, crops.length);
        Bitmap cut = BitmapFactory.decodeFile(crops[0].getPath());
        Bitmap original = BitmapFactory.decodeFile(folder + ".original/" + crops[0].getName());
        // The rotated cut is 20 by 40, so its corner (0, 0) lies outside the shape and is
        // transparent, while its centre (10, 20) is opaque; the original keeps full alpha even at
        // the corner.
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)));
        assertEquals(255, Color.alpha(cut.getPixel(10, 20)));
        assertEquals(255, Color.alpha(original.getPixel(0, 0)));

        MainGifActivity editor = (MainGifActivity) next();
        // The editor receives the crop's path as "final" and shows it as its one layer.
        assertEquals(crops[0].getPath(), editor.getIntent().getStringExtra("final"));
        assertEquals(1, editor.mainLayout.getChildCount());

        File text = new File(Environment.getExternalStorageDirectory(), "note.txt");
        Files.write(text.toPath(), "not a photo".getBytes());
        // A file that does not decode as an image makes the crop screen finish during setup.
        assertTrue(Robolectric.buildActivity(CropWithShapeActivity.class,
                new Intent().putExtra("picture_path", text.getPath())).setup().get().isFinishing());
    }

    @Test
    public void photoThatDoesNotDecodeAddsNoLayerAndTheEditorStillSaves() throws Exception {
        // A path that does not exist, so nothing can be decoded.
        gallery("/nowhere/missing.jpg").findViewById(R.id.images).performClick();
        MainGifActivity editor = (MainGifActivity) next();
        // Waits for up to 50 passes for the loading dialog to close after the decode fails.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Device.run(100);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, editor.mainLayout.getChildCount());

        // Saving as an image works even with no layer.
        save(editor, R.id.image_saving);
        // The save leads to the share screen.
        assertEquals(MyShareActivity.class.getName(), started().getComponent().getClassName());
    }
}

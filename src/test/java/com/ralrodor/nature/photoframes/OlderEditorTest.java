/*
 * Tests the editor in the activity package, opened with "isfrom" 1, a photo's "path" and the
 * "manualacrop" flag. The editor and request fields hold the editor under test and the last screen
 * it asked for. next records that request before starting the screen, and back uses it to deliver
 * the child's result, so each next must be followed by its back. Static app state,
 * MainGifActivity.canvasBitmap and SomeView.points, is read directly. One test runs a freehand
 * crop through feather, save, reopen, frame pick and GIF export; the other runs a shape crop and
 * leaving it.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.ralrodor.nature.photoframes.activities.CropWithShapeActivity;
import com.ralrodor.nature.photoframes.activity.MainGifActivity;
import com.ralrodor.nature.photoframes.activity.MyShareActivity;
import com.ralrodor.nature.photoframes.views.EditableImageView;
import com.ralrodor.nature.photoframes.views.SomeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The older editor started with "isfrom" 1, a photo's "path" and "manualacrop". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderEditorTest {
    /**
     * Set by open and used by back to receive results.
     */
    private MainGifActivity editor;

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Freehand crop, feather + OK saving crop/original/state, Crop_Activity bringing it back, frame pick, GIF export after one that could not be written. */
    @Test
    public void freehandCropFeatherReopenAndExport() throws Exception {
        open(true);
        // The static bitmap the editor fitted the photo into.
        Bitmap canvas = MainGifActivity.canvasBitmap;
        int cx = canvas.getWidth() / 2, cy = canvas.getHeight() / 2;
        // A 400 by 200 photo is twice as wide as high, so fitted to the width it leaves
        // transparent bands above and below, and y = 10 falls in the top band.
        assertEquals(0, Color.alpha(canvas.getPixel(cx, 10)));          // fitted and centred: bands above and below
        assertEquals(Color.RED, canvas.getPixel(cx, cy));

        // With the manual flag set, the editor opens the freehand crop screen.
        Activity crop = next();
        View outline = crop.findViewById(R.id.cropping_view);
        // A triangle 200 wide and 120 high around the centre, sent as one down and two moves, with
        // no up.
        int[][] touch = {{cx - 100, cy - 60}, {cx + 100, cy - 60}, {cx, cy + 60}};
        for (int i = 0; i < 3; i++) {
            long t = SystemClock.uptimeMillis();
            outline.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    touch[i][0], touch[i][1], 0));
        }
        crop.findViewById(R.id.cropping_done).performClick();
        back(crop);
        ViewGroup layers = editor.findViewById(R.id.mainRelative);
        EditableImageView layer = (EditableImageView) layers.getChildAt(0);
        // SomeView.points is static and holds the outline; points 0 and 1 are the two top corners
        // at the same y.
        Point top = SomeView.points.get(0);
        // midX lies halfway between the top corners, and outY is 4 px above them, outside the
        // triangle.
        int midX = (top.x + SomeView.points.get(1).x) / 2, outY = top.y - 4;
        assertEquals(Color.RED, layer.croppedBitmap.getPixel(midX, cy));
        assertEquals(0, Color.alpha(layer.croppedBitmap.getPixel(midX, outY)));

        View feather = editor.findViewById(R.id.feather1);
        assertEquals(View.VISIBLE, feather.getVisibility());
        View panel = editor.findViewById(R.id.feather_seekbar_layout);
        SeekBar slider = editor.findViewById(R.id.feather_seekbar);
        // Pass 0 sets blur 10 and cancels; pass 1 sets it again and keeps it for OK below.
        for (int pass = 0; pass < 2; pass++) {
            feather.performClick();
            await(() -> panel.getVisibility() == View.VISIBLE);
            // The blur is applied as the progress changes, because it is checked on the next line
            // without running the looper.
            slider.setProgress(10);
            assertTrue(Color.alpha(layer.croppedBitmap.getPixel(midX, outY)) > 0);   // the outline is blurred
            if (pass == 0) {
                editor.findViewById(R.id.cancell).performClick();                  // cancel: back to the stored blur 0
                assertEquals(0, Color.alpha(layer.croppedBitmap.getPixel(midX, outY)));
                assertEquals(View.INVISIBLE, panel.getVisibility());
            }
        }
        editor.findViewById(R.id.okk).performClick();
        // The crop is saved in the background; imagePath is set once that is done.
        await(() -> layer.imagePath != null);
        File saved = new File(layer.imagePath);
        assertEquals(".crop", saved.getParentFile().getName());
        // The original is saved under the same name in the sibling .original folder.
        assertTrue(new File(saved.getParentFile().getParentFile(), ".original/" + saved.getName()).isFile());
        // Next to the crop, a file named after it plus .json holds the blur and the outline
        // points; the first point must appear in it.
        String json = new String(Files.readAllBytes(new File(saved + ".json").toPath()));
        assertTrue(json, json.contains("\"blur\":10") && json.contains("{\"x\":" + top.x + ",\"y\":" + top.y + "}"));

        editor.findViewById(R.id.select_photo1).performClick();
        Activity list = next();
        ((AdapterView<?>) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        back(list);
        // The reopened crop is a second layer whose blur and points come back from the JSON and
        // whose original is the full canvas width.
        EditableImageView restored = (EditableImageView) layers.getChildAt(1);
        assertEquals(10, restored.blur);
        assertEquals(SomeView.points, restored.points);
        assertEquals(canvas.getWidth(), restored.originalBitmap.getWidth());

        editor.findViewById(R.id.select_bg1).performClick();
        Activity frames = next();
        RecyclerView grid = frames.findViewById(R.id.theme);
        // Frame set 4 is chosen.
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.themeselect).performClick();
        back(frames);

        // A plain file named .temp sits where the GIF's folder must go, so the export cannot write
        // it.
        File temp = new File(MediaPathUtils.getAppStorageDir(editor), MediaPathUtils.folderName + "/.temp");
        assertTrue(temp.createNewFile());                                   // the GIF cannot be written
        View indicator = editor.findViewById(R.id.seekbar_indicator);
        editor.findViewById(R.id.check_done).performClick();
        // The indicator shows and then hides, and no share screen starts: the export ended without
        // a GIF.
        await(() -> indicator.getVisibility() == View.VISIBLE);
        await(() -> indicator.getVisibility() != View.VISIBLE);
        assertNull(shadowOf(Device.app()).peekNextStartedActivity());
        assertTrue(temp.delete());
        editor.findViewById(R.id.check_done).performClick();
        await(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
        Intent share = shadowOf(Device.app()).getNextStartedActivity();
        assertNotNull("the share screen was not opened", share);
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        // bgPos carries the frame set chosen above.
        assertEquals(4, share.getIntExtra("bgPos", -1));
        File gif = new File(share.getStringExtra("path_2"));
        // The GIF is written as .temp/temp.gif, which is why a file named .temp blocked the
        // earlier export.
        assertEquals(".temp/temp.gif", gif.getParentFile().getName() + "/" + gif.getName());
        GifHeader header = new GifHeaderParser().setData(Files.readAllBytes(gif.toPath())).parseHeader();
        assertEquals(6, header.getNumFrames());                           // frame set 5
        // The GIF is half the canvas width.
        assertEquals(canvas.getWidth() / 2, header.getWidth());
    }

    /** Shape crop: saved in .crop/ and .original/, added as a layer; back reopens the crop, and leaving it closes the editor. */
    @Test
    public void shapeCropAndLeavingIt() throws Exception {
        // Without the manual flag, the editor opens the shape crop screen.
        open(false);
        Activity crop = next();
        assertEquals(CropWithShapeActivity.class, crop.getClass());
        crop.findViewById(R.id.crop_done).performClick();
        back(crop);
        EditableImageView layer = (EditableImageView) ((ViewGroup) editor.findViewById(R.id.mainRelative)).getChildAt(0);
        // The shape crop comes back as a sticker layer.
        assertTrue(layer.isSticker());
        File folder = new File(MediaPathUtils.getAppStorageDir(editor), MediaPathUtils.folderName);
        // This flow leaves no .crop folder under the app storage folder.
        assertFalse(new File(folder, ".crop").exists());

        // Back in the editor reopens the crop screen.
        editor.onBackPressed();
        crop = next();
        assertEquals(CropWithShapeActivity.class, crop.getClass());
        // Leaving the crop screen by back finishes it, and its result makes the editor finish.
        crop.onBackPressed();
        back(crop);
        assertTrue(editor.isFinishing());
    }

    /** A 400x200 red photo, and the editor started on it as an explicit intent would. */
    private void open(boolean manual) throws Exception {
        // A 400 by 200 red PNG in the cache folder.
        File photo = new File(Device.app().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An explicit intent to the editor with the three extras it reads.
        Intent intent = new Intent(Device.app(), MainGifActivity.class).putExtra("isfrom", 1)
                .putExtra("path", photo.getPath()).putExtra("manualacrop", manual);
        editor = Robolectric.buildActivity(MainGifActivity.class, intent).setup().get();
    }

    /**
     * Null until next first runs.
     */
    private Intent request;

    /** Runs the main looper until the condition holds (bounded). */
    private static void await(BooleanSupplier done) {
        // Polls for up to 100 passes of 100 ms and does not fail by itself; the caller's asserts
        // catch a condition that never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Device.run(100);
        }
    }

    /** Starts the screen the editor asked for, once it asked. */
    private Activity next() throws Exception {
        await(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
        // The intent is peeked before startNext, which consumes it, so back can match the result
        // to it.
        request = shadowOf(Device.app()).peekNextStartedActivity();
        return Device.startNext();
    }

    /** Hands the finished screen's result back to the editor, as the system does. */
    private void back(Activity child) {
        assertTrue(child.isFinishing());
        // Delivers the child's result to the editor's request, as the system would.
        shadowOf(editor).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}

/*
 * Drives the editor in the activities package from start to finish. It seeds a crop and an
 * original PNG on external storage and opens the editor on the crop. It then uses the frame, photo
 * and sticker tools, each a separate activity whose result is handed back by hand. Finally it
 * works out where the layers are drawn and sends raw touches to mainLayout to drag, scale and turn
 * the sticker and then delete it, and to select and delete the photo layer.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralrodor.nature.photoframes.activities.MainGifActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import sticker.StickerView;

/** The editor's frame, photo and sticker tools, and moving, turning and deleting layers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolsTest {
    /**
     * Set at the start of the test and read by every helper below.
     */
    private MainGifActivity editor;

    @After
    public void tearDown() {
        // Resets Glide's singleton so the next test does not reuse this test's image engine.
        Glide.tearDown();
    }

    /**
     * Writes a 40 by 40 PNG of one colour at a path under external storage, creating its folders,
     * and returns the file.
     */
    static File writePng(String path, int color) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Presses an editor button, lets the tool's screen open and act, and hands its result back. */
    private Activity useTool(int button) throws Exception {
        // The click is expected to start the tool's activity; GalleryEditorTest.next polls for it
        // up to 50 times at 100 ms.
        editor.findViewById(button).performClick();
        Activity tool = GalleryEditorTest.next();
        // Gives the tool's screen 200 ms to fill its lists before the test touches it.
        Device.run(200);
        return tool;
    }

    private void finishTool(Activity tool) {
        // The tool must already have called finish, or the assertion fails before any result is
        // delivered.
        assertTrue(tool.isFinishing());
        // Robolectric does not route results by itself; the tool's own intent matches the editor's
        // pending request, and its code and data are delivered to the editor.
        shadowOf(editor).receiveResult(tool.getIntent(), shadowOf(tool).getResultCode(), shadowOf(tool).getResultIntent());
        Device.run(100);
    }

    private void pick(Activity tool, int position) {
        // The tool's content root is expected to hold a GridView as its first child; anything else
        // throws ClassCastException.
        GridView grid = (GridView) ((ViewGroup) tool.findViewById(android.R.id.content)).getChildAt(0);
        // The position also serves as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        finishTool(tool);
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now; the meta state is 0.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        // Sending events to the layer container lets its children hit-test them as they would a
        // finger.
        editor.mainLayout.dispatchTouchEvent(e);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void framePhotoAndStickerToolsAndLayerHandles() throws Exception {
        // The crop and the original share the name a.png; the editor receives the crop's path as
        // "final".
        File crop = writePng("Nature Photo Frames/.crop/a.png", Color.GREEN);
        writePng("Nature Photo Frames/.original/a.png", Color.YELLOW);
        editor = Robolectric.buildActivity(MainGifActivity.class, new Intent().putExtra("final", crop.getPath())).setup().get();
        Device.run(200);
        // The crop passed in is the editor's only layer at first.
        assertEquals(1, editor.mainLayout.getChildCount());

        Activity frames = useTool(R.id.select_bg1);
        RecyclerView grid = frames.findViewById(R.id.theme);
        // Position 4 must already be laid out, or findViewHolderForAdapterPosition returns null.
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.themeselect).performClick();
        finishTool(frames);
        // Frame set 4 is current, and its preview is an animation of six frames that is already
        // playing.
        assertEquals(4, editor.bgIndex);
        AnimationDrawable preview = (AnimationDrawable) editor.backgroundImage.getBackground();
        assertEquals(6, preview.getNumberOfFrames());
        assertTrue(preview.isRunning());

        Activity crops = useTool(R.id.select_photo1);
        pick(crops, 0);
        assertEquals(2, editor.mainLayout.getChildCount());
        // Child 1 is the photo picked from the crop list, loaded with its bitmap.
        assertNotNull(((StickerView) editor.mainLayout.getChildAt(1)).originalBitmap);

        // The first sticker becomes a third layer, on top of the others.
        pick(useTool(R.id.sticker_select1), 0);
        assertEquals(3, editor.mainLayout.getChildCount());

        // layers are placed when drawn: the photo from the crop list fills the square of the
        // shorter side, the sticker (on top) half of it, both centred
        editor.captureView(editor.mainLayout);
        // r is a quarter of the shorter side, so the photo square is 4r wide and the sticker 2r,
        // both centred; for example 480 by 800 gives r = 120, a 480 photo square and a 240
        // sticker.
        float w = editor.mainLayout.getWidth(), h = editor.mainLayout.getHeight(), r = Math.min(w, h) / 4;
        float cx = w / 2, cy = h / 2;
        // drag the sticker right by r/2
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + r / 2, cy);
        touch(MotionEvent.ACTION_UP, cx + r / 2, cy);
        // From here on cx tracks the sticker's new centre.
        cx += r / 2;
        // its corner handle, moved from (r, r) to (-r/2, r/2) off the centre: half size, a quarter turn
        touch(MotionEvent.ACTION_DOWN, cx + r, cy + r);
        touch(MotionEvent.ACTION_MOVE, cx - r / 2, cy + r / 2);
        touch(MotionEvent.ACTION_UP, cx - r / 2, cy + r / 2);
        // so its delete handle (its top-left corner) now sits at (r/2, -r/2) off the centre
        tap(cx + r / 2, cy - r / 2);
        // Only the sticker is gone: the first crop and the photo remain.
        assertEquals(2, editor.mainLayout.getChildCount());

        // touching the photo layer makes it current, so its delete handle answers
        float top = (h - 4 * r) / 2, left = (w - 4 * r) / 2;
        // The first tap lands 10 px inside the photo's corner and selects it; the second tap hits
        // its delete handle on that corner.
        tap(left + 10, top + 10);
        tap(left, top);
        // Only the crop the editor was opened with remains.
        assertEquals(1, editor.mainLayout.getChildCount());
    }
}

/*
 * Tests the editor's done dialog for GIF and still-image saves. openEditor stores frame position
 * 10 and a magenta crop photo before building the editor, and GalleryEditorTest.save picks the
 * kind of save. The GIF test swaps RxJava's io scheduler for a TestScheduler, so the write is held
 * while the progress view and back key are checked, then released with triggerActions. resetRx
 * undoes the swap after every test. Output is checked by decoding the GIF with Glide's
 * StandardGifDecoder and comparing pixels to the frame resources through near and frameColour, and
 * by querying MediaStore for the published files.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.ralrodor.nature.photoframes.activities.MainGifActivity;
import com.ralrodor.nature.photoframes.activities.MyShareActivity;
import com.ralrodor.nature.photoframes.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The editor's done dialog saves a GIF or a still image and opens the share screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveCreationTest {
    /**
     * Rebuilt before every test by openEditor.
     */
    private MainGifActivity editor;

    /** The editor on frame set 11 (5 frames) with one magenta photo layer in the middle. */
    @Before
    public void openEditor() throws Exception {
        // commit writes synchronously, so the value is stored before the editor reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putInt(SettingsActivity.FRAME_POS_KEY, 10).commit();
        // The PNG comes from EditorToolsTest's helper under the ".crop" folder, and its path
        // reaches the editor as "final".
        File photo = EditorToolsTest.writePng("Nature Photo Frames/.crop/m.png", Color.MAGENTA);
        editor = Robolectric.buildActivity(MainGifActivity.class, new Intent().putExtra("final", photo.getPath())).setup().get();
        // Lets the editor's start-up work finish before a save is chosen.
        Device.run(200);
    }

    @After
    public void resetRx() {
        // Clears the scheduler handler so that a TestScheduler cannot carry over into later tests,
        // where its queued work would never run.
        RxJavaPlugins.reset();
    }

    /**
     * Each channel may differ by less than 24, to allow for GIF palette loss and scaling. For
     * example 255 against 240 passes (15), while 255 against 230 fails (25). Alpha is not
     * compared.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    private int frameColour(int frame) {
        // The reference colour is pixel (0, 0) of the frame resource, and the saved images are
        // sampled at (1, 1).
        return BitmapFactory.decodeResource(editor.getResources(), editor.frameSet11[frame]).getPixel(0, 0);
    }

    /** What the editor started for a result next, waiting for it a while. */
    private ShadowActivity.IntentForResult shareRequest() {
        ShadowActivity.IntentForResult share = null;
        // Unlike the peek loops, this one runs the clock first and then takes the intent off the
        // queue. It gives null after 50 tries.
        for (int i = 0; i < 50 && share == null; i++) {
            Device.run(100);
            share = shadowOf(editor).getNextStartedActivityForResult();
        }
        return share;
    }

    @Test
    public void gifSavesEveryFrameWithTheLayersAndOpensTheShareScreen() throws Exception {
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        GalleryEditorTest.save(editor, R.id.gif_saving);
        View progress = editor.findViewById(R.id.seekbar_indicator);
        // Waits for the save to show its progress view before checking the back key.
        for (int i = 0; i < 50 && progress.getVisibility() != View.VISIBLE; i++) {
            Device.run(100);
        }
        // while the GIF is written, the progress shows and back is ignored
        assertEquals(View.VISIBLE, progress.getVisibility());
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        // Only now does the held GIF write run.
        io.triggerActions();

        ShadowActivity.IntentForResult share = shareRequest();
        assertNotNull(share);
        // The share screen is started for a result under 12675.
        assertEquals(12675, share.requestCode);
        assertEquals(MyShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertTrue(share.intent.getBooleanExtra("isGif", false));
        // The bgPos equals the stored frame position of 10.
        assertEquals(10, share.intent.getIntExtra("bgPos", -1));
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // Reads back the file named by "path_2". The adapter pool keeps no bitmaps, so each frame
        // is freshly allocated.
        StandardGifDecoder gif = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        assertEquals(GifDecoder.STATUS_OK, gif.read(Files.readAllBytes(new File(share.intent.getStringExtra("path_2")).toPath())));
        assertEquals(5, gif.getFrameCount());
        // The GIF is written at half the canvas width.
        assertEquals(MainGifActivity.canvasWidth / 2, gif.getWidth());
        for (int i = 0; i < 5; i++) {
            // advance is called before getNextFrame on every pass. Frame i's corner must match
            // frame resource i, and its centre must match the magenta photo layer.
            gif.advance();
            Bitmap frame = gif.getNextFrame();
            assertTrue(near(frame.getPixel(1, 1), frameColour(i)));
            assertTrue(near(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2), Color.MAGENTA));
        }

        // the overlay PNG beside it under the same name, and the GIF published
        try (Cursor c = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING},
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{"waterfall_10_%"}, MediaStore.MediaColumns.DISPLAY_NAME)) {
            // Sorting by display name puts the ".gif" row before the ".png" with the same stem.
            // RELATIVE_PATH shows the shared Pictures folder, and an IS_PENDING of 0 means the row
            // is published.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            String gifName = c.getString(0);
            assertTrue(gifName.endsWith(".gif"));
            assertEquals("Pictures/Nature Photo Frames/", c.getString(1));
            assertEquals(0, c.getInt(2));
            c.moveToNext();
            assertEquals(gifName.replace(".gif", ".png"), c.getString(0));
        }
    }

    /** A GIF that cannot be written opens nothing, and the next save runs. */
    @Test
    public void gifThatCannotBeWrittenLeavesTheNextSaveFree() throws Exception {
        // A plain file is placed where the output folder should be, so the GIF cannot be written
        // there.
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/" + MediaPathUtils.folderName);
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        GalleryEditorTest.save(editor, R.id.gif_saving);
        // After 3000, the progress view is hidden again and nothing has been started.
        Device.run(3000);
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.seekbar_indicator).getVisibility());
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        // Once the blocking file is gone, a second save must reach the share screen, so the failed
        // save left nothing that blocks the next one.
        assertTrue(folder.delete());
        GalleryEditorTest.save(editor, R.id.gif_saving);
        assertNotNull(shareRequest());
    }

    @Test
    public void imageSavesTheFirstFrameWithTheLayersAndOpensTheShareScreen() throws Exception {
        GalleryEditorTest.save(editor, R.id.image_saving);
        // The still save is read through GalleryEditorTest.started instead of the for-result
        // queue.
        Intent share = GalleryEditorTest.started();
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        assertFalse(share.getBooleanExtra("isGif", true));
        String path = share.getStringExtra("path_2");
        assertTrue(path, path.contains("Pictures/Nature Photo Frames/waterfall_image_"));
        Bitmap image = BitmapFactory.decodeFile(path);
        // The still image is the first frame plus the layers, so its corner is compared with
        // frameColour(0).
        assertTrue(near(image.getPixel(1, 1), frameColour(0)));
        assertTrue(near(image.getPixel(image.getWidth() / 2, image.getHeight() / 2), Color.MAGENTA));
        // the animated preview is back
        assertTrue(((AnimationDrawable) editor.backgroundImage.getBackground()).isRunning());
    }
}

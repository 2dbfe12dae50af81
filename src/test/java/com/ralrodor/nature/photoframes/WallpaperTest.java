/*
 * Checks what "set wall" in MyShareActivity does and how MyService's live-wallpaper engine draws.
 * A still image goes through the DeviceWallpaper shadow, whose static field records the bitmap. A
 * GIF instead yields an ACTION_CHANGE_LIVE_WALLPAPER intent for MyService and is copied into
 * MediaStore, with the frame number and overlay path stored under "frame_pos" and "bgImagePref" in
 * the default preferences. The engine reads those preferences, ticks on the main looper every 150
 * ms while visible and draws the overlay over the current frame. ShareTest's helpers insert media
 * and build the share intents.
 */
package com.ralrodor.nature.photoframes;

import static com.ralrodor.nature.photoframes.ShareTest.fromCreations;
import static com.ralrodor.nature.photoframes.ShareTest.fromEditor;
import static com.ralrodor.nature.photoframes.ShareTest.gif;
import static com.ralrodor.nature.photoframes.ShareTest.insert;
import static com.ralrodor.nature.photoframes.ShareTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.ralrodor.nature.photoframes.activities.MainGifActivity;
import com.ralrodor.nature.photoframes.activities.MyShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperTest.DeviceWallpaper.class)
public class WallpaperTest {

    /** The device's wallpaper service (Robolectric's own shadow needs an API 36 class on SDK 35). */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * Last bitmap handed to setBitmap; null until a still image is set, and, being static, it
         * carries over between tests in one JVM.
         */
        static Bitmap wallpaper;

        /**
         * Only this four-argument overload is intercepted; it returns a fixed id of 1 whatever the
         * arguments.
         */
        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            wallpaper = bitmap;
            return 1;
        }
    }

    /**
     * 20×20, so every probed pixel such as (5, 5) lies inside; eraseColor fills all of it with one
     * color.
     */
    static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Device.app());
    }

    /** Presses "set wall" and waits for the live-wallpaper intent (or the time limit). */
    static Intent setWall(MyShareActivity share) {
        press(share, R.id.setwall);
        // Up to 50 polls with Device.run(100) between them; getNextStartedActivity removes the
        // intent it returns, and null means nothing started in that time.
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(Device.app()).getNextStartedActivity();
            if (next != null) return next;
            Device.run(100);
        }
        return null;
    }

    /** The creation's overlay PNG where the editor writes it: Pictures/<folder>/<GIF's base name>.png. */
    static void overlayFor(Uri gif, int color) throws Exception {
        // Takes the GIF's file name and swaps the extension, e.g. waterfall_7_2000.gif gives
        // waterfall_7_2000.png; replace changes every ".gif" in the name, not just the last.
        String name = new File(MediaPathUtils.getPathFromUri(Device.app(), gif)).getName().replace(".gif", ".png");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MediaPathUtils.folderName);
        // Creates the folder first so the FileOutputStream below does not fail on a missing
        // directory.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static byte[] read(Uri uri) throws Exception {
        // Reads the whole stream into memory; the try closes the stream even if copying fails.
        try (InputStream in = Device.app().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void stillImageSetsTheWallpaperGifOpensTheLiveWallpaper() throws Exception {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // JPEG at quality 95 may shift pure green slightly, which is why the check below asks for
        // a green channel over 240 rather than exactly 255.
        solid(Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 95, jpg);
        Uri still = insert("still.jpg", "image/jpeg", jpg.toByteArray(), null);
        press(Robolectric.buildActivity(MyShareActivity.class, fromEditor(still, false, 0)).setup().get(), R.id.setwall);
        assertEquals("Wallpaper Changed Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(Color.green(DeviceWallpaper.wallpaper.getPixel(5, 5)) > 240);

        byte[] bytes = gif();
        Uri gif = insert("waterfall_4_1000.gif", "image/gif", bytes, null);
        // Static field read by the share screen; the yellow is later decoded back from the file
        // saved under bgImagePref.
        MainGifActivity.overlayBitmap = solid(Color.YELLOW);
        // Passing frame 4 through fromEditor is what makes frame_pos 4 below.
        Intent live = setWall(Robolectric.buildActivity(MyShareActivity.class, fromEditor(gif, true, 4)).setup().get());
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, live.getAction());
        assertEquals(new ComponentName(Device.app(), MyService.class),
                live.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(4, prefs().getInt("frame_pos", -1));
        // The overlay is copied into a .wallpaper/wallpaper file, so the preference's path
        // contains that segment.
        assertTrue(prefs().getString("bgImagePref", "").contains("/.wallpaper/wallpaper"));
        assertEquals(Color.YELLOW, BitmapFactory.decodeFile(prefs().getString("bgImagePref", null)).getPixel(5, 5));
        // Looks up the copied GIF by display name and relative path; its _ID becomes a content URI
        // whose bytes must equal the original.
        try (Cursor c = Device.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                        + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{"wallpaper.gif", "Pictures/" + MediaPathUtils.folderName + "/.wallpaper/"}, null)) {
            c.moveToFirst();
            assertArrayEquals(bytes, read(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0))));
        }

        // Here the frame number comes from the name: the test expects the 7 in waterfall_7_2000,
        // not the 0 passed to fromCreations.
        Uri creation = insert("waterfall_7_2000.gif", "image/gif", bytes, null);
        // The MAGENTA check below shows that this file, not the yellow overlayBitmap left from
        // above, is what a creation uses.
        overlayFor(creation, Color.MAGENTA);
        assertNotNull(setWall(Robolectric.buildActivity(MyShareActivity.class, fromCreations(true, 0, creation)).setup().get()));
        assertEquals(7, prefs().getInt("frame_pos", -1));
        assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(prefs().getString("bgImagePref", null)).getPixel(5, 5));
    }

    /** Legacy graphics: native decodeFile creates the missing file on the host; a device's returns null. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void creationWithoutOverlayLeavesPrefs() throws Exception {
        // With invalid data disallowed, the legacy shadow's decode gives null for the absent
        // overlay, as a device would.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Seeded values let the asserts show that a failed set leaves both preferences untouched;
        // commit writes synchronously.
        prefs().edit().putInt("frame_pos", 2).putString("bgImagePref", "old.png").commit();
        Uri creation = insert("waterfall_9_3000.gif", "image/gif", gif(), null);
        // No overlay PNG was written for this creation, so no activity starts and setWall returns
        // null.
        assertNull(setWall(Robolectric.buildActivity(MyShareActivity.class, fromCreations(true, 0, creation)).setup().get()));
        assertEquals("file not exist", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs().getInt("frame_pos", -1));
        assertEquals("old.png", prefs().getString("bgImagePref", null));
    }

    /**
     * Top-left pixel of a drawable resource; the cast assumes it loads as a BitmapDrawable and
     * throws otherwise.
     */
    static int frameColor(int res) {
        return ((BitmapDrawable) Device.app().getDrawable(res)).getBitmap().getPixel(0, 0);
    }

    /** Milliseconds until the next task of the main looper, -1 when none. */
    static long nextTask() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // A zero Duration means no task is queued; otherwise the time is on the uptime clock, so
        // now is subtracted, e.g. a task at 1150 with uptime 1000 gives 150.
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void liveWallpaperLoopsTheFramesWithTheOverlay() throws Exception {
        Bitmap overlay = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Left half yellow (x 0 to 9) and right half transparent, so on the 40-wide screen x=5
        // shows the overlay and x=30 shows the frame beneath.
        overlay.eraseColor(Color.TRANSPARENT);
        new Canvas(overlay).drawRect(0, 0, 10, 20, paint(Color.YELLOW));
        File png = new File(Device.app().getFilesDir(), "wallpaper.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Per the asserts below, frame_pos 3 picks the gif4_ frame drawables.
        prefs().edit().putInt("frame_pos", 3).putString("bgImagePref", png.getPath()).commit();
        WallpaperService.Engine engine = Robolectric.buildService(MyService.class).create().get().onCreateEngine();
        engine.onVisibilityChanged(true);
        // Becoming visible schedules the first tick 150 ms ahead.
        assertEquals(150, nextTask());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // After one tick runs, the next is again 150 ms away, so the engine keeps rescheduling
        // itself.
        assertEquals(150, nextTask());
        Bitmap screen = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        MyService.FrameEngine frames = (MyService.FrameEngine) engine;
        // Each draw moves one frame on: gif4_1 here, gif4_2 on the next call.
        frames.draw(new Canvas(screen));
        assertEquals(Color.YELLOW, screen.getPixel(5, 40));
        assertEquals(frameColor(R.drawable.gif4_1), screen.getPixel(30, 40));
        frames.draw(new Canvas(screen));
        assertEquals(frameColor(R.drawable.gif4_2), screen.getPixel(30, 40));
        engine.onVisibilityChanged(false);
        // Hiding removes the pending tick, leaving the main looper empty.
        assertEquals(-1, nextTask());

        // Points the overlay at a file that does not exist, to show the engine rereads the path
        // when shown again.
        prefs().edit().putString("bgImagePref", new File(Device.app().getFilesDir(), "gone.png").getPath()).commit();
        engine.onVisibilityChanged(true);
        frames.draw(new Canvas(screen));
        // With no overlay the left side shows the frame too, and the sequence resumes at gif4_3
        // instead of restarting.
        assertEquals(frameColor(R.drawable.gif4_3), screen.getPixel(5, 40));
    }

    static Paint paint(int color) {
        // A default Paint fills, so drawRect above paints a solid block.
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }
}

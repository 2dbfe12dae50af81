/*
 * Tests the older share screen, opened with the extras the older editor sends. gif() writes a
 * 3-frame GIF into the app's .temp folder, and open() builds the activity from those extras. tap()
 * clicks a button, then runs the clock until a given condition holds or, with no condition, until
 * an activity is started. The first test walks save (twice, to reach the already-saved branch),
 * set wallpaper, share and home on one screen. The second checks the confirm dialog when "isfrom"
 * turns the save button into delete.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;


import com.ralrodor.nature.photoframes.activity.MainGifActivity;
import com.ralrodor.nature.photoframes.activity.MyShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import pl.droidsonroids.gif.GifDrawable;

/** The older share screen opened as the older editor opens it ("path_2", "bgPos"), and with "isfrom". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderShareTest {
    /**
     * The app's photo folder, where saves land and under which gif() writes its .temp export. It
     * is built once per test instance from Device.app().
     */
    private final File folder = new File(MediaPathUtils.getAppStorageDir(Device.app()), MediaPathUtils.folderName);

    @Before
    public void clearFileProviderRoots() throws Exception {
        // Runs before each test so neither test depends on provider roots left by another.
        Device.clearFileProviderRoots();
    }

    @Test
    public void showSaveOnceSetWallShareHome() throws Exception {
        File gif = gif();
        // The static overlay is set before the screen opens. The save stores it as a PNG beside
        // the GIF, and the wallpaper preference later decodes to this 20 pixel width.
        MainGifActivity.overlayBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        MyShareActivity share = open(new Intent().putExtra("path_2", gif.getPath()).putExtra("bgPos", 3));
        assertTrue(((ImageView) share.findViewById(R.id.image_content)).getDrawable() instanceof GifDrawable);

        // Saving starts no activity, so the wait is for two "waterfall_" files to appear.
        tap(share, R.id.delete, () -> folder.list((dir, name) -> name.startsWith("waterfall_")).length == 2);
        // The "_3_" in the names comes from the bgPos of 3 in the intent.
        String[] saved = folder.list((dir, name) -> name.startsWith("waterfall_3_"));
        assertEquals(2, saved.length);                                    // the GIF and its overlay PNG
        // saved[0] may be either the GIF or the PNG. Replacing ".png" with ".gif" names the GIF in
        // both cases, and its length must equal the source's, so it is a byte copy.
        assertEquals(gif.length(), new File(folder, saved[0].replace(".png", ".gif")).length());
        // A second save of the same screen only shows the toast, and the file count stays at 2.
        tap(share, R.id.delete, () -> "Already saved..!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, folder.list((dir, name) -> name.startsWith("waterfall_")).length);

        // With no condition, tap returns the started intent, here the live wallpaper picker aimed
        // at MyService.
        Intent live = tap(share, R.id.setwall, null);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, live.getAction());
        assertEquals(new ComponentName(Device.app(), MyService.class),
                live.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The wallpaper copies go in a hidden ".wallpaper" subfolder. The preference points at the
        // PNG, and "frame_pos" receives the bgPos.
        File wall = new File(folder, ".wallpaper");
        assertEquals(gif.length(), new File(wall, "wallpaper.gif").length());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(share);
        assertEquals(new File(wall, "wallpaper.png").getPath(), prefs.getString("bgImagePref", null));
        assertEquals(20, BitmapFactory.decodeFile(prefs.getString("bgImagePref", null)).getWidth());   // the overlay
        assertEquals(3, prefs.getInt("frame_pos", -1));

        // "more" starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent send = tap(share, R.id.more, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(share.getString(R.string.provider), stream.getAuthority());
        // The stream's last segment is "temp.gif", so the shared URI names the exported file, not
        // the saved waterfall copy.
        assertEquals(gif.getName(), stream.getLastPathSegment());

        // Home leads to the LauncherActivity in the activities package, not the older one in the
        // activity package.
        Intent home = tap(share, R.id.home, null);
        assertEquals(com.ralrodor.nature.photoframes.activities.LauncherActivity.class.getName(),
                home.getComponent().getClassName());
    }

    /** With "isfrom" the save button deletes, after the confirm dialog: "no" keeps the file, "yes" removes it. */
    @Test
    public void deleteAfterConfirm() throws Exception {
        File gif = gif();
        MyShareActivity share = open(new Intent().putExtra("path_2", gif.getPath()).putExtra("isfrom", true));
        // Deleting waits on a dialog appearing, since no activity is started.
        tap(share, R.id.delete, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // "no" only dismisses the dialog: the file and the screen both stay.
        dialog.findViewById(R.id.no).performClick();
        assertTrue(gif.exists());
        assertFalse(share.isFinishing());

        // The same dialog object is shown again, so the wait is on its isShowing.
        tap(share, R.id.delete, dialog::isShowing);
        // "yes" removes the file, then finishes with RESULT_OK and returns the original path as
        // "deleted_path".
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(gif.exists());
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertEquals(gif.getPath(), shadowOf(share).getResultIntent().getStringExtra("deleted_path"));
    }

    /** A 3-frame GIF where the older editor leaves its export. */
    private File gif() throws Exception {
        File gif = new File(folder, ".temp/temp.gif");
        // Needed because FileOutputStream does not create missing folders.
        gif.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(gif)) {
            GifEncoder encoder = new GifEncoder(true);
            encoder.start(out, -1, -1);
            // The red, green and blue 16 pixel frames make each frame of the GIF distinct.
            for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
                Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
                frame.eraseColor(color);
                encoder.addFrame(out, frame);
            }
            // finish writes the end of the GIF while the stream is still open, and the
            // try-with-resources block closes the stream afterwards.
            encoder.finish(out);
        }
        return gif;
    }

    private static MyShareActivity open(Intent extras) {
        // setClass points the caller's intent at the activity and keeps its extras. setup takes
        // the activity through create, start and resume.
        return Robolectric.buildActivity(MyShareActivity.class,
                extras.setClass(Device.app(), MyShareActivity.class)).setup().get();
    }

    /**
     * Taps the button and lets its animation end, which runs its action: until the condition holds,
     * or, without one, until an activity is started, which it returns (bounded).
     */
    private static Intent tap(Activity activity, int id, BooleanSupplier until) {
        activity.findViewById(id).performClick();
        // The default condition peeks, so the started intent is still there for the get below.
        BooleanSupplier done = until != null ? until : () -> shadowOf(Device.app()).peekNextStartedActivity() != null;
        // Bounded at 100 steps of 100.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Device.run(100);
        }
        // A timeout fails here with a message, not later on a null.
        assertTrue("the button's action did not run", done.getAsBoolean());
        // The started intent is taken off the queue only when no condition was given.
        return until != null ? null : shadowOf(Device.app()).getNextStartedActivity();
    }
}

/*
 * Tests the share screen in the activities package against real MediaStore rows. The static
 * helpers are shared: gif builds GIF bytes, and insert writes a row into the app's Pictures folder
 * with a chosen owner. fromEditor and fromCreations build the two intent shapes the screen is
 * opened with. press clicks and waits 400, and next takes the app's next started activity off the
 * queue. The tests cover per-app send targets, the toast for a missing app and the chooser. They
 * also cover deleting an item this app owns after the in-app dialog, deleting another app's item
 * through the screen's confirmation result, and home.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ralrodor.nature.photoframes.activities.LauncherActivity;
import com.ralrodor.nature.photoframes.activities.MyShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import model.MediaItem;
import pl.droidsonroids.gif.GifDrawable;

/**
 * NATIVE graphics make bitmaps and GIF frames hold real pixels, which the GifDrawable check relies
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /** A two-frame looping GIF. */
    static byte[] gif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two 8 pixel frames, red then blue, are encoded into memory rather than to a file.
        GifEncoder encoder = new GifEncoder(true);
        encoder.start(out, -1, -1);
        for (int c : new int[]{Color.RED, Color.BLUE}) {
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            b.eraseColor(c);
            encoder.addFrame(out, b);
        }
        encoder.finish(out);
        return out.toByteArray();
    }

    /** Inserts name into Pictures/Nature Photo Frames with these bytes; owner null = another app's. */
    static Uri insert(String name, String mime, byte[] bytes, String owner) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // MediaStore relative paths end with a slash.
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + MediaPathUtils.folderName + "/");
        // The owner decides which delete route the screen takes in the delete tests.
        v.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, owner);
        Uri uri = Device.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // The bytes go in through the resolver, so opening the URI gives them back.
        try (OutputStream os = Device.app().getContentResolver().openOutputStream(uri)) {
            os.write(bytes);
        }
        return uri;
    }

    /** The intent MainGifActivity builds for a saved creation. */
    static Intent fromEditor(Uri uri, boolean isGif, int bgPos) throws Exception {
        MediaItem m = new MediaItem();
        m.setPath(uri.toString());
        // The id is fixed here, while fromCreations derives it from the URI.
        m.setId(349L);
        Intent i = new Intent(Device.app(), MyShareActivity.class);
        i.putExtra("media_object", m);
        // "path_2" is the file path resolved from the URI, while the media item keeps the URI
        // string.
        i.putExtra("path_2", MediaPathUtils.getPathFromUri(Device.app(), uri));
        i.putExtra("bgPos", bgPos);
        i.putExtra("isFrom", false);
        i.putExtra("isGif", isGif);
        return i;
    }

    /** The intent the creations fragments build for item position of uris (path set besides uri). */
    static Intent fromCreations(boolean isGif, int position, Uri... uris) throws Exception {
        ArrayList<MediaItem> list = new ArrayList<>();
        for (Uri u : uris) {
            MediaItem m = new MediaItem();
            m.setUri(u.toString());
            m.setPath(u.toString());
            // The id is the URI's last segment, which lets the delete tests compare the returned
            // items with their URIs.
            m.setId(Long.parseLong(u.getLastPathSegment()));
            list.add(m);
        }
        Intent i = new Intent(Device.app(), MyShareActivity.class);
        // "media_object" is the item at position, and the whole list travels beside it.
        i.putExtra("media_object", list.get(position));
        i.putExtra("media_object_paths", list);
        i.putExtra("isFrom", true);
        i.putExtra("isGif", isGif);
        i.putExtra("position", position);
        i.putExtra("path_2", MediaPathUtils.getPathFromUri(Device.app(), uris[position]));
        return i;
    }

    /** Clicks the view and lets its press animation end. */
    static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        // 400 covers the press animation, after which the button's action has run.
        Device.run(400);
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        // A package with only its name set is enough for the screen's installed-package check to
        // find it.
        info.packageName = pkg;
        shadowOf(Device.app().getPackageManager()).installPackage(info);
    }

    static Intent next() {
        // Takes the next started activity off the queue, or gives null when none was started.
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    @Test
    public void installedAppsGetTheStreamOthersAToastMoreOpensTheChooser() throws Exception {
        // Three share targets are installed and one is not, which is why the Facebook button only
        // shows a toast.
        install("com.whatsapp");
        install("com.twitter.android");
        install("com.instagram.android");
        Uri jpg = insert("still.jpg", "image/jpeg", new byte[]{1}, null);
        MyShareActivity still = Robolectric.buildActivity(MyShareActivity.class, fromEditor(jpg, false, 0)).setup().get();
        press(still, R.id.whats_app_constraint_layout);
        Intent send = next();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // The still item is sent as image/png even though it was stored as a JPEG, so the type
        // follows "isGif", not the row's MIME type.
        assertEquals("image/png", send.getType());
        assertEquals(jpg, send.getParcelableExtra(Intent.EXTRA_STREAM));

        Uri gif = insert("waterfall_2_1000.gif", "image/gif", gif(), null);
        MyShareActivity anim = Robolectric.buildActivity(MyShareActivity.class, fromEditor(gif, true, 2)).setup().get();
        assertTrue(((ImageView) anim.findViewById(R.id.image_content)).getDrawable() instanceof GifDrawable);
        press(anim, R.id.face_book_constraint_layout);
        assertEquals("Facebook is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
        // The missing app starts nothing.
        assertEquals(null, next());
        press(anim, R.id.twitter_constraint_layout);
        send = next();
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals("image/gif", send.getType());
        assertEquals(gif, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Position 1 selects the GIF from the two items, and it is what gets sent.
        MyShareActivity creation = Robolectric.buildActivity(MyShareActivity.class, fromCreations(true, 1, jpg, gif)).setup().get();
        press(creation, R.id.inst_constraint_layout);
        send = next();
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(gif, send.getParcelableExtra(Intent.EXTRA_STREAM));
        press(creation, R.id.more_constraint_layout);
        Intent chooser = next();
        // "more" wraps the send intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        assertEquals(gif, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Presses delete, then the dialog's button. */
    static void delete(Activity a, int button) {
        press(a, R.id.delete);
        // The dialog button is clicked on the latest dialog, then the clock runs so the delete can
        // finish.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Device.run(300);
    }

    static boolean exists(Uri uri) {
        try (Cursor c = Device.app().getContentResolver().query(uri, null, null, null, null)) {
            // moveToFirst is false once the row is gone.
            return c.moveToFirst();
        }
    }

    @Test
    public void deleteOwnCreationAfterConfirm() throws Exception {
        String app = Device.app().getPackageName();
        // Both rows are owned by this app, so "yes" deletes directly, with no system step.
        Uri a = insert("a.jpg", "image/jpeg", new byte[]{1}, app), b = insert("b.jpg", "image/jpeg", new byte[]{1}, app);
        MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, fromCreations(false, 1, a, b)).setup().get();
        delete(share, R.id.no);
        assertTrue(exists(b) && !share.isFinishing());
        delete(share, R.id.yes);
        assertFalse(exists(b));
        assertTrue(exists(a));
        assertEquals("Deleted successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Intent result = shadowOf(share).getResultIntent();
        // The result echoes the opened position and lists only b's id, while a is untouched.
        assertEquals(1, result.getIntExtra("clicked_position", -1));
        ArrayList<MediaItem> deleted = result.getParcelableArrayListExtra("deleted_list");
        assertEquals(1, deleted.size());
        assertEquals(Long.parseLong(b.getLastPathSegment()), deleted.get(0).getId());
    }

    /**
     * Another app's item needs the system's confirmation. The host's MediaStore cannot build that
     * request (no call()), so the test answers as the system does: cancelled, or approved after
     * deleting the item itself.
     */
    @Test
    public void deleteOfAnotherAppsItemGoesThroughTheSystemConfirmation() throws Exception {
        Uri a = insert("a.jpg", "image/jpeg", new byte[]{1}, "other.app");
        MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, fromCreations(false, 0, a)).setup().get();
        delete(share, R.id.yes);
        // The screen takes request code 40045 as the system confirmation, and a cancelled answer
        // keeps the item and the screen.
        share.onActivityResult(40045, Activity.RESULT_CANCELED, null);
        Device.run(300);
        assertTrue(exists(a) && !share.isFinishing());
        delete(share, R.id.yes);
        // The test deletes the row itself, as the approving system would, before answering
        // RESULT_OK.
        Device.app().getContentResolver().delete(a, null, null);
        share.onActivityResult(40045, Activity.RESULT_OK, null);
        Device.run(300);
        assertTrue(share.isFinishing());
        ArrayList<MediaItem> deleted = shadowOf(share).getResultIntent().getParcelableArrayListExtra("deleted_list");
        assertEquals(1, deleted.size());
    }

    @Test
    public void homeBringsTheLauncherToFront() throws Exception {
        Uri jpg = insert("still.jpg", "image/jpeg", new byte[]{1}, null);
        MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, fromEditor(jpg, false, 0)).setup().get();
        press(share, R.id.home);
        assertTrue(share.isFinishing());
        // Device.startNext launches the intent home started, which must be the launcher.
        assertTrue(Device.startNext() instanceof LauncherActivity);
    }
}

/*
 * Drives the launcher through each of its five buttons and the back key, starting it from a fresh
 * explicit intent, and checks what every press starts. The one test shares the launcher field with
 * press and next. Those helpers click, then poll the shadow activity's started-for-result queue,
 * so each assertion uses up exactly one started intent, in order. The gallery button goes through
 * a permission request, a hand-fed grant and a pick result. The camera button gets two results,
 * one before and one after its temp file exists. Back starts the exit screen, and that screen's OK
 * result finishes the launcher.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.ralrodor.nature.photoframes.activities.GalleryActivity;
import com.ralrodor.nature.photoframes.activities.SettingsActivity;
import com.ralrodor.nature.photoframes.activity.LauncherActivity;
import com.ralrodor.nature.photoframes.creations.CreationsActivity;
import com.ralrodor.nature.photoframes.exitpage.ExitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The older launcher started by an explicit intent: its five buttons and back. */
@RunWith(RobolectricTestRunner.class)
public class OlderLauncherTest {
    /**
     * Set once in buttonsAndBack and read by press and next, so those helpers only work after the
     * activity has been built.
     */
    private LauncherActivity launcher;

    @Test
    public void buttonsAndBack() throws Exception {
        // Done before the launcher is built, because the camera press later hands out a provider
        // URI whose authority is checked.
        Device.clearFileProviderRoots();
        // Declared before setup so that the launcher already sees a camera when it is created.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Device.app(), LauncherActivity.class)).setup().get();
        // Lets Device's clock move on by 300 so start-up work settles before the visibility
        // checks.
        Device.run(300);
        assertNotEquals(View.VISIBLE, launcher.findViewById(R.id.popupButton).getVisibility());   // no ad loads
        // Both views are checked against "not VISIBLE", so either GONE or INVISIBLE passes.
        assertNotEquals(View.VISIBLE, launcher.findViewById(R.id.layoutContainer).getVisibility());

        // Without the media permission, the gallery press first starts the permission request,
        // which Robolectric records under this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, press(R.id.gallery).intent.getAction());
        ShadowActivity.PermissionsRequest ask = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, ask.requestedPermissions[0]);
        shadowOf(Device.app()).grantPermissions(ask.requestedPermissions);
        // Robolectric never answers a permission request by itself, so the test grants the
        // permission and then calls the callback with the same request code and permission list.
        launcher.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the launcher start the image picker.
        ShadowActivity.IntentForResult pick = next();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "lake.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The picked photo is a real MediaStore row, so getPathFromUri can resolve it, and the
        // expected "path" extra is that same conversion rather than a fixed string.
        Uri photo = Device.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent gallery = next().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(MediaPathUtils.getPathFromUri(launcher, photo), gallery.getStringExtra("path"));

        ShadowActivity.IntentForResult capture = press(R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(launcher.getString(R.string.provider), output.getAuthority());
        // The expected camera output lives under the app storage folder, and the test removes and
        // recreates that folder to choose which path the launcher passes on.
        File temp = new File(MediaPathUtils.getAppStorageDir(launcher), MediaPathUtils.folderName + "/temp.jpg");
        assertTrue(temp.getParentFile().delete());                           // a folder that cannot be listed
        // With no temp file present, the result still opens the gallery, and it reuses the path of
        // the earlier pick.
        shadowOf(launcher).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(gallery.getStringExtra("path"), next().intent.getStringExtra("path"));
        assertTrue(temp.getParentFile().mkdirs());
        assertTrue(temp.createNewFile());                                    // the camera writes it
        // The same capture result after the file exists now sends the temp file's own path.
        shadowOf(launcher).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(temp.getPath(), next().intent.getStringExtra("path"));

        assertEquals(SettingsActivity.class.getName(), press(R.id.settings).intent.getComponent().getClassName());
        assertEquals(CreationsActivity.class.getName(), press(R.id.creations).intent.getComponent().getClassName());
        // The "more" button opens a store page, which is checked by its host only.
        assertEquals("play.google.com", press(R.id.more).intent.getData().getHost());

        // Back is sent as a down and up pair through dispatchKeyEvent, as a real key press
        // arrives, rather than through onBackPressed.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowActivity.IntentForResult exit = next();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        // The exit screen is started for a result under code 40, and feeding it RESULT_OK must
        // make the launcher finish.
        assertEquals(40, exit.requestCode);
        shadowOf(launcher).receiveResult(exit.intent, Activity.RESULT_OK, null);
        assertTrue(launcher.isFinishing());
    }

    /** Presses the button and returns what it started once its animation (and any interstitial thread) ended. */
    private ShadowActivity.IntentForResult press(int id) {
        // The click only starts the button's animation, and the intent appears later, which is why
        // next() waits.
        launcher.findViewById(id).performClick();
        return next();
    }

    /** What the launcher started next (for a result or not), waiting for it (bounded). */
    private ShadowActivity.IntentForResult next() {
        // Peeks, so nothing is used up while waiting, for at most 50 steps of 100. If nothing
        // starts, the get returns null and the caller fails when it reads the intent.
        for (int i = 0; i < 50 && shadowOf(launcher).peekNextStartedActivityForResult() == null; i++) {
            Device.run(100);
        }
        return shadowOf(launcher).getNextStartedActivityForResult();
    }
}

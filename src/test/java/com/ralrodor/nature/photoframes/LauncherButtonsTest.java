/*
 * Tests the launcher's buttons with Robolectric playing the system. Each press is followed by
 * polling the launcher's shadow for the activity it started for a result; the test checks that
 * intent and request code, then delivers a result by hand. Covered are: the read-media permission
 * and then a pick (code 1) leading to GalleryActivity with the Uri string; a capture through a
 * FileProvider Uri (code 2) leading to GalleryActivity with the temp.jpg path; denial, cancel and
 * no camera starting nothing; and the more-apps store page.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ralrodor.nature.photoframes.activities.GalleryActivity;
import com.ralrodor.nature.photoframes.activities.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;

/** Picking a photo, taking a photo and more apps, started from the launcher's buttons. */
@RunWith(RobolectricTestRunner.class)
public class LauncherButtonsTest {
    @Before
    public void setUp() throws Exception {
        // Emptied before each test so a FileProvider root cached by an earlier test does not carry
        // over into this one.
        Device.clearFileProviderRoots();
    }

    @After
    public void tearDown() {
        // Resets Glide's singleton between tests.
        com.bumptech.glide.Glide.tearDown();
    }

    /**
     * Starts the launcher with an explicit intent and takes it to resumed; ExitPageTest uses it
     * too.
     */
    static LauncherActivity launcher() {
        return Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Device.app(), LauncherActivity.class)).setup().get();
    }

    /** Presses the button; then the activity it asked for, waiting for its press animation (bounded). */
    static ShadowActivity.IntentForResult press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return next(activity);
    }

    static ShadowActivity.IntentForResult next(Activity activity) {
        // Peeking does not consume the request, so the loop can stop without losing it; after 30
        // passes of 100 ms the get below returns null.
        for (int i = 0; i < 30 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Device.run(100);
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickPhotoAsksPermissionThenOpensGallery() throws Exception {
        LauncherActivity launcher = launcher();
        // Robolectric records a permission request as a started activity with this action, so
        // press returns it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, press(launcher, R.id.gallery).intent.getAction());
        ShadowActivity.PermissionsRequest ask = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, ask.requestedPermissions[0]);
        // The permission is granted in the shadow before the callback, so any later check the
        // launcher makes passes.
        shadowOf(Device.app()).grantPermissions(ask.requestedPermissions);
        // Robolectric does not call the callback itself, so the test delivers the grant.
        launcher.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = next(launcher);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "lake.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The entry gets no bytes; only its Uri is passed on.
        Uri photo = Device.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The launcher opens the gallery screen with an explicit intent, which startNext then
        // builds.
        Activity gallery = Device.startNext();
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals(photo.toString(), gallery.getIntent().getStringExtra("path"));
    }

    @Test
    public void takePhotoWritesTempJpgThroughFileProvider() throws Exception {
        // Without the camera feature the camera button starts nothing, as the third test shows.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // With the permission already held, the press goes straight to the capture request.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        LauncherActivity launcher = launcher();
        ShadowActivity.IntentForResult capture = press(launcher, R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(2, capture.requestCode);

        // The camera app writes the photo into the Uri it was handed.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri belongs to the authority named by R.string.provider.
        assertEquals(Device.app().getString(R.string.provider), output.getAuthority());
        // The provider is looked up with its meta-data, so its paths resource is read, and then
        // created, so the resolver can open the Uri.
        Robolectric.buildContentProvider(FileProvider.class).create(Device.app().getPackageManager()
                .resolveContentProvider(output.getAuthority(), PackageManager.GET_META_DATA));
        try (OutputStream out = Device.app().getContentResolver().openOutputStream(output)) {
            // Four bytes are written through the Uri; only their count is checked against the file
            // on disk.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // The Uri must map to temp.jpg inside folderName on external storage.
        File temp = new File(Environment.getExternalStorageDirectory(), MediaPathUtils.folderName + "/temp.jpg");
        assertEquals(4, temp.length());

        // The capture returns no data intent, and the launcher passes the path of the file it
        // created.
        shadowOf(launcher).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Activity gallery = Device.startNext();
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals(temp.getAbsolutePath(), gallery.getIntent().getStringExtra("path"));
    }

    /** A denied permission, a cancelled pick and a device without a camera start nothing. */
    @Test
    public void photoActionsStopWithoutPermissionResultOrCamera() {
        LauncherActivity launcher = launcher();
        press(launcher, R.id.gallery);
        ShadowActivity.PermissionsRequest ask = shadowOf(launcher).getLastRequestedPermission();
        // The permission is denied.
        launcher.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, polling finds no request and returns null.
        assertNull(next(launcher));

        // With the permission granted, the second press goes straight to the pick.
        shadowOf(Device.app()).grantPermissions(ask.requestedPermissions);
        ShadowActivity.IntentForResult pick = press(launcher, R.id.gallery);
        // A cancelled pick starts nothing; the camera press below would also pick up any request
        // left from the cancel, so null proves both.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(press(launcher, R.id.camera));
    }

    @Test
    public void moreAppsOpensStorePage() {
        // An implicit view intent whose Uri names the store's host.
        Intent view = press(launcher(), R.id.more).intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("play.google.com", view.getData().getHost());
    }
}

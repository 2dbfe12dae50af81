/*
 * Robolectric tests of the creations screen. Rows are inserted into the shadow MediaStore with set
 * modification times and the app's bucket name, the launcher button opens CreationsActivity, and
 * the test waits until both tabs hide their progress bars. The first test checks tab counts,
 * newest-first order, the share intent's extras and the handling of a delete result; the second
 * checks tab selection and the empty Images tab when only GIFs exist.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ralrodor.nature.photoframes.activities.MyShareActivity;
import com.ralrodor.nature.photoframes.creations.CreationsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import app.creations.GifCreationsFragment;
import app.creations.JpgCreationsFragment;
import model.MediaItem;

/** The launcher's creations button, the Images/Gifs tabs of the app's bucket, and a tap. */
@RunWith(RobolectricTestRunner.class)
public class CreationsTest {
    @After
    public void tearDown() {
        // Glide keeps a process-wide instance, so it is torn down to stop one test's state
        // reaching the next.
        Glide.tearDown();
    }

    /** A row as a device reports it: in Pictures/Nature Photo Frames/, bucket "Nature Photo Frames". */
    private static long insert(String name, String mime, long modified) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Encodes a real 4x4 image in the format named by the file's last three letters (jpg, gif
        // or png), so decoders get valid bytes.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), image);
        Uri uri = ShareTest.insert(name, mime, image.toByteArray(), null);
        ContentValues values = new ContentValues();
        // The modified times order the rows: in the first test 300 must list before 100 in the
        // Images tab.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaPathUtils.folderName);
        Device.app().getContentResolver().update(uri, values, null, null);
        return ContentUris.parseId(uri);
    }

    private static FragmentActivity openCreations() throws Exception {
        // Granting the image permission first lets the launcher's action run instead of starting a
        // permission request.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        LauncherButtonsTest.press(LauncherButtonsTest.launcher(), R.id.creations);
        FragmentActivity creations = (FragmentActivity) Device.startNext();
        assertTrue(creations instanceof CreationsActivity);
        // Polls up to 50 times, advancing 100 ms each time, while either tab is missing or still
        // shows its progress bar; a tab not yet created counts as loading.
        for (int i = 0; i < 50 && (loading(creations, JpgCreationsFragment.class) || loading(creations, GifCreationsFragment.class)); i++) {
            Device.run(100);
        }
        Device.run(200);
        return creations;
    }

    private static boolean loading(FragmentActivity activity, Class<? extends Fragment> cls) {
        View tab = tab(activity, cls);
        return tab == null || tab.findViewById(R.id.progress_bar).getVisibility() != View.GONE;
    }

    private static View tab(FragmentActivity activity, Class<? extends Fragment> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        return null;
    }

    private static RecyclerView grid(View tab) {
        return tab.findViewById(R.id.frames_creations_recyclerview);
    }

    private static Intent tap(FragmentActivity creations, View tab, int position) {
        // The row's ViewHolder must already be bound, which openCreations waits for; the started
        // intent is read from the shadow activity.
        grid(tab).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageView1_gif).performClick();
        return shadowOf(creations).getNextStartedActivityForResult().intent;
    }

    /** Native graphics: the share screen decodes the picked image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsListTheBucketNewestFirstAndTapOpensShare() throws Exception {
        long older = insert("older.jpg", "image/jpeg", 100);
        long gif = insert("anim.gif", "image/gif", 200);
        long newer = insert("newer.jpg", "image/jpeg", 300);
        // The PNG row has the newest time but appears in neither grid, as the counts 2 and 1 show.
        insert("overlay.png", "image/png", 400);
        FragmentActivity creations = openCreations();
        View images = tab(creations, JpgCreationsFragment.class);
        View gifs = tab(creations, GifCreationsFragment.class);
        assertEquals(0, ((ViewPager) creations.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(2, grid(images).getAdapter().getItemCount());
        assertEquals(1, grid(gifs).getAdapter().getItemCount());

        // Position 0 must be the newer JPEG, and the full list passed along has the older one at
        // index 1.
        Intent share = tap(creations, images, 0);
        assertFalse(share.getBooleanExtra("isGif", true));
        assertTrue(share.getBooleanExtra("isFrom", false));
        assertEquals(0, share.getIntExtra("position", -1));
        MediaItem item = share.getParcelableExtra("media_object");
        assertEquals(newer, item.getId());
        // path holds the content Uri built from the id, while uri is queried for its DATA column,
        // which must equal the path_2 extra.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newer).toString(), item.getPath());
        ArrayList<MediaItem> all = share.getParcelableArrayListExtra("media_object_paths");
        assertEquals(older, all.get(1).getId());
        try (Cursor c = Device.app().getContentResolver().query(Uri.parse(item.getUri()),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            assertEquals(c.getString(0), share.getStringExtra("path_2"));
        }
        // Native graphics mode is what lets the started share screen decode the picked image into
        // its ImageView.
        Activity shareScreen = Device.startNext();
        assertTrue(shareScreen instanceof MyShareActivity);
        assertNotNull(((ImageView) shareScreen.findViewById(R.id.image_content)).getDrawable());

        ArrayList<MediaItem> deleted = new ArrayList<>();
        deleted.add(item);
        // A result of RESULT_OK listing the tapped item in deleted_list makes the Images tab drop
        // it, leaving one.
        shadowOf(creations).receiveResult(share, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("deleted_list", deleted));
        Device.run(500);
        assertEquals(1, grid(images).getAdapter().getItemCount());
        share = tap(creations, gifs, 0);
        assertTrue(share.getBooleanExtra("isGif", false));
        assertEquals(gif, ((MediaItem) share.getParcelableExtra("media_object")).getId());
    }

    /** Only GIFs: the Gifs tab is selected and the Images tab says "no image", also after a share result reaches it. */
    @Test
    public void onlyGifsSelectsGifsTab() throws Exception {
        insert("anim.gif", "image/gif", 200);
        FragmentActivity creations = openCreations();
        // With no images, the pager opens on tab 1, Gifs.
        assertEquals(1, ((ViewPager) creations.findViewById(R.id.viewpager)).getCurrentItem());
        View images = tab(creations, JpgCreationsFragment.class);
        assertEquals(View.VISIBLE, images.findViewById(R.id.noImage).getVisibility());
        for (Fragment f : creations.getSupportFragmentManager().getFragments()) {
            // The result is delivered straight to the Images fragment with an intent that carries
            // no deleted_list; the "no image" view must still be shown afterwards.
            if (f instanceof JpgCreationsFragment) f.onActivityResult(12345, Activity.RESULT_OK, new Intent());
        }
        Device.run(500);
        assertEquals(View.VISIBLE, images.findViewById(R.id.noImage).getVisibility());
    }
}

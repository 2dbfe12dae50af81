/*
 * Tests the exit page end to end. ExitPageLoader fetches the promoted-app list and icons from
 * Device.serveAds and stores them on disk, as the ads file and files named closeFilePathPrefix
 * plus an index. A back key on LauncherActivity then opens ExitActivity, which shows only what was
 * stored. Its result is handed back to the launcher, which finishes only after the exit button.
 * The second test covers an unreachable server, missing icon files, and an ads file written by
 * hand.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrodor.nature.photoframes.activities.LauncherActivity;
import com.ralrodor.nature.photoframes.exitpage.ExitActivity;
import com.ralrodor.nature.photoframes.exitpage.ExitPageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Back on the launcher opens the exit page of the promoted apps the splash downloaded. */
@RunWith(RobolectricTestRunner.class)
public class ExitPageTest {
    /** Back pressed as a key; the exit page it opens; its result handed back to the launcher. */
    private static Activity back(LauncherActivity launcher) throws Exception {
        // A whole press, down then up, as the key would arrive from the device.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The launcher's request is taken off the queue and started; a null or another screen
        // fails the assertion.
        Activity exit = Device.startNext();
        assertTrue(exit instanceof ExitActivity);
        return exit;
    }

    private static void answer(LauncherActivity launcher, Activity exit) {
        // Delivers the exit page's result code and data to the launcher's pending request, as the
        // system would.
        shadowOf(launcher).receiveResult(exit.getIntent(), shadowOf(exit).getResultCode(), shadowOf(exit).getResultIntent());
    }

    private static void load() {
        // The static flag is reset so the loop waits for this load and not an earlier one.
        ExitPageLoader.saved = false;
        ExitPageLoader.load(Device.app());
        // Polls for up to 50 passes of 100 ms and stops as soon as the loader reports it saved;
        // against a dead server the flag stays false and every pass runs.
        for (int i = 0; i < 50 && !ExitPageLoader.saved; i++) {
            Device.run(100);
        }
    }

    @Test
    public void exitPageShowsAppsRateUsStaysExitCloses() throws Exception {
        // The server is stopped in finally even if loading throws, so everything the page needs
        // must already be on disk.
        HttpServer server = Device.serveAds();
        try {
            load();
        } finally {
            server.stop(0);
        }
        // A file for index 2 means at least three entries were stored.
        assertTrue(new File(ExitPageLoader.closeFilePathPrefix + "2").isFile());
        LauncherActivity launcher = LauncherButtonsTest.launcher();

        Activity exit = back(launcher);
        // With apps stored, the page stays open.
        assertFalse(exit.isFinishing());
        assertEquals("Lake Frames", ((TextView) exit.findViewById(R.id.app_title_1)).getText().toString());
        assertEquals("Garden Frames", ((TextView) exit.findViewById(R.id.app_title_3)).getText().toString());
        assertNotNull(((ImageView) exit.findViewById(R.id.app_image_3)).getDrawable());
        exit.findViewById(R.id.app_image_2).performClick();
        // Tapping an app image starts an implicit view of its market link, read here from the
        // application's queue.
        Intent link = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals("market://details?id=org.example.forest.frames", link.getDataString());

        exit.findViewById(R.id.rate_us).performClick();
        // Rate us finishes the page, but its result keeps the launcher open.
        assertTrue(exit.isFinishing());
        answer(launcher, exit);
        assertFalse(launcher.isFinishing());

        exit = back(launcher);
        exit.findViewById(R.id.exit).performClick();
        answer(launcher, exit);
        // The exit button's result makes the launcher finish.
        assertTrue(launcher.isFinishing());
    }

    /** An unreachable server stores nothing, and with nothing stored, or no icon on disk, the page closes at once; a short link still shows. */
    @Test
    public void nothingStoredOrNoIconClosesAtOnce() throws Exception {
        HttpServer server = Device.serveAds();
        // Stopping at once leaves ADS_URL pointing at a closed port, so the load cannot connect.
        server.stop(0);
        load();
        assertFalse(ExitPageLoader.saved);
        // A failed load writes no ads file.
        assertFalse(new File(ExitPageLoader.adsFilePath).exists());
        LauncherActivity launcher = LauncherButtonsTest.launcher();
        Activity exit = back(launcher);
        assertTrue(exit.isFinishing());
        // With nothing stored, the page finishes during setup with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(exit).getResultCode());

        server = Device.serveAds();
        try {
            load();
        } finally {
            server.stop(0);
        }
        for (int i = 0; i < 3; i++) {
            // Each delete must succeed, so all three indexed files existed; the ads file remains
            // but its icons are gone.
            assertTrue(new File(ExitPageLoader.closeFilePathPrefix + i).delete());
        }
        assertTrue(back(launcher).isFinishing());

        // Only the icon file's existence is needed here; it stays empty.
        File icon = new File(Device.app().getCacheDir(), "icon.png");
        assertTrue(icon.createNewFile());
        // The list has one entry whose local_url is the file just made and whose app_icon is
        // empty.
        Files.write(new File(ExitPageLoader.adsFilePath).toPath(), ("{\"data\":[{\"app_link\":\"market://x\",\"app_name\":\"Short\","
                + "\"local_url\":\"" + icon + "\",\"app_icon\":\"\",\"version\":1}]}").getBytes());
        exit = back(launcher);
        // A list of one entry with an icon on disk opens the page and fills only the first title.
        assertFalse(exit.isFinishing());
        assertEquals("Short", ((TextView) exit.findViewById(R.id.app_title_1)).getText().toString());
    }
}

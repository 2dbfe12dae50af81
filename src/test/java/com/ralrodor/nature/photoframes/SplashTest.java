/*
 * Drives the real start-up path under Robolectric. The package's launch intent must name
 * SplashActivity. Polling Device.startNext between Device.run steps must then reach
 * LauncherActivity, after which the splash is finishing and the exit-page file is not empty. The
 * first test runs against a local server from Device.serveAds, which is always stopped. The second
 * test blocks the thread before polling, so every check the splash queued comes due at once.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ralrodor.nature.photoframes.activities.LauncherActivity;
import com.ralrodor.nature.photoframes.activities.SplashActivity;
import com.ralrodor.nature.photoframes.exitpage.ExitPageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The launcher intent starts the splash, which loads the exit page and opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void launcherIntentLeadsToHomeScreen() throws Exception {
        HttpServer server = Device.serveAds();
        try {
            // The flag is static and outlives one test in the same JVM, so it is cleared before
            // this splash starts.
            ExitPageLoader.saved = false;
            Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
            // Fails early if the manifest's launcher entry is not the splash, since everything
            // below assumes it is.
            assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

            Activity next = null;
            // At most 100 rounds of Device.run(100), 10 000 in all, before the null check below
            // reports that nothing opened.
            for (int i = 0; i < 100 && next == null; i++) {
                Device.run(100);
                next = Device.startNext();
            }
            assertNotNull("the splash opened nothing", next);
            assertEquals(LauncherActivity.class, next.getClass());
            // The splash may finish a little after starting the launcher, so more time passes
            // before isFinishing is checked.
            Device.run(2500);
            assertTrue(splash.isFinishing());
            // A non-empty file at adsFilePath shows the exit page was fetched from the local
            // server and saved.
            assertTrue(new File(ExitPageLoader.adsFilePath).length() > 0);
        } finally {
            // Runs even when an assertion fails, so the server does not keep its port for later
            // tests.
            server.stop(0);
        }
    }

    /** Ticks that pile up while the main thread is busy still lead on once past the fallback tick. */
    @Test
    public void lateChecksStillLeave() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Real time passes while the main looper is not advanced, so every check the splash
        // scheduled is overdue when polling starts.
        Thread.sleep(6500);
        Activity next = null;
        for (int i = 0; i < 30 && next == null; i++) {
            Device.run(100);
            next = Device.startNext();
        }
        assertNotNull("the splash opened nothing", next);
    }
}

/*
 * Plays a device launch from start to home screen. The class named by the launch intent's
 * component is loaded by name and built with Robolectric. Each round then advances Device.run and
 * starts whatever activity was last requested, until LauncherActivity is in front. Native graphics
 * mode lets Device.screenshot save real pixels, and the server from Device.serveAds is stopped
 * however the run ends.
 */
package com.ralrodor.nature.photoframes;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app from its MAIN/LAUNCHER intent the way a device
 * does, starts each activity it asks for until the home screen is in front, and saves a PNG of
 * each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer server = Device.serveAds();
        try {
            Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
            // asSubclass throws ClassCastException if the launcher component is not an Activity,
            // before any build is tried.
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity front = Robolectric.buildActivity(cls, launch).setup().get();
            int shown = 0;
            // Files are numbered in the order screens appear, e.g. 1-SplashActivity.png, then
            // 2-LauncherActivity.png.
            Device.screenshot(front, new File("target/screens/" + (++shown) + "-" + cls.getSimpleName() + ".png"));
            System.out.println("In front: " + front.getClass().getName());
            // The 300-round cap ends the run even if the home screen never appears; no assertion
            // follows, so that case only shows in the printed lines.
            for (int i = 0; i < 300 && !(front instanceof com.ralrodor.nature.photoframes.activities.LauncherActivity); i++) {
                Device.run(100);
                Activity next = Device.startNext();
                if (next != null) {
                    front = next;
                    // Lets the new screen run its scheduled work before it is captured.
                    Device.run(500);
                    Device.screenshot(front, new File("target/screens/" + (++shown) + "-" + front.getClass().getSimpleName() + ".png"));
                    System.out.println("In front: " + front.getClass().getName());
                }
            }
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Helpers the Robolectric tests share to act as the device around the app. They reach the app
 * instance, empty FileProvider's static root cache by reflection, and serve files from
 * stubs/promoted-apps on a loopback HTTP server that ExitActivity.ADS_URL is pointed at. They also
 * advance the main looper while real time passes, start the next activity the app asked for, and
 * draw a window into a PNG. A test usually triggers something, calls run so posted work and
 * background threads can finish, then calls startNext to follow the app onto its next screen.
 */
package com.ralrodor.nature.photoframes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralrodor.nature.photoframes.exitpage.ExitActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Plays the device's part for the start command and the tests. */
public final class Device {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private Device() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** FileProvider keeps its roots in a static cache: drops the last test's storage root (host only). */
    public static void clearFileProviderRoots() throws Exception {
        // The cache is found by its field name and read with get(null) because it is static; if
        // the field is missing, getDeclaredField throws NoSuchFieldException and the calling test
        // fails.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Serves stubs/promoted-apps on loopback and points the exit page at it. */
    public static HttpServer serveAds() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default; the
        // server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // The request path is appended to a folder relative to the working directory, so GET
            // /ads.json reads stubs/promoted-apps/ads.json.
            File file = new File("stubs/promoted-apps" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (file.getName().endsWith(".json")) {
                // In JSON files every "{base}" is replaced by this server's address, so the icon
                // URLs they list resolve to this port.
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            }
            // A missing file answers 404 and an existing file 200; a length of -1 tells HttpServer
            // that no body follows, which covers both a missing file and an empty one.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // The static field keeps this address after the server stops, so a later load against a
        // stopped server fails to connect.
        ExitActivity.ADS_URL = base + "/ads.json";
        return server;
    }

    /** Lets real time pass while the main looper runs what is due, in short steps. */
    public static void run(long millis) {
        // Each pass advances the paused main looper's clock by 50 ms and runs what is due, then
        // sleeps 20 ms so background threads really progress. The loop always makes at least one
        // pass, even for 0 ms, and the looper's clock usually moves faster than the wall clock.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts, as the system would, the next activity the app asked for; null when none. */
    public static Activity startNext() throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off the queue, so each call consumes one
        // request.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Implicit intents such as a view or pick action have no component and yield null here.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, as the system would
        // before the user sees it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Draws the activity's window into a PNG (needs native graphics). */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before the first layout the decor view measures 0, so a 480 by 800 bitmap is used
        // instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The PNG's parent folders are created first, so the path must have a parent.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

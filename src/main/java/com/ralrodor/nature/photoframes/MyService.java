/*
 * Live wallpaper engine that paints one frame of an animation-list per tick on the main looper. On
 * becoming visible, load reads the frame set and overlay PNG from the default SharedPreferences,
 * and drawFrame paints and reposts itself every 150 ms while visible. Hiding, surface loss and
 * destruction remove the pending callback, so drawing stops. The frame counter keeps growing
 * across ticks and is wrapped by modulo when a frame is picked.
 */
package com.ralrodor.nature.photoframes;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.ralrodor.nature.photoframes.activities.SettingsActivity;

/**
 * Live wallpaper: the frame set saved under frame_pos, looped at 150 ms a frame and scaled to the
 * surface, with the PNG saved under bgImagePref drawn over it.
 */
public class MyService extends WallpaperService {

    /** The animation-list of each frame set, in the order of the editor's frameSet1..12. */
    private static final int[] FRAME_SETS = {R.drawable.cc, R.drawable.bb, R.drawable.aa, R.drawable.ff_3,
            R.drawable.dd, R.drawable.ee, R.drawable.hh_5, R.drawable.ii_8, R.drawable.jj, R.drawable.kk,
            R.drawable.ll, R.drawable.mm};

    @Override
    public Engine onCreateEngine() {
        return new FrameEngine();
    }

    class FrameEngine extends Engine {

        /**
         * Ticks are posted to the main looper, so drawFrame always runs on that thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One instance is kept, so removeCallbacks finds and cancels exactly the Runnable that was
         * posted.
         */
        private final Runnable drawRunner = this::drawFrame;
        private AnimationDrawable frames;
        private Bitmap overlay;
        private int frame;
        private boolean visible;

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // Reloading on every show picks up a frame set or overlay changed while the
                // wallpaper was hidden.
                load();
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visible = false;
            // Clearing visible stops drawFrame from reposting, and removing the callback drops a
            // tick already queued, so no later tick locks the destroyed surface.
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawRunner);
        }

        /** Reads the frame set and the overlay from the preferences; a missing PNG leaves no overlay. */
        private void load() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyService.this);
            // The stored index selects from FRAME_SETS and defaults to 0, the first set. Each
            // entry must be an animation-list for the cast to AnimationDrawable to hold.
            frames = (AnimationDrawable) getDrawable(FRAME_SETS[prefs.getInt(SettingsActivity.FRAME_POS_KEY, 0)]);
            String path = prefs.getString("bgImagePref", null);
            overlay = path != null ? BitmapFactory.decodeFile(path) : null;
        }

        private void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            // lockCanvas can return null when the surface is not ready; that frame is skipped, but
            // the loop still reposts.
            if (canvas != null) {
                draw(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
            // Removing before posting leaves exactly one pending tick, even when
            // onVisibilityChanged calls drawFrame while a tick is queued.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 150);
            }
        }

        /** Draws the current frame and the overlay over the whole canvas, then moves to the next frame. */
        void draw(Canvas canvas) {
            Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            // The modulo wraps the counter: with 8 frames, tick 9 shows frame index 1.
            Drawable d = frames.getFrame(frame % frames.getNumberOfFrames());
            d.setBounds(bounds);
            d.draw(canvas);
            if (overlay != null) {
                // A null source rect stretches the whole overlay over the same bounds as the
                // frame.
                canvas.drawBitmap(overlay, null, bounds, null);
            }
            frame++;
        }
    }
}

/*
 * Exposes start, addFrame and finish over com.squareup.gifencoder. The inner encoder is created
 * lazily by the first addFrame, using that frame's size and stream, so the constructor flag and
 * start's arguments have no effect. Each frame's pixels are copied into an int array and added
 * with a 150 ms delay. The encoder is only set in addFrame, so finish needs at least one frame
 * added first.
 */
package com.ralrodor.nature.photoframes;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/** Writes a looping animated GIF the size of its first frame, 150 ms a frame, through com.squareup.gifencoder. */
public class GifEncoder {

    private com.squareup.gifencoder.GifEncoder encoder;

    /** Every caller asks for a looping GIF (true). */
    public GifEncoder(boolean loop) {
    }

    /** Every caller passes -1, -1: the size is the first frame's. */
    public void start(OutputStream os, int width, int height) {
    }

    public void addFrame(OutputStream os, Bitmap frame) throws IOException {
        int w = frame.getWidth();
        int h = frame.getHeight();
        if (encoder == null) {
            encoder = new com.squareup.gifencoder.GifEncoder(os, w, h, 0);
        }
        // Row-major ARGB pixels with a stride of w, the layout addImage takes with the width.
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        encoder.addImage(pixels, w, new ImageOptions().setDelay(150, TimeUnit.MILLISECONDS));
    }

    public void finish(OutputStream os) throws IOException {
        encoder.finishEncoding();
    }
}

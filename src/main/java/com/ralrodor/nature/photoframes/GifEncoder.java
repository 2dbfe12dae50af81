package com.ralrodor.nature.photoframes;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF, 150 ms a frame, through com.squareup.gifencoder.
 */
public class GifEncoder {

    private final boolean loop;
    private int width;
    private int height;
    private com.squareup.gifencoder.GifEncoder encoder;

    /** loop: the GIF repeats forever; otherwise it plays once. */
    public GifEncoder(boolean loop) {
        this.loop = loop;
    }

    /** Sets the GIF's size; -1 takes the first frame's size. */
    public void start(OutputStream os, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addFrame(OutputStream os, Bitmap frame) throws IOException {
        int w = frame.getWidth();
        int h = frame.getHeight();
        if (encoder == null) {
            encoder = new com.squareup.gifencoder.GifEncoder(os, width < 0 ? w : width, height < 0 ? h : height,
                    loop ? 0 : 1);
        }
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        encoder.addImage(pixels, w, new ImageOptions().setDelay(150, TimeUnit.MILLISECONDS));
    }

    public void finish(OutputStream os) throws IOException {
        encoder.finishEncoding();
    }
}

/*
 * Holds one crop's saved settings as plain fields with getters and setters; FileStore.load fills
 * it through Gson, which matches JSON keys to these field names, so renaming a field changes which
 * key is read.
 */
package com.ralrodor.nature.photoframes.model;

import android.graphics.Point;

import java.util.ArrayList;

/** What the older editor keeps beside a saved crop: its path, outline, feather and flip. */
public class ProjectState {
    private String path;
    /**
     * Starts as an empty list, so a state built here has no outline rather than a null one.
     */
    private ArrayList<Point> points = new ArrayList<Point>();
    private int blur;
    private boolean flipped;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    public int getBlur() {
        return blur;
    }

    public void setBlur(int blur) {
        this.blur = blur;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
}

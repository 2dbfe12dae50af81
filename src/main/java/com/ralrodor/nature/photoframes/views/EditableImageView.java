/*
 * Adds the editor's per-layer data to StickerView and replaces its listener hooks with this
 * class's own OperationListener. Delete and edit requests go to that listener, a release does
 * nothing, and touches are never intercepted. setMyImage and setCropped both record the shown
 * bitmap in croppedBitmap; only setMyImage goes through StickerView.setBitmap, which refits the
 * layer on the next draw.
 */
package com.ralrodor.nature.photoframes.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;

import sticker.StickerView;

/**
 * A layer of the older editor: a StickerView that also keeps its crop outline, feather, flip and
 * saved path, and reports through the older editor's listener.
 */
public class EditableImageView extends StickerView {

    /** The crop outline in the original bitmap's coordinates; empty means the whole image. */
    public ArrayList<Point> points = new ArrayList<Point>();
    public int blur;
    public Bitmap croppedBitmap;
    /** The saved crop's path in .crop/, null until first saved. */
    public String imagePath;
    private boolean flipped;
    /**
     * The hooks below call this listener without a null check, so it must be set before the layer
     * can be touched.
     */
    private OperationListener listener;

    public interface OperationListener {
        void onDelete();

        boolean isFeatherVisible();

        void onEdit(EditableImageView view);

        void onHideFeather();
    }

    public EditableImageView(Context context, boolean isSticker) {
        super(context, isSticker);
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    public boolean isSticker() {
        return isSticker;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    public void setMyImage(Bitmap bitmap) {
        croppedBitmap = bitmap;
        super.setMyImage(bitmap);
    }

    /** Shows a new crop of the same size in place, keeping the layer's position. */
    public void setCropped(Bitmap bitmap) {
        croppedBitmap = bitmap;
        // Writing the inherited field directly skips setBitmap, which would clear placed and refit
        // the layer; the current matrix stays, so a bitmap of another size would show scaled by
        // the old fit.
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDeletePressed() {
        listener.onDelete();
    }

    /** Touching another layer while the feather panel is open closes the panel first. */
    @Override
    protected void onEditRequested() {
        // Closing the feather panel before onEdit means the edit request never arrives while the
        // panel is open.
        if (listener.isFeatherVisible()) {
            listener.onHideFeather();
        }
        listener.onEdit(this);
    }

    @Override
    protected void onReleased() {
    }

    @Override
    protected boolean intercepts() {
        return false;
    }
}

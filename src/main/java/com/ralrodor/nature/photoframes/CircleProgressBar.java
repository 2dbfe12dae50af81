/*
 * Draws a light grey full ring as the track, then an arc over it from the top, sweeping clockwise
 * by progress / max of 360 degrees. Each setter stores its value and invalidates, so onDraw
 * repaints with the new stroke width, max or progress.
 */
package com.ralrodor.nature.photoframes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top in proportion to progress / max.
 */
public class CircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Thickness of the ring, in dp. */
    public void setRadius(float radius) {
        // Converts dp to pixels: a thickness of 4 at density 2 gives an 8 px stroke.
        paint.setStrokeWidth(radius * getResources().getDisplayMetrics().density);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the ring
        // inside the view.
        float inset = paint.getStrokeWidth() / 2;
        float side = Math.min(getWidth(), getHeight());
        oval.set(inset, inset, side - inset, side - inset);
        // Centres the square along the longer side: a 300x200 view gives side 200 and a horizontal
        // offset of 50.
        oval.offset((getWidth() - side) / 2, (getHeight() - side) / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        // -90 degrees is the top. Progress 25 of max 100 sweeps 90 degrees; 360f keeps the
        // division in floating point.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}

/*
 * Draws a bitmap scaled to fit and centred, and records each touch as a point in bitmap pixels in
 * the static points list, which outline() joins into a closed path. onDraw rebuilds the fit matrix
 * on every frame and onTouchEvent inverts it, so touches map through the latest drawn layout.
 * Because points is static, every instance and any other reader share one outline.
 */
package com.ralrodor.nature.photoframes.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows a bitmap fitted to the view and lets a finger draw a freehand outline on it. Each new
 * stroke starts a new outline; the points are kept in the bitmap's coordinates.
 */
public class SomeView extends View {

    /**
     * Static so outline() can be read without a view; an ACTION_DOWN in any instance clears it for
     * all.
     */
    public static ArrayList<Point> points = new ArrayList<Point>();
    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.YELLOW);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /** The outline through the points, closed, in the bitmap's coordinates. */
    public static Path outline() {
        Path path = new Path();
        // An empty list gives an empty path, and a single point gives only a moveTo.
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.close();
        return path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN starts a new outline; every later event of the gesture, ACTION_UP
            // included, appends one more point.
            points.clear();
        }
        Matrix inverse = new Matrix();
        // Before the first draw the matrix is still the identity, so points would be taken in view
        // coordinates.
        matrix.invert(inverse);
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        points.add(new Point(Math.round(p[0]), Math.round(p[1])));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // Example: a 1000x500 bitmap in a 400x400 view gives s = min(0.4, 0.8) = 0.4, a 400x200
        // image moved 100 px down to centre it.
        float s = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.setScale(s, s);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * s) / 2, (getHeight() - bitmap.getHeight() * s) / 2);
        canvas.drawBitmap(bitmap, matrix, null);
        Path path = outline();
        path.transform(matrix);
        canvas.drawPath(path, paint);
    }
}

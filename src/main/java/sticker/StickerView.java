/*
 * An ImageView that draws its bitmap through its own matrix. After each setBitmap, onDraw fits the
 * bitmap once, centred at half the view for stickers or the full view otherwise, then draws a
 * border and two handles while the layer is in edit. onTouchEvent picks a mode on ACTION_DOWN
 * (delete, scale and rotate, drag, or ignore) and on each move changes the matrix by the motion
 * since the last event. The protected hooks pass delete, edit, release and interception to the
 * listener unless a subclass overrides them.
 */
package sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * One editor layer: a drag moves it, the bottom-right handle scales and rotates it, the top-left
 * handle deletes it; subclasses may route these through the protected hooks.
 */
public class StickerView extends ImageView {

    /** Shared switches for the handles and the border of the layer in edit. */
    public static boolean controlsVisible = true;
    /**
     * Static, so these flags are shared by all layers: a touch that one layer accepts turns them
     * back on for every layer.
     */
    public static boolean borderVisible = true;

    public Bitmap originalBitmap;
    protected Bitmap bitmap;
    /**
     * Maps bitmap pixels to view coordinates; drags, scales and turns are all post-applied, so
     * they add up over a gesture.
     */
    private final Matrix matrix = new Matrix();
    protected final boolean isSticker;
    private boolean isInEdit;
    /**
     * Cleared by setBitmap; onDraw then refits the matrix once the view has a width, discarding
     * earlier moves.
     */
    private boolean placed;
    private OperationListener listener;

    private static final int NONE = 0, DRAG = 1, ROTATE = 2;
    private int mode = NONE;
    private float lastX, lastY;
    private final float handleRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public interface OperationListener {
        void onRelease();

        void onEdit(StickerView v);

        void onDeleteClick();

        boolean shouldIntercept();
    }

    /** A sticker starts at half the view's size, any other image fits the whole view. */
    public StickerView(Context context, boolean isSticker) {
        super(context);
        this.isSticker = isSticker;
        // 14 dp in pixels; the handle circles, the letters' text size, the border width (one
        // seventh) and the touch area (1.5 times) all derive from it.
        handleRadius = 14 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(handleRadius);
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    public void setMyImage(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setOriginal(Bitmap bitmap) {
        originalBitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        invalidate();
    }

    /** Renders the drawable (bitmap or shape) at its intrinsic size. */
    @Override
    public void setImageResource(int resId) {
        Drawable d = getContext().getDrawable(resId);
        // createBitmap throws for a width or height of zero or less, so the drawable must report a
        // positive intrinsic size.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        setBitmap(b);
    }

    public void setInEdit(boolean inEdit) {
        isInEdit = inEdit;
        invalidate();
    }

    /**
     * The default hooks call the listener without a null check, so a plain StickerView needs
     * setOperationListener before touches arrive; intercepts() runs on every event.
     */
    protected void onDeletePressed() {
        listener.onDeleteClick();
    }

    protected void onEditRequested() {
        listener.onEdit(this);
    }

    protected void onReleased() {
        listener.onRelease();
    }

    protected boolean intercepts() {
        return listener.shouldIntercept();
    }

    /** The bitmap's corners in view coordinates: top-left, top-right, bottom-right, bottom-left. */
    private float[] corners() {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float[] p = {0, 0, w, 0, w, h, 0, h};
        // Example: a 200x100 bitmap scaled by 0.5 and moved by (50, 50) gives corners (50,50),
        // (150,50), (150,100), (50,100).
        matrix.mapPoints(p);
        return p;
    }

    /** True when (x, y) lies on the bitmap as it is drawn. */
    private boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // Mapping the touch back into bitmap pixels makes the test hold for any scale or rotation;
        // points on the edge count as inside.
        matrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
    }

    private boolean onHandle(float x, float y, float hx, float hy) {
        return Math.hypot(x - hx, y - hy) <= handleRadius * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means this view receives no more events of that gesture.
        if (bitmap == null || intercepts()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] p = corners();
                boolean handles = isInEdit && controlsVisible;
                // Delete is tested before the other handle and returns at once, leaving the mode
                // and last point unchanged.
                if (handles && onHandle(x, y, p[0], p[1])) {
                    onDeletePressed();
                    return true;
                }
                if (handles && onHandle(x, y, p[4], p[5])) {
                    mode = ROTATE;
                } else if (contains(x, y)) {
                    mode = DRAG;
                    // This view never sets isInEdit itself; whoever receives the edit request must
                    // call setInEdit.
                    if (!isInEdit) {
                        onEditRequested();
                    }
                } else {
                    return false;
                }
                controlsVisible = true;
                borderVisible = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // Post-translating moves the layer by the finger's screen motion whatever its
                    // rotation.
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == ROTATE) {
                    scaleAndRotate(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                onReleased();
                break;
            default:
                break;
        }
        // Updated after every handled event, so the first move measures from the down point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** Scales and turns the bitmap about its centre as the handle moves from (lastX, lastY) to (x, y). */
    private void scaleAndRotate(float x, float y) {
        float[] c = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(c);
        double from = Math.hypot(lastX - c[0], lastY - c[1]);
        // At the centre itself no scale is defined, so that move changes nothing.
        if (from == 0) {
            return;
        }
        // Example: centre (100,100), handle moving from (150,100) to (100,200): scale = 100/50 = 2
        // and the angle is 90°, so the layer doubles and turns a quarter clockwise on screen.
        float scale = (float) (Math.hypot(x - c[0], y - c[1]) / from);
        float degrees = (float) Math.toDegrees(Math.atan2(y - c[1], x - c[0]) - Math.atan2(lastY - c[1], lastX - c[0]));
        matrix.postScale(scale, scale, c[0], c[1]);
        matrix.postRotate(degrees, c[0], c[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        if (!placed && getWidth() > 0) {
            // Example: a 400x200 sticker in a 600x600 view gives s = min(300/400, 300/200) = 0.75,
            // drawn 300x150 at (150, 225).
            float fit = isSticker ? 0.5f : 1f;
            float s = Math.min(getWidth() * fit / bitmap.getWidth(), getHeight() * fit / bitmap.getHeight());
            matrix.setScale(s, s);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * s) / 2, (getHeight() - bitmap.getHeight() * s) / 2);
            placed = true;
        }
        canvas.drawBitmap(bitmap, matrix, paint);
        if (!isInEdit) {
            return;
        }
        float[] p = corners();
        if (borderVisible) {
            Path border = new Path();
            border.moveTo(p[0], p[1]);
            border.lineTo(p[2], p[3]);
            border.lineTo(p[4], p[5]);
            border.lineTo(p[6], p[7]);
            border.close();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(handleRadius / 7);
            paint.setColor(Color.WHITE);
            canvas.drawPath(border, paint);
        }
        if (controlsVisible) {
            // The handles sit on the same corners that onTouchEvent tests: delete at top-left,
            // scale and rotate at bottom-right.
            drawHandle(canvas, p[0], p[1], Color.RED, "X");
            drawHandle(canvas, p[4], p[5], Color.BLUE, "R");
        }
    }

    private void drawHandle(Canvas canvas, float x, float y, int color, String letter) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, handleRadius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(letter, x, y + handleRadius / 3, paint);
    }
}

/*
 * Clears SomeView's shared points, shows the older editor's canvasBitmap in the cropping view, and
 * on done turns the traced outline into a mask. crop fills the path with the default opaque paint
 * on a blank ARGB bitmap, then draws the source over it with SRC_IN, so only pixels inside the
 * path survive. The results are left in statics for the caller to read after RESULT_OK.
 */
package com.ralrodor.nature.photoframes.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.View;

import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.views.SomeView;

/**
 * Freehand crop of the older editor's canvasBitmap. Done leaves the cut-out (same size as the
 * canvas, transparent outside the outline) in croppedBitmap and the canvas in originalBitmap, with
 * RESULT_OK; back leaves with 5455, which closes the editor too.
 */
public class CroppingActivity extends Activity {

    public static Bitmap croppedBitmap;
    public static Bitmap originalBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropping);
        // points is static, so an outline from an earlier session would otherwise carry into this
        // one.
        SomeView.points.clear();
        final SomeView someView = (SomeView) findViewById(R.id.cropping_view);
        someView.setBitmap(MainGifActivity.canvasBitmap);
        findViewById(R.id.cropping_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop(MainGifActivity.canvasBitmap);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /** An outline of fewer than 3 points encloses nothing: the whole image is taken instead. */
    private static void crop(Bitmap source) {
        // Two points or fewer have no area. Clearing them lets the check below fall back to the
        // full rectangle.
        if (SomeView.points.size() < 3) {
            SomeView.points.clear();
        }
        Path path = SomeView.outline();
        if (SomeView.points.isEmpty()) {
            // The rectangle covers the whole source, so the mask keeps every pixel.
            path.addRect(0, 0, source.getWidth(), source.getHeight(), Path.Direction.CW);
        }
        Bitmap crop = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(crop);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The default paint fills with opaque black, giving full alpha inside the path and
        // anti-aliased alpha at its edge.
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps source pixels scaled by the destination's alpha: an edge pixel at half
        // coverage keeps half its alpha, and pixels outside the path stay transparent.
        canvas.drawBitmap(source, 0, 0, paint);
        croppedBitmap = crop;
        // Holds the same object as canvasBitmap, not a copy.
        originalBitmap = source;
    }

    @Override
    public void onBackPressed() {
        // A code other than RESULT_OK or RESULT_CANCELED lets the caller tell a back press from a
        // finished crop.
        setResult(5455);
        finish();
    }
}

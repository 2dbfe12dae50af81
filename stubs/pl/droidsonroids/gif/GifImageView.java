// Stand-in for android-gif-drawable (its native decoder does not load on the JVM): GifImageView.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    /**
     * Unlike the library, src isn't GIF-decoded.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

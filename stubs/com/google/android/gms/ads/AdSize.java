// Stand-in for the Google Mobile Ads SDK (not served): AdSize.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** The stand-in's banner never fills, so the size carries nothing. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The width is ignored; the SDK derives a height from it.
        return new AdSize();
    }
}

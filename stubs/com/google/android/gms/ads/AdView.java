// Stand-in for the Google Mobile Ads SDK (not served): AdView, a banner that never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * The unit id is not kept, unlike the SDK's AdView.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** No fill: the app sets no listener on its banner, so nothing is reported. */
    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}

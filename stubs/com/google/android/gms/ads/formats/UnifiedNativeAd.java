// Stand-in for the Google Mobile Ads SDK (not served): the old formats.UnifiedNativeAd.
package com.google.android.gms.ads.formats;

/**
 * Only headline and icon; the SDK's class has many more getters.
 */
public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract NativeAd.Image getIcon();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}

/*
 * Keeps one loaded native ad for handing between callers; it is null until set.
 */
package ads;

import com.google.android.gms.ads.nativead.NativeAd;

/** Holds one loaded native ad. */
public class AdHolder {
    private NativeAd nativeAd;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}

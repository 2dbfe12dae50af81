// Stand-in for the Google Mobile Ads SDK (not served): MobileAds.
package com.google.android.gms.ads;

/**
 * Has no initialize method, unlike the SDK's MobileAds.
 */
public class MobileAds {
    /** Nothing to configure: the stand-in serves no ads. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}

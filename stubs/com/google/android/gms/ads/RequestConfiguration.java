// Stand-in for the Google Mobile Ads SDK (not served): RequestConfiguration.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        /** Test devices change nothing when no ad is served. */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            // The ids are dropped; the SDK keeps them for getTestDeviceIds.
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}

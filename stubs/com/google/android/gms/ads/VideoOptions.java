// Stand-in for the Google Mobile Ads SDK (not served): VideoOptions.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        /** No video is ever played by the stand-in. */
        public Builder setStartMuted(boolean startMuted) {
            // The flag is dropped; the SDK keeps it for getStartMuted.
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}

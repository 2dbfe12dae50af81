/*
 * Stores itself in a static field during onCreate and creates the single AdsImplementation there,
 * so getInstance and getAdsImplementation return null before onCreate runs. AdManager reaches the
 * ads object through getInstance().getAdsImplementation().
 */
package com.ralrodor.nature.photoframes;

import android.app.Application;

import com.ralrodor.nature.photoframes.ads.AdsImplementation;

/**
 * The application: holds the one AdsImplementation, which registers its own callbacks.
 */
public class NaturePhotoFramesMakerApplication extends Application {
    private static NaturePhotoFramesMakerApplication instance;
    private AdsImplementation adsImplementation;

    public static NaturePhotoFramesMakerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        adsImplementation = new AdsImplementation(this);
    }

    public AdsImplementation getAdsImplementation() {
        return adsImplementation;
    }
}

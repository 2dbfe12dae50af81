/*
 * Owns the app's AdMob ads: two interstitials, one app-open ad and one stored native ad, plus
 * helpers that bind native ads to views. It registers for activity callbacks to track the
 * foreground activity, skipping those whose names contain "google". It also observes process
 * ON_START/ON_STOP to show an app-open ad when the app returns to the foreground. Frequency limits
 * live in the "appOpenAd" preferences: a 10-second guard on the startup load, two app-open shows
 * per 30 minutes, and a one-minute gap between interstitials. SplashActivity polls
 * isAppOpenAdReady, maybeShowAppOpenAd, isPendingSplashAd and hasInterstitial, and leaves through
 * a showInterstitial listener or through leaveSplashScreen after an app-open ad closes.
 */
package com.ralrodor.nature.photoframes.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.activities.LauncherActivity;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import ads.AdHolder;

public class AdsImplementation implements LifecycleObserver, Application.ActivityLifecycleCallbacks{
    /**
     * Both interstitial slots load from the same wall_id unit; each is null until its load
     * succeeds and is cleared after the ad is dismissed or fails to show.
     */
    private InterstitialAd interstitialAd;
    private InterstitialAd secondInterstitialAd;
    private AppOpenAd appOpenAd = null;
    /**
     * In-memory copy of the persisted "adShownTimes"; maybeShowAppOpenAd reloads it from
     * preferences before deciding.
     */
    private int appOpenShownCount = 0;
    /**
     * Epoch millis of the last app-open load, used for the 4-hour freshness check.
     */
    private long appOpenLoadedTime = 0;
    private NaturePhotoFramesMakerApplication app;

    private int startedActivityCount = 0;
    private boolean changingConfigurations=false;

    private AdHolder nativeAd;

    private boolean started;

    /**
     * Latest started or resumed activity whose local class name lacks "google"; full-screen ads
     * are shown on it, and it is used to detect the splash screen.
     */
    private Activity currentActivity;
    /**
     * True between an interstitial's showed and dismissed callbacks; onStart skips the app-open ad
     * while it is set.
     */
    private boolean interstitialShowing;
    /**
     * Set when the splash asked for an app-open ad that the cap blocked, which tells
     * SplashActivity to fall back to an interstitial.
     */
    private boolean pendingSplashAd;
    /**
     * Static, so every instance shares it; it is set once the ad is on screen, and
     * maybeShowAppOpenAd will not show another while it is true.
     */
    private static boolean appOpenShowing;

    private boolean adsRequested;

    /**
     * Preferences file "appOpenAd", holding adsCalledTime, adShownTimes, adShownTime and
     * interstitialShownTime; all are epoch millis except the count.
     */
    private SharedPreferences prefs;


    private AdRequest buildAdRequest(){
        return new AdRequest.Builder().build();
    }
    private boolean hasSecondInterstitial(){
        return secondInterstitialAd!=null;
    }
    /**
     * Keeps one native ad at a time: if a holder exists, the previous ad is destroyed and the
     * holder reused; otherwise a holder is made on the first load.
     */
    private void storeNativeAd(NativeAd ad){
        try {
            if (nativeAd != null) {
                nativeAd.getNativeAd().destroy();
            }else {
                nativeAd = new AdHolder();
            }
            nativeAd.setNativeAd(ad);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for showInterstitial; each call comes on a newly started thread, so implementations
     * must post UI work to the main thread themselves.
     */
    public interface OnAdFinishedListener{
        public void onFinished();
    }

    public AdsImplementation(NaturePhotoFramesMakerApplication app){
        try {
            this.app = app;
            app.registerActivityLifecycleCallbacks(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            prefs = app.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);

            List<String> testDeviceIds = Collections.singletonList(app.getString(R.string.test_device));
            // Marks the device id from R.string.test_device as a test device for later requests.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());

            // 0.002778 h × 3,600,000 ms/h ≈ 10,001 ms, so ads load at construction only if the
            // last startup load was over about 10 s ago. A missing key reads as 0, which counts as
            // expired. The time is saved before the load starts.
            if(!isWithinHours(0.002778, prefs.getLong("adsCalledTime", 0))){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("adsCalledTime", new Date().getTime());
                editor.apply();
                loadAds();
            }

            // Cleared after construction, so SplashActivity's areAdsRequested check stays false
            // until setAdsRequested(true) is called.
            setAdsRequested(false);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The activity is passed in a one-slot array so the delayed lambda can reach it; the slot is
     * nulled after finish.
     */
    private static void finishActivity(Activity[] act){
        act[0].finish();
        act[0]=null;
    }
    private void leaveSplashScreen(){
        try {
            // getLocalClassName is relative to the app package, so this matches only
            // SplashActivity; any other current activity is left alone.
            if (currentActivity != null && currentActivity.getLocalClassName().equals("activities.SplashActivity")) {
                final Activity[] act = new Activity[1];
                act[0] = currentActivity;
                Intent intent = new Intent(currentActivity, LauncherActivity.class);
                currentActivity.startActivity(intent);
                // The splash is finished 2000 ms after the launcher starts, the same delay
                // SplashActivity uses for its own exits.
                new Handler(Looper.getMainLooper()).postDelayed(()->finishActivity(act), 2000);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Callers must hold a non-null appOpenAd; nothing is shown when no activity is current.
     */
    private void showAppOpenAd(){
        try {
            if (currentActivity != null) {
                appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        try {
                            leaveSplashScreen();
                            // Drops the used ad and starts loading the next one, since
                            // loadAppOpenAd returns early only while an ad is held.
                            appOpenAd = null;
                            appOpenShowing = false;
                            loadAppOpenAd();

                            // For example, with one prior show persisted this makes 2, and
                            // adShownTime is stamped, which starts the 30-minute block in
                            // maybeShowAppOpenAd.
                            appOpenShownCount++;

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("adShownTimes", appOpenShownCount);
                            if (appOpenShownCount >= 2) {
                                editor.putLong("adShownTime", new Date().getTime());
                            }
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        try {
                            // Only leaves the splash; appOpenAd keeps the failed ad, so
                            // isAppOpenAdReady stays true until 4 hours after its load.
                            leaveSplashScreen();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        appOpenShowing = true;
                    }
                });
                appOpenAd.show(currentActivity);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private boolean isLoadedWithin(long hours){
        // With 4 hours the limit is 4 × 3,600,000 = 14,400,000 ms, computed in long arithmetic.
        return (new Date().getTime() - appOpenLoadedTime) < (hours*60*60*1000);
    }
    private void loadSecondInterstitial(){
        // Returns early while a second ad is held, so callers can invoke this freely after each
        // show.
        if(hasSecondInterstitial()){
            return;
        }

        try {
            InterstitialAdLoadCallback cb = new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError e) {
                    secondInterstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    secondInterstitialAd = ad;
                }
            };
            AdRequest adRequest = buildAdRequest();
            InterstitialAd.load(app, app.getString(R.string.wall_id), adRequest, cb);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void loadInterstitial(){
        if(hasInterstitial()){
            return;
        }

        try {
            InterstitialAdLoadCallback cb = new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError e) {
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                }
            };
            AdRequest adRequest = buildAdRequest();
            InterstitialAd.load(app, app.getString(R.string.wall_id), adRequest, cb);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public AdHolder getNativeAd(){
        return nativeAd;
    }
    public boolean isAppOpenAdReady() {
        // True only while an ad is held that was loaded less than 4 hours ago.
        return appOpenAd!=null && isLoadedWithin(4);
    }
    public boolean isPendingSplashAd(){
        return pendingSplashAd;
    }
    public boolean hasInterstitial(){
        return interstitialAd!=null;
    }
    public boolean areAdsRequested(){
        return adsRequested;
    }
    /**
     * Each loader catches its own errors, so one failing request does not stop the others.
     */
    public void loadAds(){
        try {
            loadInterstitial();
            loadSecondInterstitial();
            loadNativeAd();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void loadNativeAd(){
        try {
            AdLoader.Builder builder = new AdLoader.Builder(app, app.getString(R.string.native_ad_unit));
            // Every loaded ad replaces the stored one through storeNativeAd.
            builder.forNativeAd((ad)->storeNativeAd(ad));
            VideoOptions vOpts = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions nOpts = new NativeAdOptions.Builder().setVideoOptions(vOpts).build();
            builder.withNativeAdOptions(nOpts);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError e) {
                }
            }).build();
            // Failures are ignored, so getNativeAd keeps whatever was stored before.
            adLoader.loadAd(new AdRequest.Builder().build());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Registers each asset view with the NativeAdView, fills the ones present, and hides the body,
     * call-to-action or icon view when its asset is null. A view missing from the layout is
     * skipped. setNativeAd comes last, after all asset views are set.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView){
        try {
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            adView.setMediaView(mediaView);

            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            if (adView.getHeadlineView() != null) {
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            }
            // The body is hidden only when the asset is null and the view exists; otherwise a
            // present view is shown and filled.
            if (nativeAd.getBody() == null && adView.getBodyView() != null) {
                adView.getBodyView().setVisibility(View.GONE);
            } else {
                if (adView.getBodyView() != null) {
                    try {
                        adView.getBodyView().setVisibility(View.VISIBLE);
                        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The call-to-action view must be a Button; the cast sits in its own try, so another
            // view type only logs.
            if (nativeAd.getCallToAction() == null && adView.getCallToActionView() != null) {
                adView.getCallToActionView().setVisibility(View.GONE);
            } else {
                if (adView.getCallToActionView() != null) {
                    try {
                        adView.getCallToActionView().setVisibility(View.VISIBLE);
                        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (nativeAd.getIcon() == null && adView.getIconView() != null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                if (adView.getIconView() != null) {
                    try {
                        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                        adView.getIconView().setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Images added inside the MediaView get adjustViewBounds, so their bounds follow the
            // image's aspect ratio.
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ImageView) {
                        try {
                            ((ImageView) child).setAdjustViewBounds(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
            adView.setNativeAd(nativeAd);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Loads a native ad from the given unit id and hands it to callback without storing it; load
     * failures are ignored, so callback may never run.
     */
    public void loadNativeAdWithCallback(String id, NativeAd.OnNativeAdLoadedListener callback){
        try {
            AdLoader.Builder builder = new AdLoader.Builder(app, id);
            builder.forNativeAd((ad)->notifyNativeLoaded(callback, ad));
            VideoOptions vOpts = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions nOpts = new NativeAdOptions.Builder().setVideoOptions(vOpts).build();
            builder.withNativeAdOptions(nOpts);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError e) {
                }
            }).build();

            List<String> testDeviceIds = Collections.singletonList(app.getString(R.string.test_device));
            // Re-applies the test device configuration before this request.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());
            adLoader.loadAd(new AdRequest.Builder().build());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Exceptions from the caller's listener are logged here, so they do not escape the ad loader's
     * callback.
     */
    private static void notifyNativeLoaded(NativeAd.OnNativeAdLoadedListener cb, NativeAd n){
        try {
            cb.onNativeAdLoaded(n);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void releaseNativeAd(){
        try {
            if (nativeAd != null) {
                // Destroys the held ad; the next storeNativeAd then builds a new holder.
                nativeAd.getNativeAd().destroy();
                nativeAd = null ;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setAdsRequested(boolean v){
        adsRequested = v;
    }
    /**
     * pendingSplashAd is reset on each call. If no app-open ad is on screen and a fresh one is
     * held, up to two shows are allowed. After that, a show is allowed again only 30 minutes after
     * adShownTime, which also resets the count. A blocked request while the splash is current sets
     * pendingSplashAd; in the other branch this only starts a load.
     */
    public void maybeShowAppOpenAd(){
        pendingSplashAd = false;
        if (!appOpenShowing && isAppOpenAdReady()) {
            try {
                appOpenShownCount = prefs.getInt("adShownTimes", 0);
                if (appOpenShownCount < 2) {
                    showAppOpenAd();
                } else {
                    // 0.5 h is 1,800,000 ms: a stamp 20 minutes old blocks the show, while one 31
                    // minutes old passes and resets the count to 0.
                    if (!isWithinHoursScaled(0.5, prefs.getLong("adShownTime", 0))) {
                        try {
                            appOpenShownCount = 0;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("adShownTimes", appOpenShownCount);
                            editor.putLong("adShownTime", 0);
                            editor.apply();
                            showAppOpenAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if (currentActivity != null && currentActivity.getLocalClassName().equals("activities.SplashActivity")) {
                        pendingSplashAd=true;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }else {
            // Reached when an app-open ad is on screen or none is fresh; loadAppOpenAd itself
            // skips when a fresh ad is held.
            loadAppOpenAd();
        }
    }

    /**
     * Shows one interstitial and then calls the listener, or calls the listener at once when no ad
     * is shown. Any type other than 0 or 1 shows nothing and does not call the listener.
     */
    public void showInterstitial(final OnAdFinishedListener listener, int type){
        try {
            // 0.01667 h is about 60,012 ms, so within a minute of the last dismissed interstitial
            // nothing is shown and the listener runs at once.
            if (isWithinHoursScaled(0.01667, prefs.getLong("interstitialShownTime", 0))) {
                if (listener != null) {
                    new Thread(listener::onFinished).start();
                }
            } else {
                // type 0 shows the first interstitial and 1 the second. The shown-time stamp is
                // written only in the onAdDismissedFullScreenContent callbacks below.
                if (type == 0) {
                    if (hasInterstitial()) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                try {
                                    interstitialShowing = false;
                                    if (listener != null) {
                                        new Thread(listener::onFinished).start();
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("interstitialShownTime", new Date().getTime());
                                    editor.apply();
                                    interstitialAd.setFullScreenContentCallback(null);
                                    // The first slot is not reloaded here; it fills again through
                                    // loadInterstitial or loadAds.
                                    interstitialAd = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                try {
                                    // Clears the slot and still calls the listener, so the caller
                                    // moves on without an ad.
                                    interstitialAd = null;
                                    if (listener != null) {
                                        new Thread(listener::onFinished).start();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                interstitialShowing = true;
                            }
                        });
                        // Shown on currentActivity, the last non-google activity started or
                        // resumed.
                        interstitialAd.show(currentActivity);
                    } else {
                        if (listener != null) {
                            new Thread(listener::onFinished).start();
                        }
                    }
                }else if(type==1){
                    if (hasSecondInterstitial()) {
                        secondInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                try {
                                    interstitialShowing = false;
                                    if (listener != null) {
                                        new Thread(listener::onFinished).start();
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("interstitialShownTime", new Date().getTime());
                                    editor.apply();
                                    secondInterstitialAd.setFullScreenContentCallback(null);
                                    secondInterstitialAd = null;
                                    // Reload the second interstitial while the app is in the foreground
                                    if (started) {
                                        loadSecondInterstitial();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                try {
                                    secondInterstitialAd = null;
                                    if (listener != null) {
                                        new Thread(listener::onFinished).start();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                interstitialShowing = true;
                            }
                        });
                        secondInterstitialAd.show(currentActivity);
                    } else {
                        if (listener != null) {
                            new Thread(listener::onFinished).start();
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Compares now minus time with the hours in ms. A time of 0 makes the difference the whole
     * epoch span, so an unset preference counts as outside the window.
     */
    public boolean isWithinHours(double hours, long time){
        return (new Date().getTime() - time) < (3600000d*hours);
    }
    /**
     * Same formula as isWithinHours; used for the app-open cap and the interstitial gap.
     */
    public boolean isWithinHoursScaled(double hours, long time){
        return (new Date().getTime() - time) < (3600000d*hours);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState){

    }
    @Override
    public void onActivityStarted(Activity activity){
        try {
            // Activities whose local class name contains "google" do not replace currentActivity
            // but are still counted.
            if(!activity.getLocalClassName().contains("google")){
                currentActivity = activity;
            }
            startedActivityCount++;
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (!activity.getLocalClassName().contains("google")) {
                currentActivity = activity;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityPaused(Activity activity){

    }
    @Override
    public void onActivityStopped(Activity activity){
        // Records whether the stop is part of a configuration change and keeps the started count
        // in step with onActivityStarted.
        changingConfigurations = activity.isChangingConfigurations();
        --startedActivityCount;
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState){

    }
    @Override
    public void onActivityDestroyed(Activity activity){
        // Clears currentActivity only when the destroyed activity is the current one.
        if(!activity.getLocalClassName().contains("google") && activity == currentActivity){
            currentActivity=null;
        }
    }
    /**
     * Runs when the app as a whole comes to the foreground. The splash is excluded because
     * SplashActivity requests its app-open ad from its own timer, and no ad is tried while an
     * interstitial is showing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart(){
        try {
            started = true;
            if (!interstitialShowing) {
                if (currentActivity != null && !currentActivity.getLocalClassName().equals("activities.SplashActivity")) {
                    maybeShowAppOpenAd();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop(){
        // Cleared when the app goes to the background; the second interstitial is reloaded after
        // dismissal only while this is true.
        started = false;
    }

    /**
     * Skips while a fresh ad is held. Failed loads store nothing, so the next call tries again.
     */
    public void loadAppOpenAd(){
        if (isAppOpenAdReady()) {
            return;
        }

        AdRequest request = buildAdRequest();
        AppOpenAd.load(app, app.getString(R.string.app_open_id), request, 1, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                super.onAdFailedToLoad(e);
            }

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);

                try {
                    appOpenAd = ad;
                    // Starts the 4-hour window that isAppOpenAdReady checks.
                    appOpenLoadedTime = new Date().getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

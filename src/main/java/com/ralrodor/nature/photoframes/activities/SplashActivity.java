/*
 * Shows the splash layout and runs a one-second timer whose ticks decide, on the UI thread, when
 * to leave for LauncherActivity. Each decision depends on connectivity and on the app-wide
 * AdsImplementation. onCreate starts the app-open and other ad loads, then schedules ticks from 0
 * ms, and each tick bumps the counter and re-checks ad readiness. The screen is left either by an
 * interstitial's finish listener, which starts the launcher and finishes this screen 2 s later, or
 * by AdsImplementation itself after an app-open ad closes. The timer is cancelled and nulled once
 * a path is taken; onPause cancels it and onResume replaces it.
 */
package com.ralrodor.nature.photoframes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.exitpage.ExitPageLoader;

import java.util.Timer;
import java.util.TimerTask;

import network.NetworkUtils;

public class SplashActivity extends AppCompatActivity {
    /**
     * Count of timer ticks; the first runs at 0 ms, so the value n is reached about n-1 seconds
     * after scheduling.
     */
    private int ticks = 0;
    private Timer timer = new Timer();
    /**
     * Set by onPause, so onResume reschedules ticks only after a real pause and not on the first
     * resume after onCreate.
     */
    private boolean paused;

    private void goToLauncher() {
        Intent i = new Intent(this.getApplicationContext(), LauncherActivity.class);
        startActivity(i);
        // Runs from the listener that showInterstitial starts on a new thread; finish is posted to
        // the main looper 2000 ms later, so this screen stays under the launcher while it opens.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
    }
    private void goToLauncherAfterDelay() {
        Intent i = new Intent(this.getApplicationContext(), LauncherActivity.class);
        startActivity(i);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
    }
    private void goToLauncherSafely() {
        try {
            Intent i = new Intent(this.getApplicationContext(), LauncherActivity.class);
            startActivity(i);
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Checks three cases in order: online with a fresh app-open ad, online without one, then
     * offline. Each path that navigates first cancels and nulls the timer, so later ticks stop and
     * onResume does not restart it.
     */
    private void checkAdsAndNavigate(){
        if(NetworkUtils.isOnline(this.getApplicationContext())) {
            if (NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().isAppOpenAdReady()) {
                // May set the pending-splash flag read on the next line, when the app-open ad is
                // capped and this screen is current.
                NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().maybeShowAppOpenAd();
                if (NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().isPendingSplashAd()) {
                    // ticks >= 5 is the fallback, about 4 s after start because the first tick
                    // comes at 0 ms. A check that runs late still sees it.
                    if (NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().hasInterstitial() || ticks >= 5) {
                        try {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().showInterstitial(this::goToLauncher, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With no pending fallback, ticks stop here without navigating; when the
                    // app-open ad was shown, AdsImplementation.leaveSplashScreen starts the
                    // launcher from its dismiss or fail callback.
                    try {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // With no fresh app-open ad, this waits for a loaded interstitial or forces the
                // call at tick 5. showInterstitial still calls the listener when no ad is loaded
                // or one was shown within the last minute.
                if (NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().hasInterstitial() || ticks >= 5) {
                    try {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().showInterstitial(this::goToLauncherAfterDelay, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            try {
                // Offline, the call is made once ticks reaches 2, about 1 s after start; with no
                // loaded ad, showInterstitial goes straight to the listener.
                if (ticks >= 2) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().showInterstitial(this::goToLauncherSafely, 0);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the Timer thread; only the counter changes there, and the decision is handed to the
     * UI thread.
     */
    private void onTimerTick(){
        try {
            ticks++;
            runOnUiThread(this::checkAdsAndNavigate);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-root instance started by a launcher MAIN intent finishes at once, so no ads load
        // and no timer starts for it.
        if (!isTaskRoot()) {
            try {
                final Intent intent = getIntent();
                final String intentAction = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                        intentAction != null &&
                        intentAction.equals(Intent.ACTION_MAIN)) {
                    finish();
                    return;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        try {
            NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().loadAppOpenAd();
            if(NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().areAdsRequested()) {
                NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().loadAds();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        ExitPageLoader.load(this.getApplicationContext());

        setContentView(R.layout.activity_splash);
        try {
            // The first tick runs at 0 ms, then one every 1000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 0, 1000);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            paused=true;
            // Cancelled but not nulled, so onResume can tell this state apart from the nulled one
            // left after navigation.
            if (timer!=null){
                timer.cancel();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(paused){
            try {
                if (timer!=null){
                    // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces
                    // it; if navigation already nulled the field, nothing is rescheduled.
                    timer = new Timer();
                }

                if (timer!=null){
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTimerTick();
                        }
                    }, 0, 1000);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}

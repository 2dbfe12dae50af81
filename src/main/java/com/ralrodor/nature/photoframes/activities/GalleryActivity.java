/*
 * Offers two follow-up screens for an image given in the "path" extra, plus a native ad slot. Each
 * button stores a target code in pendingTarget and plays the shared clickAnimation. The
 * animation's end listener reads that code and starts either the GIF screen or the shape-crop
 * screen, passing the image on. The ad slot first uses a native ad cached by the application's ads
 * implementation. Without one, it requests a fresh ad when online and hides the slot when offline.
 * A fresh ad goes through showNativeAd, which parks it in pendingAd from a TaskHelper callback,
 * inflates the ad layout and hands it to attachAdView.
 */
package com.ralrodor.nature.photoframes.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.TaskHelper;

import network.NetworkUtils;

public class GalleryActivity extends AppCompatActivity {
    /**
     * Image location from the "path" extra; passed on under "path" to the GIF screen and under
     * "picture_path" to the crop screen.
     */
    private String imagePath;
    private ImageButton gifButton;
    private ImageButton cropButton;
    private NativeAdView adView;
    private View adLayout;
    /**
     * Ad taken from the application's cached AdHolder in onCreate; when non-null it wins over
     * pendingAd in attachAdView, and onDestroy only drops the reference without destroying it.
     */
    private NativeAd nativeAd;
    private Animation clickAnimation;
    /**
     * Target code set by a click and read when clickAnimation ends: 6 opens the GIF screen, 7 the
     * crop screen, any other value does nothing.
     */
    private int pendingTarget;
    /**
     * Ad delivered by this screen's own load request; it is the one onDestroy destroys.
     */
    private NativeAd pendingAd;

    /**
     * Non-null while a TaskHelper callback for a freshly loaded ad is pending; showNativeAd starts
     * a new one only when this is null, and it is cleared only after a successful attach.
     */
    private TaskHelper.TaskCallback<Boolean> adLoadTask;

    private void onGifClicked(View view) {

        try {


            // Navigation happens in clickAnimation's end listener, so the code must be set before
            // the animation starts.
            pendingTarget = 6;
            gifButton.startAnimation(clickAnimation);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void onCropClicked(View view) {

        try {

            pendingTarget = 7;
            cropButton.startAnimation(clickAnimation);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Receives an ad from the load callback, which can arrive after the screen started closing; in
     * that case the ad is destroyed at once instead of displayed.
     */
    private void showNativeAd(final FrameLayout holder, final NativeAd ad) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                ad.destroy();
                return;
            }

            // An ad that arrives while an earlier task is still pending is not shown.
            if (adLoadTask == null) {
                adLoadTask = new TaskHelper.TaskCallback<Boolean>() {

                    @Override
                    public Boolean doInBackground() {
                        // attachAdView falls back to pendingAd when no cached ad exists, so the ad
                        // has to be stored here before onPostExecute attaches the layout.
                        pendingAd = ad;
                        return Boolean.FALSE;
                    }

                    @SuppressLint("InflateParams")
                    @Override
                    public void onPostExecute(Boolean result) {
                        try {


                            // Inflated without a parent because attachAdView adds the root to the
                            // holder itself.
                            adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                            adView = (NativeAdView) adLayout.findViewById(R.id.ad);
                            attachAdView(adLayout, holder);
                            adLoadTask = null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                TaskHelper.execute(adLoadTask);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The parameter adLayoutRoot is the inflated root layout, while adView is the NativeAdView
     * inside it. The inner view is filled and the root is added to the holder.
     */
    private void attachAdView(View adLayoutRoot, FrameLayout holder) {
        // Both callers assign the adView field from the same inflated layout before calling, since
        // the ad is populated into that field rather than found inside adLayoutRoot.
        try {

            // A cached ad from the AdHolder takes priority over one loaded for this screen.
            if (nativeAd != null) {
                NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().populateNativeAdView(nativeAd, adView);
            } else {
                NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().populateNativeAdView(pendingAd, adView);
            }

            // Clearing first keeps at most one ad layout in the holder if this runs more than
            // once.
            holder.removeAllViews();
            holder.addView(adLayoutRoot);
            holder.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_activity);

        try {
            gifButton = (ImageButton) findViewById(R.id.images);
            cropButton = (ImageButton) findViewById(R.id.images1);
            // A null getExtras() throws here; the catch at the end then skips the rest of the
            // setup, leaving both buttons without listeners and the ad slot untouched.
            imagePath = getIntent().getExtras().getString("path");

            clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            clickAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        switch (pendingTarget) {
                            case 6:
                                Intent i = new Intent(getApplicationContext(), MainGifActivity.class);
                                i.putExtra("path", imagePath);
                                i.putExtra("manualacrop", true);
                                startActivity(i);
                                break;
                            case 7:
                                Intent i1 = new Intent(getApplicationContext(), CropWithShapeActivity.class);
                                i1.putExtra("picture_path", imagePath);
                                startActivity(i1);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            gifButton.setOnClickListener(view -> onGifClicked(view));
            cropButton.setOnClickListener(view -> onCropClicked(view));

            FrameLayout adHolder = (FrameLayout) findViewById(R.id.popup_adplaceholder);
            RelativeLayout adRoot = (RelativeLayout) findViewById(R.id.ad_lay);
            // A native ad already cached by the application's ads implementation is reused before
            // any network load is tried.
            ads.AdHolder cachedAdHolder = NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().getNativeAd();
            if (cachedAdHolder != null) {
                nativeAd = cachedAdHolder.getNativeAd();
            }
            if (nativeAd != null) {
                if (adRoot.getVisibility() == View.GONE) {
                    adRoot.setVisibility(View.VISIBLE);
                }
                adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                adView = (NativeAdView) adLayout.findViewById(R.id.ad);
                attachAdView(adLayout, adHolder);
            } else if (NetworkUtils.isOnline(getApplicationContext())) {
                NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation()
                        .loadNativeAdWithCallback(getString(R.string.native_ad_unit), ad -> showNativeAd(adHolder, ad));
            } else {
                // Offline with no cached ad, the whole ad area is hidden.
                adRoot.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The cached ad is only dropped here; pendingAd, which this screen requested, is
            // destroyed.
            nativeAd = null;
            if (pendingAd != null) {
                pendingAd.destroy();
                pendingAd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

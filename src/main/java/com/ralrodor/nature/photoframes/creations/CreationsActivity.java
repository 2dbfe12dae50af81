/*
 * Shows the user's saved creations in an Images tab and a Gifs tab above an adaptive banner ad.
 * onCreate wires the tabs to the pager, creates and loads the ad, adds the two fragments, then
 * starts one background load. That load queries MediaStore for pictures in a fixed album and sorts
 * them by file extension into the images and gifs lists. When it completes on the main thread, a
 * tab is chosen from which lists are non-empty. onDestroy disposes the subscription before tearing
 * down the ad.
 */
package com.ralrodor.nature.photoframes.creations;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.tabs.TabLayout;
import com.ralrodor.nature.photoframes.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapters.TabPagerAdapter;
import app.creations.GifCreationsFragment;
import app.creations.JpgCreationsFragment;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import model.MediaItem;

public class CreationsActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and read later by the load's onComplete to pick the starting tab.
     */
    private ViewPager viewPager;
    /**
     * Filled on an io thread by loadImages, newest first, and read on the main thread only after
     * observeOn hands over completion.
     */
    private final ArrayList<MediaItem> images = new ArrayList<>();
    private final ArrayList<MediaItem> gifs = new ArrayList<>();
    /**
     * Created in the constructor so it exists before onCreate subscribes; onDestroy disposes it,
     * which stops any pending callback.
     */
    private CompositeDisposable disposables;

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Weak reference to this activity; subscribeToMedia binds loadMedia through it, and onDestroy
     * clears it.
     */
    private WeakReference<CreationsActivity> activityRef;

    public CreationsActivity() {
        disposables = new CompositeDisposable();
    }

    /**
     * Converts the screen width from pixels to dp and asks for an anchored adaptive banner of that
     * width in the current orientation.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates, for example 1080 px / 2.625 density = 411.43, giving 411 dp.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth);
    }

    /**
     * A single-item source, so the map step runs loadMedia exactly once; the empty string itself
     * carries no data.
     */
    private Observable<String> createEmptyStringObservable() {
        return Observable.just("");
    }

    /**
     * The test-device configuration is registered globally before the request is built; adView
     * must already exist, as onCreate ensures. Any failure is printed and leaves the banner
     * unloaded.
     */
    private void loadAds() {
        try {
            // Test device id
            List<String> testDeviceIds =
                    Collections.singletonList(getString(R.string.test_device));
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build();

            MobileAds.setRequestConfiguration(configuration);
            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = createAdSize();
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries images whose bucket name equals a fixed album name, ordered by modification time
     * newest first, and keeps only names ending in ".gif".
     */
    private void loadGifs() {
        try {
            String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=? ";
            String[] selectionArgs = {"Nature Photo Frames"};
            String[] projection = {MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME};
            Cursor c = this.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, //Uri
                    projection, // Which columns to return
                    selection, // Which rows to return
                    selectionArgs, // Selection arguments
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
            );

            // An empty result gives getCount() of 0 and adds nothing; a failure anywhere jumps to
            // the catch, keeping items already added.
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                long id = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                String imgName = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                MediaItem mediaItem = new MediaItem();
                // The suffix test is case-sensitive, so "X.GIF" is not collected.
                if (imgName.endsWith(".gif")) {
                    mediaItem.setUri(contentUri.toString());
                    mediaItem.setId(id);

                    gifs.add(mediaItem);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same query as loadGifs, but keeps only names ending in ".jpg", so ".jpeg", ".JPG" and ".png"
     * files are skipped.
     */
    private void loadImages() {
        try {
            String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=? ";
            String[] selectionArgs = {"Nature Photo Frames"};
            String[] projection = {MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME};
            Cursor c = this.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, //Uri
                    projection, // Which columns to return
                    selection, // Which rows to return
                    selectionArgs, // Selection arguments
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC"

            );

            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                long id = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                String imgName = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                MediaItem mediaItem = new MediaItem();
                if (imgName.endsWith(".jpg")) {
                    mediaItem.setUri(contentUri.toString());
                    mediaItem.setId(id);

                    images.add(mediaItem);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the io scheduler inside map; the argument is ignored, and the lists are appended to,
     * not cleared. Returning "" gives map its one value to emit.
     */
    private String loadMedia(String str) {
        try {
            loadImages();
            loadGifs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds the chain on the main thread: map runs on Schedulers.io(), while onComplete runs on
     * the main thread.
     */
    private void subscribeToMedia() {
        try {
            disposables.add(
                    createEmptyStringObservable()
                            .map(activityRef.get()::loadMedia)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableObserver<String>() {
                                @Override
                                public void onNext(String o) {
                                }

                                @Override
                                protected void onStart() {
                                    super.onStart();
                                }

                                // Tab indices follow setupViewPager's order. With 0 jpgs and 3
                                // gifs this selects tab 1 (Gifs); with no items of either kind it
                                // stays on tab 0.
                                @Override
                                public void onComplete() {
                                    try {
                                        // Show images by default
                                        if (images != null && images.size() > 0) {
                                            viewPager.setCurrentItem(0);
                                        } else if (gifs != null && gifs.size() > 0) {
                                            viewPager.setCurrentItem(1);
                                        } else {
                                            viewPager.setCurrentItem(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Errors are swallowed, leaving the pager on whatever tab it
                                // already shows.
                                @Override
                                public void onError(Throwable e) {
                                }
                            })
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Insertion order fixes the tab positions, Images at 0 and Gifs at 1, which onComplete relies
     * on.
     */
    private void setupViewPager() {
        try {
            TabPagerAdapter tabsAdapter = new TabPagerAdapter(getSupportFragmentManager());
            tabsAdapter.addFragment(new JpgCreationsFragment(), "Images");
            tabsAdapter.addFragment(new GifCreationsFragment(), "Gifs");
            viewPager.setAdapter(tabsAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_creations);
        try {
            // Must be set before subscribeToMedia dereferences it below.
            activityRef = new WeakReference<>(this);

            TabLayout tabLayout = this.findViewById(R.id.tabs);
            viewPager = this.findViewById(R.id.viewpager);
            tabLayout.setupWithViewPager(viewPager);

            // Ad config
            adContainer = this.findViewById(R.id.ad_view_container);
            // The ad unit id is set and the view attached to its container before loadAds requests
            // an ad into it.
            adView = new AdView(this.getApplicationContext());
            adView.setAdUnitId(this.getString(R.string.banner_id));
            adContainer.addView(adView);
            loadAds();

            setupViewPager();
            // Called after the adapter is set, so the pager has both pages when onComplete selects
            // one.
            subscribeToMedia();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing first ensures the background load cannot reach viewPager in onComplete after
        // teardown.
        disposables.dispose();

        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }

        if (adContainer != null) {
            // The container's children are removed before adView.destroy() runs and the field is
            // cleared.
            adContainer.removeAllViews();
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}

/*
 * Runs the launcher screen, where five buttons lead to a gallery pick, a camera capture, settings,
 * saved creations or a store page, and four of them first show an interstitial ad. A click only
 * stores a code in pendingAction and starts the shared scaleAnim. The animation-end listener reads
 * that code and does the work. Gallery and camera results come back through onActivityResult,
 * which resolves a file path into the static picturePath and passes it to GalleryActivity under
 * the extra "path". A separate popup shows a native ad fetched by loadNativeAd, and its click
 * handler, the back key and resetPopup keep popupShown and the visibility of popupLayout and
 * totalLayout in step. Back opens ExitActivity with request code 40, and an OK result from it
 * finishes this activity.
 */
package com.ralrodor.nature.photoframes.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.MediaPathUtils;
import helpers.AdHelper;
import com.ralrodor.nature.photoframes.ads.AdManager;
import com.ralrodor.nature.photoframes.exitpage.ExitActivity;
import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.activities.GalleryActivity;
import com.ralrodor.nature.photoframes.activities.SettingsActivity;
import com.ralrodor.nature.photoframes.ads.AdsImplementation;
import com.ralrodor.nature.photoframes.creations.CreationsActivity;
import network.NetworkUtils;

import java.io.File;

/**
 * Implements AdManager.AdRefreshListener, whose resetPopup callback closes the ad popup and
 * fetches a fresh native ad.
 */
public class LauncherActivity extends Activity implements AdManager.AdRefreshListener {

    /**
     * One Animation instance is shared by all five buttons, so its single end listener serves
     * every button and tells them apart only by pendingAction.
     */
    private Animation scaleAnim;
    RelativeLayout popupLayout;
    private TextView adHint;
    private LinearLayout popupButton;
    FrameLayout adPlaceholder;
    private RelativeLayout totalLayout;
    Animation adScaleAnim;
    /**
     * Static and public, so a value survives across results: it is overwritten only when a gallery
     * query or a temp.jpg search succeeds, and otherwise the previous path is sent on.
     */
    public static String picturePath = null;
    ImageView popUpImage;
    /**
     * Codes read by onRequestPermissionsResult to resume the action after a grant: 1 gallery pick,
     * 2 camera, 3 creations. The creations button itself is pendingAction 4.
     */
    private int pendingPermissionAction;
    /**
     * Codes set by the button clicks: 1 gallery, 2 camera, 3 settings, 4 creations, 5 store page.
     * They are read only when scaleAnim ends.
     */
    private int pendingAction;
    private Dialog progressDialog;

    public static boolean adReturned = false;
    /**
     * True while the ad popup is open; the popup button ignores clicks until the back key or
     * resetPopup clears it.
     */
    private boolean popupShown = false;

    private Uri pickedUri;

    /**
     * Most recently loaded native ad, handed to AdManager.showNativeAd when the popup opens; each
     * new load replaces it.
     */
    private UnifiedNativeAd nativeAd;

    /**
     * Set once in onCreate from the package manager; openCamera does nothing unless one of these
     * is true.
     */
    boolean hasCamera;
    boolean hasFrontCamera;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Ad and permission helpers are set up before setupPopup calls AdManager.getInstance and
        // before any button can reach AdHelper or AdsImplementation.
        AdManager.initialize();

        AdHelper.initAds(this, getString(R.string.app_name));

        setContentView(R.layout.launcher);

        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);

        adReturned = false;

        // Either camera feature is enough for openCamera to fire the capture intent.
        PackageManager pm = LauncherActivity.this.getApplicationContext().getPackageManager();
        hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        scaleAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
        RelativeLayout spinLayout = (RelativeLayout) findViewById(R.id.spin);
        spinLayout.setBackgroundResource(R.drawable.cc);
        // The cast only holds if R.drawable.cc is an animation-list drawable; any other drawable
        // type throws ClassCastException here.
        AnimationDrawable frameAnimation = (AnimationDrawable) spinLayout.getBackground();
        frameAnimation.start();

        // The chosen action runs once the button's press animation has finished
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {


                // Codes 1, 2 and 4 go through AdHelper.showInterstitial with a Runnable. Code 3
                // goes through AdsImplementation with type 1. Code 5 shows no ad.
                switch (pendingAction) {

                    case 1: {

                        // Stored before the ad so that, if a permission request is answered in
                        // onRequestPermissionsResult, the granted branch calls pickImage again.
                        pendingPermissionAction = 1;

                        AdHelper.showInterstitial(LauncherActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                pickImage();
                            }

                        });
                    }
                    break;

                    case 2: {

                        pendingPermissionAction = 2;

                        AdHelper.showInterstitial(LauncherActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                openCamera();
                            }

                        });
                    }
                    break;

                    case 3:

                        // Settings opens only once the interstitial callback finishes.
                        NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().showInterstitial(new AdsImplementation.OnAdFinishedListener() {

                            @Override
                            public void onFinished() {

                                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                                startActivity(i);

                            }

                        }, 1);

                        break;

                    case 4: {

                        // Creations uses permission code 3, not its button code 4, to match the
                        // third branch of onRequestPermissionsResult.
                        pendingPermissionAction = 3;

                        AdHelper.showInterstitial(LauncherActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                openCreations();
                            }

                        });
                    }
                    break;

                    case 5: {
                        // Opens the developer page in whatever app handles ACTION_VIEW for this
                        // https link.
                        Uri marketUri = Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer&hl=en");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
                        startActivity(marketIntent);
                    }
                    break;

                }

            }

        });

        final ImageButton galleryButton = (ImageButton) findViewById(R.id.gallery);
        final ImageButton cameraButton = (ImageButton) findViewById(R.id.camera);
        final ImageButton settingsButton = (ImageButton) findViewById(R.id.settings);
        final ImageButton creationsButton = (ImageButton) findViewById(R.id.creations);
        final ImageButton moreButton = (ImageButton) findViewById(R.id.more);

        if (adReturned) {
            adReturned = false;
        }

        galleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The action waits for onAnimationEnd, which acts on whatever code is stored when
                // the animation finishes.
                pendingAction = 1;
                galleryButton.startAnimation(scaleAnim);
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingAction = 2;
                cameraButton.startAnimation(scaleAnim);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingAction = 3;
                settingsButton.startAnimation(scaleAnim);
            }
        });

        creationsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingAction = 4;
                creationsButton.startAnimation(scaleAnim);
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingAction = 5;
                moreButton.startAnimation(scaleAnim);
            }
        });

        setupPopup();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (NetworkUtils.isOnline(getApplicationContext())) {
            // Ads are preloaded on every resume, but only while online.
            AdManager.getInstance().loadAd(getApplicationContext(), 1);
            // Types 1 and 2 are the ad types AdManager preloads; offline, no ad is requested.
            AdManager.getInstance().loadAd(getApplicationContext(), 2);
        }
    }

    private void openCamera() {

        // A fixed name, so each capture replaces the last one, and onActivityResult case 2 looks
        // for exactly this name in the same folder.
        String fileName = "temp.jpg";

        if (hasFrontCamera || hasCamera) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                // Same folder that onActivityResult case 2 lists after a capture: external storage
                // root plus MediaPathUtils.folderName.
                File path = new File(
                        Environment.getExternalStorageDirectory().toString()
                                + "/"
                                + MediaPathUtils.folderName
                                + "/");
                // The result of mkdirs is ignored; the capture app writes to the file below
                // whether or not the folder now exists.
                path.mkdirs();
                File photo = new File(path, fileName);

                Uri uri;

                // From Android M upward the camera app gets a content URI from FileProvider under
                // the authority in R.string.provider; older versions get a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(this, getString(R.string.provider), photo);
                } else {
                    uri = Uri.fromFile(photo);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Also reached when building the URI threw, in which case the intent carries no
            // EXTRA_OUTPUT. Request code 2 routes the result to case 2 of onActivityResult.
            startActivityForResult(intent, 2);
        }
    }

    private void pickImage() {

        // Request code 1 routes the picked image's content URI to case 1 of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // AdHelper decides the outcome; only onGranted acts, by replaying the action in
        // pendingPermissionAction, so a denied or skipped permission leaves the action undone.
        AdHelper.onPermissionResult(this, requestCode, permissions, grantResults, new AdHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if (pendingPermissionAction == 1) {
                    pickImage();
                } else if (pendingPermissionAction == 2) {
                    openCamera();
                } else if (pendingPermissionAction == 3) {
                    openCreations();
                }
            }

            @Override
            public void onRationale() {
            }

            @Override
            public void onDenied(AdHelper.PermissionResult result) {
            }

            @Override
            public void onSkipped() {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void openCreations() {
        // Type 0 interstitial; CreationsActivity starts only from the finished callback. From the
        // creations button this comes after the AdHelper interstitial, so two ad calls run in a
        // row.
        NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().showInterstitial(new AdsImplementation.OnAdFinishedListener() {

            @Override
            public void onFinished() {
                Intent i = new Intent(getApplicationContext(), CreationsActivity.class);
                startActivity(i);

            }

        }, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 40 comes only from onBackPressed; an OK from ExitActivity closes the launcher,
        // and any other exit result falls through to the filter below.
        if (requestCode == 40 && resultCode == RESULT_OK) {
            finish();
            return;
        }

        // A cancelled pick or capture does nothing and leaves picturePath as it was.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1: {

                // The media query runs off the main thread while a full-screen dialog blocks
                // input; the path travels through the static picturePath, not through the task
                // result.
                new AsyncTask() {

                    @Override
                    protected void onPreExecute() {
                        // Not cancelable by back or by touching outside, so no other action can
                        // start during the lookup; openGallery dismisses it.
                        progressDialog = new Dialog(LauncherActivity.this);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.custom_progressbar, null);
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.setContentView(dialogView);
                        if (progressDialog.getWindow() != null) {
                            progressDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            progressDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            progressDialog.getWindow().setGravity(Gravity.CENTER);
                            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        // Assumes R.layout.custom_progressbar has a TextView with id textView1;
                        // setTypeface on null would throw.
                        TextView txt = (TextView) progressDialog.findViewById(R.id.textView1);
                        txt.setTypeface(null, Typeface.BOLD);
                        progressDialog.show();
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // loadPicturePath always returns null, so onPostExecute passes null and
                        // openGallery reads picturePath instead.
                        return loadPicturePath((String[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        openGallery((String) result);
                    }

                    protected String loadPicturePath(String... paths) {

                        // Asks only for the DATA column, the file-system path of the picked image.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor;

                        // data is the onActivityResult parameter captured by this anonymous class;
                        // the URI is also kept in the pickedUri field.
                        pickedUri = data.getData();

                        cursor = getContentResolver().query(pickedUri,
                                filePathColumn, null, null, null);
                        // With no cursor, picturePath keeps its previous value, which openGallery
                        // then sends on.
                        if (cursor != null) {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                            cursor.close();
                        }

                        return null;

                    }

                    // The result parameter is ignored; GalleryActivity gets picturePath under
                    // "path", then the dialog is dismissed on the main thread.
                    protected void openGallery(String result) {
                        Intent i = new Intent(getApplicationContext(), GalleryActivity.class);
                        i.putExtra("path", picturePath);
                        startActivity(i);
                        progressDialog.dismiss();
                    }

                    // A String array, so the cast in doInBackground holds
                }.execute(new String[0]);

            }
            break;

            case 2: {
                File path = new File(Environment.getExternalStorageDirectory()
                        .toString()
                        + "/"
                        + MediaPathUtils.folderName
                        + "/");

                // picturePath is set only if temp.jpg is found; otherwise, also when the folder
                // cannot be listed, the previous value is passed on.
                File[] files = path.listFiles();
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        picturePath = temp.getAbsolutePath();
                        break;
                    }
                }

                // Same "path" extra as the gallery route, so GalleryActivity gets camera and
                // gallery results in one form.
                Intent i = new Intent(getApplicationContext(), GalleryActivity.class);
                i.putExtra("path", picturePath);
                startActivity(i);

            }
            break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back never finishes the launcher directly; ExitActivity's OK result, handled as request
        // 40, does that.
        Intent i = new Intent(this, ExitActivity.class);
        startActivityForResult(i, 40);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the native ad AdsImplementation holds.
        NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().releaseNativeAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled here; repeats and every other key return false
        // without reaching super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Back closes the ad popup first, if it is open
            if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
                // A new native ad is requested as the popup closes, so the popup button reappears
                // with a fresh ad.
                loadNativeAd();
                adPlaceholder.removeAllViews();
                popupLayout.setVisibility(View.GONE);
                totalLayout.setVisibility(View.VISIBLE);
                popupShown = false;
                // Returns without passing the key to super, so this press only closes the popup.
                return false;
            } else
                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Wires the ad popup: finds its views, hides the popup over the visible main layout, sets the
     * popup button's handler and starts the first native ad load.
     */
    private void setupPopup() {
        popupButton = (LinearLayout) findViewById(R.id.popupButton);
        adPlaceholder = (FrameLayout) findViewById(R.id.popup_adplaceholder);
        popupLayout = (RelativeLayout) findViewById(R.id.layoutContainer);
        adScaleAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.ad_scale);
        popUpImage = (ImageView) findViewById(R.id.popUpImageView);
        adHint = (TextView) findViewById(R.id.ad_hint);

        final AdManager adManager = AdManager.getInstance();

        // INVISIBLE only at setup; later closes use GONE, and both keep the popup off screen.
        popupLayout.setVisibility(View.INVISIBLE);
        totalLayout.setVisibility(View.VISIBLE);

        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (popupShown) {
                    return;
                }

                // The pulsing animation is stopped before the button hides; loadNativeAd restarts
                // it when a new ad with an icon arrives.
                adScaleAnim.cancel();
                adScaleAnim.reset();
                popupButton.clearAnimation();
                popupButton.setVisibility(View.INVISIBLE);
                // Disabled together with hidden; only loadNativeAd's loaded callback enables it
                // again.
                popupButton.setEnabled(false);
                popupLayout.setVisibility(View.VISIBLE);
                totalLayout.setVisibility(View.GONE);
                popupShown = true;

                if (popupLayout.getVisibility() != View.VISIBLE) {
                    totalLayout.setVisibility(View.VISIBLE);
                    return;
                }

                // Shows the last loaded ad in the placeholder, which the back key and resetPopup
                // empty again.
                adManager.showNativeAd(LauncherActivity.this, adPlaceholder, nativeAd);
            }
        });

        // Set before loadNativeAd can start it, so the popup button pulses without end until
        // clearAnimation or cancel.
        adScaleAnim.setRepeatCount(Animation.INFINITE);

        loadNativeAd();
    }

    /**
     * Returns null when the ad has no icon or the icon has no drawable; otherwise the drawable is
     * cast to BitmapDrawable, which must hold for the icon.
     */
    private Bitmap extractBitmap(UnifiedNativeAd ad) {
        com.google.android.gms.ads.formats.NativeAd.Image icon = ad.getIcon();

        if (icon == null) {
            return null;
        }

        Drawable drawable = icon.getDrawable();
        if (drawable == null) {
            return null;
        }

        return ((BitmapDrawable) drawable).getBitmap();
    }

    private void loadNativeAd() {
        // Every call builds a new loader for the ad unit in R.string.main_native_thumb_id; the
        // back key, resetPopup and setupPopup each call it.
        AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), getString(R.string.main_native_thumb_id));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                Bitmap adBitmap = extractBitmap(ad);
                // With an icon, the popup button shows it with the hint and pulses. Without one,
                // it falls back to the R.drawable.ad frame animation with no hint and no pulse.
                if (adBitmap != null) {
                    popUpImage.setImageBitmap(adBitmap);
                    adHint.setVisibility(View.VISIBLE);
                    popupButton.startAnimation(adScaleAnim);
                } else {
                    popUpImage.setImageResource(R.drawable.ad);
                    popupButton.clearAnimation();
                    adHint.setVisibility(View.GONE);
                    // The cast only holds if R.drawable.ad is an animation-list drawable.
                    AnimationDrawable animationDrawable = (AnimationDrawable) popUpImage.getDrawable();
                    animationDrawable.start();
                }
                // Kept for the next popup click, and the button is shown and enabled again,
                // undoing what the click handler did.
                nativeAd = ad;
                popupButton.setVisibility(View.VISIBLE);
                popupButton.setEnabled(true);
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void resetPopup() {
        // Does the same close steps as the back key, then fetches a new ad for the popup button.
        adPlaceholder.removeAllViews();
        popupLayout.setVisibility(View.GONE);
        totalLayout.setVisibility(View.VISIBLE);
        popupShown = false;

        loadNativeAd();
    }
}

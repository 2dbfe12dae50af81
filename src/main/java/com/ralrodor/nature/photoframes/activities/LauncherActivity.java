/*
 * Home screen that plays a looping eight-frame background animation and routes five buttons to the
 * gallery picker, the camera, settings, saved creations and a store page. Each click stores a
 * button code in selectedButton and plays the shared buttonAnimation. Its end listener performs
 * the action; four of the five buttons first show an interstitial ad through AdHelper or the
 * application's ads implementation. Picker and camera results come back through onActivityResult,
 * which forwards the image to GalleryActivity in the "path" extra. pendingPermissionAction
 * remembers the last permission-gated action so a grant can repeat it. Back goes through
 * ExitActivity, whose OK result closes this screen.
 */
package com.ralrodor.nature.photoframes.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.creations.CreationsActivity;
import com.ralrodor.nature.photoframes.exitpage.ExitActivity;

import java.io.File;

import helpers.AdHelper;

public class LauncherActivity extends Activity {
    private RelativeLayout spinLayout;
    private Animation buttonAnimation;
    private boolean busy;
    /**
     * Code of the last clicked button, 1 to 5, read by buttonAnimation's end listener to pick the
     * action.
     */
    private int selectedButton;
    /**
     * Action to repeat once permissions are granted: 1 pick image, 2 camera, 3 creations; only the
     * gallery, camera and creations buttons set it.
     */
    private int pendingPermissionAction;
    /**
     * Camera features reported by the package manager in onCreate; launchCamera does nothing
     * unless at least one is true.
     */
    boolean hasFrontCamera;
    boolean hasCamera;

    /**
     * Absolute path of temp.jpg found after a camera result; if the file is not found it keeps its
     * old value, null on the first capture.
     */
    private String tempPhotoPath;
    private Uri pickedUri;
    /**
     * Background loop behind the home screen; rebuilt from scratch by onCreate and by each
     * low-memory retry in loadSpinFrames.
     */
    private AnimationDrawable frameAnimation;

    /**
     * Starts the system camera with request code 2, asking it to write temp.jpg into the app's
     * storage folder, the same file the camera branch of onActivityResult searches for.
     */
    private void launchCamera() {

        try {
            if (hasFrontCamera || hasCamera) {

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                try {
                    File sdDir = new File(MediaPathUtils.getAppStorageDir(getApplicationContext()) + "/" + MediaPathUtils.folderName + "/");
                    // Creates the folder chain if needed so the camera has somewhere to write; an
                    // existing folder is left as is.
                    sdDir.mkdirs();
                    File imageFile = new File(sdDir, "temp.jpg");
                    Uri media;
                    // Above API 22 (LOLLIPOP_MR1) the file is shared through the FileProvider
                    // authority in R.string.provider; older versions pass a plain file Uri.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        media = FileProvider.getUriForFile(LauncherActivity.this,
                                this.getString(R.string.provider), imageFile);

                    } else {
                        media = Uri.fromFile(imageFile);
                    }

                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, media);

                } catch (Exception ex) {
                    // If the output Uri cannot be built, the capture still starts, just without
                    // EXTRA_OUTPUT.
                    ex.printStackTrace();
                }
                startActivityForResult(captureIntent, 2);


            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The creations screen is opened from the interstitial's callback rather than directly.
     */
    private void openCreationsWithAd() {

        NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation()
                .showInterstitial(this::openCreations, 1);

    }

    @SuppressLint("IntentReset")
    private void pickImage() {

        try {
            Intent imagepickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagepickIntent.setType("image/*");

            // Request code 1 routes the picked image's Uri to case 1 of onActivityResult.
            startActivityForResult(imagepickIntent, 1);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Reached only through openCreationsWithAd's interstitial callback.
     */
    private void openCreations() {
        try {
            Intent intent = new Intent(getApplicationContext(),
                    CreationsActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each click handler only records its code and plays the shared animation on the pressed
     * button; the action itself runs when the animation ends.
     */
    private void onGalleryClicked(ImageButton b, View v) {
        selectedButton = 1;
        b.startAnimation(buttonAnimation);
    }

    private void onCameraClicked(ImageButton b, View v) {
        selectedButton = 2;
        b.startAnimation(buttonAnimation);
    }

    private void onSettingsClicked(ImageButton b, View v) {
        selectedButton = 3;
        b.startAnimation(buttonAnimation);
    }

    private void onCreationsClicked(ImageButton b, View v) {
        selectedButton = 4;
        b.startAnimation(buttonAnimation);
    }

    private void onMoreClicked(ImageButton b, View v) {
        selectedButton = 5;
        b.startAnimation(buttonAnimation);
    }


    /**
     * Builds the same eight-frame loop as onCreate, decoding each frame at reduced size; a sample
     * size of 2 keeps about half the width and half the height, a quarter of the pixels.
     */
    private void loadSpinFrames(int sampleSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            try {
                frameAnimation = new AnimationDrawable();
                Drawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_1, options));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_2, options));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_3, options));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_4, options));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_5, options));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_6, options));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_7, options));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_8, options));

                frameAnimation.addFrame(d, 150);
                // Each frame lasts 150 ms, so one pass of eight frames takes 1.2 s, and
                // setOneShot(false) repeats it.
                frameAnimation.setOneShot(false);
                spinLayout.setBackground(frameAnimation);
                // start the animation!
                frameAnimation = (AnimationDrawable) spinLayout.getBackground();
                frameAnimation.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError oom) {
            // OutOfMemoryError is an Error, so the inner catch of Exception lets it through to
            // here; each retry adds 2 to the sample size, for example 2, then 4, then 6.
            loadSpinFrames(sampleSize + 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 40 is the exit screen started from onBackPressed; its OK result closes the
        // launcher.
        if (requestCode == 40 && resultCode == RESULT_OK) {
            finish();
            return;
        }
        // Cancelled or failed picks and captures are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 2: {

                try {
                    // Searches the folder launchCamera writes to; if it does not exist, listFiles
                    // returns null, and the resulting exception is caught, so no screen opens.
                    File folder = new File(MediaPathUtils.getAppStorageDir(getApplicationContext()) + "/" + MediaPathUtils.folderName + "/");

                    for (File tempFile : folder.listFiles()) {
                        if (tempFile.getName().equals("temp.jpg")) {
                            tempPhotoPath = tempFile.getAbsolutePath();
                            break;
                        }

                    }
                    Intent i1 = new Intent(getApplicationContext(), GalleryActivity.class);
                    i1.putExtra("path", tempPhotoPath);
                    startActivity(i1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            break;
            case 1:
                try {
                    // A picked image is passed on as its Uri string, in the same "path" extra that
                    // the camera branch fills with a file path.
                    pickedUri = intent.getData();

                    Intent i1 = new Intent(getApplicationContext(), GalleryActivity.class);
                    i1.putExtra("path", pickedUri.toString());
                    startActivity(i1);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes this screen directly; it opens ExitActivity
        // with request code 40 and waits for its result.
        try {


            NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().setAdsRequested(true);

            startActivityForResult(new Intent(this, ExitActivity.class), 40);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdHelper.initAds(this, getString(R.string.app_name));
        setContentView(R.layout.launcher);

        try {

            busy = false;
            PackageManager pm = getApplicationContext().getPackageManager();
            hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);


            buttonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            spinLayout = (RelativeLayout) findViewById(R.id.spin);

            // Decodes the eight frames at full size first; an OutOfMemoryError falls back to
            // loadSpinFrames with sample size 2.
            try {
                frameAnimation = new AnimationDrawable();
                Drawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_1));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_2));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_3));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_4));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_5));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_6));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_7));
                frameAnimation.addFrame(d, 150);
                d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(this.getResources(), R.drawable.gif1_8));

                frameAnimation.addFrame(d, 150);
                frameAnimation.setOneShot(false);
                spinLayout.setBackground(frameAnimation);
                // start the animation!
                frameAnimation = (AnimationDrawable) spinLayout.getBackground();
                frameAnimation.start();
            } catch (OutOfMemoryError oom) {
                loadSpinFrames(2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
                private void pickImageAction() {
                    pickImage();
                }

                private void captureImageAction() {
                    launchCamera();
                }

                private void openSettingsAction() {
                    try {

                        Intent openSettings = new Intent(getApplicationContext(),
                                SettingsActivity.class);
                        startActivity(openSettings);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                private void showCreationsAction() {
                    openCreationsWithAd();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Gallery, camera and creations go through AdHelper's interstitial and record
                    // their action for a later permission grant. Settings uses the ads
                    // implementation's interstitial without recording anything. The last button
                    // opens the developer's store page directly, with no ad.
                    switch (selectedButton) {
                        case 1:
                            pendingPermissionAction = 1;
                            AdHelper.showInterstitial(LauncherActivity.this,
                                    this::pickImageAction);
                            break;
                        case 2:
                            pendingPermissionAction = 2;
                            AdHelper.showInterstitial(LauncherActivity.this,
                                    this::captureImageAction);
                            break;
                        case 3:
                            NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation()
                                    .showInterstitial(this::openSettingsAction, 1);
                            break;
                        case 4:
                            pendingPermissionAction = 3;
                            AdHelper.showInterstitial(LauncherActivity.this,
                                    this::showCreationsAction);
                            break;
                        case 5:

                            Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer&hl=en");
                            Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(storeIntent);
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

            });

            ImageButton gallery = (ImageButton) findViewById(R.id.gallery);
            ImageButton camera = (ImageButton) findViewById(R.id.camera);
            ImageButton settings = (ImageButton) findViewById(R.id.settings);
            ImageButton creations = (ImageButton) findViewById(R.id.creations);
            ImageButton more = (ImageButton) findViewById(R.id.more);

            if (busy) {

                busy = false;
            }

            // Each lambda passes its own button so the click animation plays on the pressed one.
            gallery.setOnClickListener(view -> onGalleryClicked(gallery, view));
            camera.setOnClickListener(view -> onCameraClicked(camera, view));
            settings.setOnClickListener(view -> onSettingsClicked(settings, view));
            creations.setOnClickListener(view -> onCreationsClicked(creations, view));
            more.setOnClickListener(view -> onMoreClicked(more, view));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {
            // Releases the native ad held by the application-wide ads implementation when the home
            // screen is destroyed.
            NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().releaseNativeAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first, non-repeated Back press is passed to super; held-key repeats and every
        // other key return false without reaching super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {


            return super.onKeyDown(keyCode, event);
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // AdHelper decides which outcome applies; only a grant acts, re-running the action stored
        // in pendingPermissionAction by the last gated button.
        AdHelper.onPermissionResult(this, requestCode, permissions, grantResults, new AdHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                try {
                    if (pendingPermissionAction == 1) {

                        pickImage();

                    } else if (pendingPermissionAction == 2) {

                        launchCamera();

                    } else if (pendingPermissionAction == 3) {

                        openCreationsWithAd();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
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

    @Override
    protected void onResume() {
        super.onResume();
    }
}

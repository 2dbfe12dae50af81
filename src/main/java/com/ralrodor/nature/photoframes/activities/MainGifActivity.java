/*
 * Builds an animated picture and saves or shares it. A looping frame-by-frame background plays in
 * backgroundImage, and movable StickerView layers sit in mainLayout: a photo, a segmented cut-out
 * or stickers. The result is saved as a GIF or a still image and handed to the share screen.
 * Toolbar and save-dialog clicks only record selectedTool and play buttonAnimation; the
 * animation's end listener in onCreate then runs the matching action. For a GIF, the layers are
 * captured once into overlayBitmap, and saveGif draws that snapshot over every background frame on
 * an io thread while progress drives the circular bar. Static fields busy, screenState,
 * canvasWidth, canvasHeight and overlayBitmap carry state between these steps, and native and
 * interstitial ads wrap the save dialog and sharing.
 */
package com.ralrodor.nature.photoframes.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;
import com.ralrodor.nature.photoframes.BitmapUtils;
import com.ralrodor.nature.photoframes.CircleProgressBar;
import com.ralrodor.nature.photoframes.GifEncoder;
import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.StickersActivity;
import com.ralrodor.nature.photoframes.TaskHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import ads.AdHolder;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import media.ImageSaver;
import media.MediaScanner;
import model.MediaItem;
import network.NetworkUtils;
import sticker.StickerView;
import util.VersionUtils;

/**
 * Views come from R.layout.gif_layout. Many steps catch and print any Exception, so a failing step
 * usually leaves the screen as it was instead of closing the activity.
 */
public class MainGifActivity extends Activity {

    /**
     * Holds every added StickerView layer. startSaveAndShare draws this layout into overlayBitmap,
     * so only what it contains appears over the GIF's background frames.
     */
    public RelativeLayout mainLayout;
    /**
     * Measured by captureCanvasSize to size GIF frames, captured whole by saveAndShareImage for
     * the still image, and clicked to take the current layer out of edit mode.
     */
    public RelativeLayout captureLayout;

    /**
     * Set from captureLayout's measured size after the first layout pass. saveGif makes each frame
     * half of each value, e.g. 1080 by 1440 gives 540 by 720. Both are static, so they keep a
     * value from an earlier instance until this one measures again.
     */
    public static int canvasHeight;
    public static int canvasWidth = 0;

    /**
     * Normally shows the looping AnimationDrawable as its background. While a still image is
     * saved, that background is cleared and the first frame of the set is set as its image
     * instead.
     */
    public ImageView backgroundImage;
    /**
     * Background set index, 0 to 11, written by showBackgroundFrames and saveAndShareImage. Index
     * n selects frameSet(n + 1) in saveGif, appears in saved file names, and is sent to the share
     * screen as bgPos. Other values fall back to frameSet1 in saveGif and show nothing in the
     * animators.
     */
    public int bgIndex = 0;

    /**
     * Frames passed through saveGif's loop, failed ones included. The GIF branch of onAnimationEnd
     * resets it to 0 before each save, and the bar shows it against a maximum equal to the set's
     * frame count.
     */
    private int progress = 0;
    /**
     * Circular bar for GIF progress; onCreate consumes its touches so it only displays.
     */
    private CircleProgressBar progressBar;
    private ImageButton stickerButton;
    /**
     * Keeps startSaveAndShare from starting a second GIF save while one runs. It is cleared by
     * that save's onNext or onError, and after a still image is stored.
     */
    private boolean saving;
    private ImageButton doneButton;
    private ImageButton photoButton;
    private ImageButton bgButton;
    /**
     * Fade animations for buttonsLayout: fade out when tool 3 hides the buttons, fade in when back
     * or a save brings them back.
     */
    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    /**
     * Full-screen, title-less dialog shown while ImageSegmentTask works. It is dismissed when the
     * photo does not decode, when analysis fails, or when the cut-out layer is added.
     */
    private Dialog progressDialog;
    /**
     * True from the start of a GIF save until its result or error arrives. onBackPressed ignores
     * back while it is set, and onCreate and onResume reset it because the field is static.
     */
    public static boolean busy;
    /**
     * Shared by every toolbar button and both save cards. Its end listener reads selectedTool only
     * when the animation ends, so the action that runs is the one from the latest click before
     * that moment.
     */
    private Animation buttonAnimation;

    /**
     * Rebuilt on every done click. It offers GIF and image saving and hosts the native ad frame.
     */
    private Dialog saveDialog;
    public SharedPreferences prefs;
    private LinearLayout buttonsLayout;

    /**
     * Photo from the "final" extra, decoded with BitmapUtils.maxSize 800, or with 512 after an
     * out-of-memory error.
     */
    private Bitmap originalBitmap;

    /**
     * Static state read by onBackPressed. It is 4 after the hide-buttons tool, 0 once a GIF save
     * starts, and 9 or 10 after onCreate depending on the manual crop extra. onBackPressed also
     * handles 2 and 3.
     */
    private static int screenState;
    /**
     * Layer currently in edit mode. setCurrentEditor makes each newly added layer current, and
     * onEdit callbacks move edit mode between layers.
     */
    private StickerView currentEditor;
    /**
     * Action run when buttonAnimation ends: 0 background picker, 1 crop screen, 2 sticker picker,
     * 3 hide buttons, 4 save dialog, 5 still image, 6 GIF.
     */
    private int selectedTool;

    /**
     * Taken when a GIF save starts. It names both the overlay PNG and the GIF, so the two share a
     * file stem. Below Android Q it also supplies the MediaStore date columns, divided into
     * seconds.
     */
    private long startTime;
    /**
     * Layers added to mainLayout, kept in step with it: each add appends to both, and each delete
     * click removes from both.
     */
    private ArrayList<StickerView> editors;
    /**
     * Shown while a GIF is being encoded; hidden on the save's result or error, on back, and in
     * onStart.
     */
    private RelativeLayout seekbarIndicator;
    /**
     * Snapshot of mainLayout taken on the main thread when a GIF save starts, then stretched over
     * every frame by saveGif on the io thread. It is static, so the latest snapshot stays until
     * the next save replaces it.
     */
    public static Bitmap overlayBitmap;
    /**
     * The drawable set as backgroundImage's background. Each showBackgroundFrames or animateFrames
     * call replaces it, and it is started again after the background picker returns.
     */
    private AnimationDrawable frameAnimation;
    /**
     * Holds the decoded, rotated photo during ImageSegmentTask, then the trimmed foreground that
     * becomes a layer. It is written from the task's worker thread and from the foreground thread.
     */
    private Bitmap cutoutBitmap;

    /**
     * Source of a preloaded native ad, fetched again on each done click.
     */
    private AdHolder adLoader;
    /**
     * Preloaded ad taken from adLoader. showAd uses it when set, in place of pendingNativeAd.
     */
    private NativeAd nativeAd;
    /**
     * Ad handed over through onNativeAdLoaded and held by this activity. A replaced one is
     * destroyed, and the last one is destroyed in onDestroy.
     */
    private NativeAd pendingNativeAd;
    /**
     * NativeAdView inside the inflated ad_unified container; showAd fills it and onDestroy
     * destroys it.
     */
    private NativeAdView adView;
    /**
     * Ad frame inside the current saveDialog that showAd fills; it is reassigned each time the
     * dialog is rebuilt.
     */
    private FrameLayout popupAdHolder;
    /**
     * Non-null while a loaded ad is being handed to the dialog. onNativeAdLoaded starts no second
     * hand-off while it is set, and it is cleared once the ad is shown.
     */
    private TaskHelper.TaskCallback<Boolean> adCallback;
    private View adContainer;

    /**
     * Loads the picked photo, fixes its EXIF rotation and passes it to the image segmentation
     * analyzer. The cut-out foreground then becomes a new layer. The progress dialog stays up
     * until addEditorLayer runs, until onPostExecute when the photo does not decode, or until
     * onSegmentationFailed when the analysis fails.
     */
    private class ImageSegmentTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Either a content Uri string or a plain file path; doInBackground picks the decoder from
         * the Uri scheme.
         */
        String imagePath;

        ImageSegmentTask(String imagePath) {
            this.imagePath = imagePath;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog is shown only if it is not already up. An exception while showing it
                // is printed and the task still runs.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Returns cutoutBitmap right away. Segmentation finishes later in its own callback, which
         * is why onPostExecute only handles a photo that did not decode.
         */
        @Override
        protected Bitmap doInBackground(String... strings) {


            try {
                int rotation = 0;
                // Uri.parse of a plain path has no scheme. For example, "/sdcard/a.jpg" gives a
                // null scheme, fails the "content" test, and takes the file branch with its EXIF
                // rotation read from the path.
                Uri imageUri = Uri.parse(imagePath);
                if ("content".equalsIgnoreCase(imageUri.getScheme())) {
                    cutoutBitmap = BitmapUtils.decodeUri(
                            MainGifActivity.this.getApplicationContext(), imageUri);
                    rotation = BitmapUtils.getUriRotation(getApplicationContext(), imageUri);
                } else {
                    cutoutBitmap = BitmapUtils.decodeFile(imagePath);
                    rotation = BitmapUtils.getFileRotation(imagePath);
                }


                // Only quarter turns are applied; 0 or any other value keeps the decoded
                // orientation. The rotate matrix makes createBitmap swap width and height for 90
                // and 270, e.g. 4000 by 3000 becomes 3000 by 4000, and filter true smooths the
                // resampled pixels.
                if (rotation == 270 || rotation == 180 || rotation == 90) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation);
                    try {
                        cutoutBitmap = Bitmap.createBitmap(cutoutBitmap, 0, 0,
                                cutoutBitmap.getWidth(),
                                cutoutBitmap.getHeight(), matrix, true);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        try {
                            // The retry keeps the whole photo at half its size.
                            matrix.postScale(0.5f, 0.5f);
                            cutoutBitmap = Bitmap.createBitmap(cutoutBitmap, 0, 0,
                                    cutoutBitmap.getWidth(),
                                    cutoutBitmap.getHeight(), matrix, true);
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                // Segmentation runs only when a bitmap was decoded. A null bitmap skips it, and
                // onPostExecute then dismisses the dialog.
                if (cutoutBitmap != null) {
                    MLImageSegmentationSetting setting = new MLImageSegmentationSetting.Factory().setAnalyzerType(0).setExact(true).create();
                    MLImageSegmentationAnalyzer analyzer = MLAnalyzerFactory.getInstance().getImageSegmentationAnalyzer(setting);
                    // Success hands the result to onSegmentationResult and failure to
                    // onSegmentationFailed. The complete listener fires after either and stops the
                    // analyzer, so each task's analyzer is stopped once its analysis ends.
                    analyzer.asyncAnalyseFrame(new MLFrame.Creator().setBitmap(cutoutBitmap).create())
                            .addOnSuccessListener(this::onSegmentationResult)
                            .addOnFailureListener(this::onSegmentationFailed)
                            .addOnCompleteListener(result -> onAnalyseComplete(analyzer));
                }

            } catch (OutOfMemoryError error) {


                // An out-of-memory error while decoding or rotating leaves cutoutBitmap null. No
                // analysis starts, and onPostExecute then dismisses the dialog.
                cutoutBitmap = null;
            }


            return cutoutBitmap;
        }

        /**
         * The result is delivered through onSegmentationResult, not here, because analysis is
         * asynchronous. A photo that did not decode only takes the dialog down.
         */
        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            if (resultBitmap == null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /** A failed analysis takes the dialog down, as no layer will follow. */
        private void onSegmentationFailed(Exception error) {
            runOnUiThread(progressDialog::dismiss);
        }

        /**
         * Runs after success or failure alike. An IOException from stop is printed and otherwise
         * ignored.
         */
        private static void onAnalyseComplete(MLImageSegmentationAnalyzer analyzer) {
            try {
                analyzer.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Trimming walks every pixel, so it runs on a new thread rather than inside the success
         * listener. A null result starts nothing.
         */
        private void onSegmentationResult(MLImageSegmentation result) {
            if (result != null) {
                new Thread(() -> processForeground(result))
                        .start();

            }
        }

        /**
         * Steps in order: take the foreground, crop it to its non-transparent box, drop the input
         * photo, write the cut-out as a PNG, then post addEditorLayer to the UI thread, where the
         * view is created. An exception at any step stops the chain before a layer is added.
         */
        private void processForeground(MLImageSegmentation segmentation) {

            try {
                Bitmap foreBitmap = segmentation.getForeground();
                Bitmap finalBitmap = trimTransparentEdges(foreBitmap);

                // Recycle the original bitmap if it's different from the final one
                if (finalBitmap != cutoutBitmap) {
                    // At this point cutoutBitmap is still the decoded photo. The trimmed
                    // foreground replaces it, so the photo's pixels are no longer needed.
                    cutoutBitmap.recycle();
                }

                cutoutBitmap = finalBitmap;

                // Clears the shared StickerView.controlsVisible flag before the new layer is
                // built, as the crop and ready-photo paths also do.
                StickerView.controlsVisible = false;

                // The PNG is written on this background thread, before the layer appears.
                saveCropBitmap(cutoutBitmap);
                runOnUiThread(this::addEditorLayer);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Runs on the UI thread. It dismisses the dialog first, then wraps cutoutBitmap in a
         * StickerView built with the application context, adds it full size to mainLayout and
         * editors, and makes it current.
         */
        private void addEditorLayer() {
            try {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                StickerView layer = new StickerView(
                        getApplicationContext(), false);
                layer.setMyImage(cutoutBitmap);
                layer.setOperationListener(new StickerView.OperationListener() {
                    @Override
                    public void onRelease() {
                    }

                    @Override
                    public void onEdit(StickerView v) {
                        // Edit mode moves to the tapped layer only when some layer is already
                        // current. setCurrentEditor below makes this layer current as soon as it
                        // is added.
                        if (currentEditor != null) {
                            currentEditor.setInEdit(false);
                            currentEditor = v;
                            currentEditor.setInEdit(true);
                        }
                    }

                    @Override
                    public void onDeleteClick() {
                        // Delete removes the layer from both the list and the layout, so the two
                        // stay in step.
                        editors.remove(layer);
                        mainLayout.removeView(layer);
                    }

                    @Override
                    public boolean shouldIntercept() {
                        return false;
                    }
                });

                // MATCH_PARENT both ways, so every layer view covers the whole of mainLayout; each
                // add path uses the same parameters.
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                mainLayout.addView(layer, lParams);
                editors.add(layer);

                setCurrentEditor(layer);

                mainLayout.invalidate();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }


    /**
     * Request codes used here: 2 crop, 143 stickers, 144 background picker, 12675 share screen.
     * Only the crop result checks RESULT_OK. The others read shared static or preference state and
     * apply it whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {

                    try {
                        // Cleared before the layer is built, matching the other add paths.
                        StickerView.controlsVisible = false;
                        // croppedImagePath is a static hand-off from the crop screen. The finally
                        // block below clears it, so a later result cannot add the same image
                        // twice.
                        if (MediaPathUtils.croppedImagePath != null) {
                            Bitmap bitmap = null;

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inSampleSize 1 decodes the cropped file at full size.
                            options.inSampleSize = 1;
                            try {

                                bitmap = BitmapFactory.decodeFile(MediaPathUtils.croppedImagePath, options);

                                final StickerView layer = new StickerView(MainGifActivity.this, false);

                                layer.setMyImage(bitmap);

                                Bitmap uncroppedBitmap = null;
                                String cropFolder = MediaPathUtils.getAppStorageDir(getApplicationContext())
                                        + "/" + MediaPathUtils.folderName + "/.crop/";
                                // The file name is what follows the crop folder in
                                // croppedImagePath. For example, "<dir>/<folder>/.crop/" plus
                                // "a.png" yields "a.png", which is then looked up under
                                // ".original/". The path must start with that folder; a shorter
                                // string makes substring throw, the catch below takes it, and no
                                // layer is added.
                                String fileName = MediaPathUtils.croppedImagePath.substring(cropFolder.length());

                                File beforeCropFile = new File(MediaPathUtils
                                        .getAppStorageDir(getApplicationContext()) + "/" + MediaPathUtils.folderName
                                        + "/.original/" + fileName);

                                try {

                                    // When the uncropped copy exists, it becomes the layer's
                                    // original and bitmap points to it. Otherwise bitmap stays the
                                    // cropped image for the null check below.
                                    if (beforeCropFile.exists()) {
                                        uncroppedBitmap = BitmapFactory.decodeFile(beforeCropFile
                                                .getAbsolutePath());
                                        layer.setOriginal(uncroppedBitmap);
                                        bitmap = uncroppedBitmap;

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    layer.setOriginal(bitmap);
                                    bitmap = uncroppedBitmap;
                                }

                                // With no image available, a toast is shown and the activity is
                                // asked to finish.
                                if (bitmap == null) {
                                    Toast.makeText(getApplicationContext(), "Image not avaiable", Toast.LENGTH_LONG)
                                            .show();
                                    finish();
                                }

                                layer.setOperationListener(new StickerView.OperationListener() {
                                    @Override
                                    public void onRelease() {
                                    }

                                    @Override
                                    public void onEdit(StickerView v) {

                                        // Relies on currentEditor being set; setCurrentEditor sets
                                        // it whenever a layer is added.
                                        currentEditor.setInEdit(false);
                                        currentEditor = v;
                                        currentEditor.setInEdit(true);

                                    }

                                    @Override
                                    public void onDeleteClick() {
                                        editors.remove(layer);
                                        mainLayout.removeView(layer);

                                    }

                                    @Override
                                    public boolean shouldIntercept() {

                                        return false;
                                    }
                                });

                                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);

                                // Added like the other layers: full size in mainLayout, recorded
                                // in editors, then made current.
                                mainLayout.addView(layer, lParams);
                                editors.add(layer);

                                setCurrentEditor(layer);

                            } catch (OutOfMemoryError | Exception ee1) {

                                ee1.printStackTrace();
                            } finally {
                                MediaPathUtils.croppedImagePath = null;
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            // The static stickerSelected flag is reset before the layer is added, so one selection
            // is applied only once.
            case 143:

                try {
                    if (StickersActivity.stickerSelected) {
                        StickersActivity.stickerSelected = false;
                        addStickerLayer(StickersActivity.selectedStickerId);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // The picker leaves its choice in WallpaperActivity.selectedPosition.
            // showBackgroundFrames builds and starts the new drawable, and start is called on it
            // again here.
            case 144:
                try {
                    showBackgroundFrames(WallpaperActivity.selectedPosition);
                    frameAnimation.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Back from the share screen. The background index is read again from preferences
            // under SettingsActivity.FRAME_POS_KEY, default 0, and copied to
            // WallpaperActivity.selectedPosition, so the picker and this screen agree.
            case 12675:

                try {

                    prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    WallpaperActivity.selectedPosition = prefs.getInt(SettingsActivity.FRAME_POS_KEY, 0);
                    showBackgroundFrames(prefs.getInt(SettingsActivity.FRAME_POS_KEY, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // Runs after every request code; System.gc is only a hint to the runtime.
        System.gc();
    }

    /**
     * Frame resources per background index: frameSetN serves bgIndex N − 1 in saveGif and matches
     * the gifN_* frames used by showBackgroundFrames, animateFrames and saveAndShareImage, so a
     * change must be made in all four. Sets have eight frames, except frameSet5 with six and
     * frameSet11 and frameSet12 with five. The count is the number of GIF frames and the progress
     * maximum.
     */
    public int[] frameSet1 = {
            R.drawable.gif1_1, R.drawable.gif1_2, R.drawable.gif1_3, R.drawable.gif1_4, R.drawable.gif1_5,
            R.drawable.gif1_6, R.drawable.gif1_7, R.drawable.gif1_8};

    public int[] frameSet2 = {
            R.drawable.gif2_1, R.drawable.gif2_2, R.drawable.gif2_3, R.drawable.gif2_4, R.drawable.gif2_5,
            R.drawable.gif2_6, R.drawable.gif2_7, R.drawable.gif2_8};

    public int[] frameSet3 = {
            R.drawable.gif3_1, R.drawable.gif3_2, R.drawable.gif3_3, R.drawable.gif3_4, R.drawable.gif3_5,
            R.drawable.gif3_6, R.drawable.gif3_7, R.drawable.gif3_8};

    public int[] frameSet4 = {
            R.drawable.gif4_1, R.drawable.gif4_2, R.drawable.gif4_3, R.drawable.gif4_4, R.drawable.gif4_5,
            R.drawable.gif4_6, R.drawable.gif4_7, R.drawable.gif4_8};

    public int[] frameSet5 = {
            R.drawable.gif5_1, R.drawable.gif5_2, R.drawable.gif5_3, R.drawable.gif5_4, R.drawable.gif5_5,
            R.drawable.gif5_6};

    public int[] frameSet6 = {
            R.drawable.gif6_1, R.drawable.gif6_2, R.drawable.gif6_3, R.drawable.gif6_4, R.drawable.gif6_5,
            R.drawable.gif6_6, R.drawable.gif6_7, R.drawable.gif6_8};

    public int[] frameSet7 = {
            R.drawable.gif7_1, R.drawable.gif7_2, R.drawable.gif7_3, R.drawable.gif7_4, R.drawable.gif7_5,
            R.drawable.gif7_6, R.drawable.gif7_7, R.drawable.gif7_8};

    public int[] frameSet8 = {
            R.drawable.gif8_1, R.drawable.gif8_2, R.drawable.gif8_3, R.drawable.gif8_4, R.drawable.gif8_5,
            R.drawable.gif8_6, R.drawable.gif8_7, R.drawable.gif8_8};

    public int[] frameSet9 = {
            R.drawable.gif9_1, R.drawable.gif9_2, R.drawable.gif9_3, R.drawable.gif9_4, R.drawable.gif9_5,
            R.drawable.gif9_6, R.drawable.gif9_7, R.drawable.gif9_8};

    public int[] frameSet10 = {
            R.drawable.gif10_1, R.drawable.gif10_2, R.drawable.gif10_3, R.drawable.gif10_4, R.drawable.gif10_5,
            R.drawable.gif10_6, R.drawable.gif10_7, R.drawable.gif10_8};

    public int[] frameSet11 = {
            R.drawable.gif11_1, R.drawable.gif11_2, R.drawable.gif11_3, R.drawable.gif11_4, R.drawable.gif11_5};

    public int[] frameSet12 = {
            R.drawable.gif12_1, R.drawable.gif12_2, R.drawable.gif12_3, R.drawable.gif12_4, R.drawable.gif12_5};

    /**
     * Holds the GIF save subscription created in startSaveAndShare.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_layout);

        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            frameAnimation = new AnimationDrawable();
            seekbarIndicator = findViewById(R.id.seekbar_indicator);
            photoButton = findViewById(R.id.select_photo1);
            bgButton = findViewById(R.id.select_bg1);
            stickerButton = findViewById(R.id.sticker_select1);
            doneButton = findViewById(R.id.check_done);

            // busy is static, so a value left by an earlier instance is cleared here.
            busy = false;

            progressBar = findViewById(R.id.sbId);

            progressBar.setRadius(8.0F);

            // The listener reports every touch as handled, so the bar's own touch handling never
            // receives them.
            progressBar.setOnTouchListener((view, e) -> consumeTouch(view, e));

            backgroundImage = findViewById(R.id.background_imageview);

            mainLayout = findViewById(R.id.mainRelative);
            captureLayout = findViewById(R.id.mainRelative1);

            editors = new ArrayList<>();

            // Synced with the stored index, default 0, so the background picker starts from the
            // background shown here.
            WallpaperActivity.selectedPosition = prefs.getInt(SettingsActivity.FRAME_POS_KEY, 0);

            buttonsLayout = findViewById(R.id.buttons);

            fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

            // Created up front because the crop result looks in ".original" for the uncropped
            // copy.
            File originalFolder = new File(MediaPathUtils
                    .getAppStorageDir(getApplicationContext()) + "/" + MediaPathUtils.folderName
                    + "/.original/");
            originalFolder.mkdirs();

            // Title-less, full-screen and transparent. Back and outside touches cannot cancel it,
            // so only the ImageSegmentTask paths take it down.
            progressDialog = new Dialog(this);
            LayoutInflater inflater = (LayoutInflater) MainGifActivity.this
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View progressView = inflater.inflate(R.layout.custom_progressbar, null);

            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(progressView);

            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                progressDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }

            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // Looked up after setContentView, which must come first for the dialog's findViewById
            // to find the label.
            TextView tv = progressDialog.findViewById(R.id.textView1);

            tv.setTypeface(null, Typeface.BOLD);

            // Each handler only records the tool and plays buttonAnimation; the work happens in
            // onAnimationEnd below.
            photoButton.setOnClickListener((v) -> onPhotoClick(v));

            stickerButton.setOnClickListener((v) -> onStickerClick(v));

            bgButton.setOnClickListener((v) -> onBackgroundClick(v));

            doneButton.setOnClickListener((v) -> onDoneClick(v));

            backgroundImage.setVisibility(View.VISIBLE);

            try {
                // The last saved background index is shown before any layer is added.
                showBackgroundFrames(prefs.getInt(SettingsActivity.FRAME_POS_KEY, 0));

                Bundle b = getIntent().getExtras();
                boolean manualCrop = b.getBoolean("manualacrop");
                String path = b.getString("path");

                // screenState 9 marks the segmentation route and 10 the ready-photo route;
                // onBackPressed treats both as a plain back.
                if (manualCrop) {
                    screenState = 9;
                    new ImageSegmentTask(path).execute();
                } else {
                    screenState = 10;

                    String finalPath = getIntent().getExtras().getString("final");

                    // BitmapUtils.maxSize is static and is set before decoding. After an
                    // out-of-memory error the same file is decoded again with 512.
                    BitmapUtils.maxSize = 800;

                    try {
                        originalBitmap = BitmapUtils.decodeFile(finalPath);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();

                        BitmapUtils.maxSize = 512;
                        try {
                            originalBitmap = BitmapUtils.decodeFile(finalPath);
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                        }
                    }

                    // A null decode or a zero-width bitmap adds no layer.
                    if (originalBitmap != null) {
                        StickerView.controlsVisible = false;
                        if (originalBitmap.getWidth() > 0) {
                            addPhotoLayer(originalBitmap);
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Posted so it runs after the first layout pass, when captureLayout has measured
            // sizes. Read earlier, both would still be 0.
            mainLayout.post(MainGifActivity.this::captureCanvasSize);
            // Tapping the empty canvas takes the current layer out of edit mode.
            captureLayout.setOnClickListener((v) -> onCanvasClick(v));

            buttonAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.button_anim);

            // Attached once; every click that plays buttonAnimation ends up here.
            buttonAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation a) {

                }

                @Override
                public void onAnimationRepeat(Animation a) {

                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAnimationEnd(Animation a) {
                    Intent intent;
                    switch (selectedTool) {
                        // Background picker; its choice comes back as request 144.
                        case 0:

                            try {

                                intent = new Intent(getApplicationContext(),
                                        WallpaperActivity.class);
                                startActivityForResult(intent, 144);

                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            break;
                        // The ".crop" folder must exist before the crop screen opens. If it is
                        // still missing after mkdirs, nothing opens.
                        case 1:

                            try {
                                File f = new File(MediaPathUtils
                                        .getAppStorageDir(getApplicationContext()) + "/" + MediaPathUtils.folderName
                                        + "/.crop/");
                                f.mkdirs();

                                if (f.exists()) {
                                    intent = new Intent(getApplicationContext(),
                                            Crop_Activity.class);
                                    startActivityForResult(intent, 2);
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            break;
                        // Sticker picker; its choice comes back as request 143.
                        case 2:

                            try {

                                intent = new Intent(MainGifActivity.this,
                                        StickersActivity.class);
                                startActivityForResult(intent, 143);

                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            break;
                        // screenState 4 lets back bring the buttons back. The static StickerView
                        // flags are cleared for every layer at once.
                        case 3:

                            try {
                                screenState = 4;

                                if (buttonsLayout.getVisibility() == View.VISIBLE) {
                                    buttonsLayout.startAnimation(fadeOutAnimation);
                                    buttonsLayout.setVisibility(View.INVISIBLE);
                                }

                                StickerView.controlsVisible = false;
                                StickerView.borderVisible = false;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        // saveDialog was built synchronously in onDoneClick before this animation
                        // ended, so it exists here. Showing it is posted 10 ms later on the main
                        // looper.
                        case 4:

                            try {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    try {
                                        saveDialog.show();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }, 10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        // Still image. The dialog closes, the current layer leaves edit mode, and
                        // the buttons return before the capture. Clearing the animated background
                        // lets saveAndShareImage show a single first frame as an image instead.
                        case 5:
                            try {

                                if (saveDialog != null && saveDialog.isShowing()) {
                                    saveDialog.dismiss();
                                }

                                if (currentEditor != null) currentEditor.setInEdit(false);

                                if (buttonsLayout.getVisibility() == View.INVISIBLE) {
                                    buttonsLayout.startAnimation(fadeInAnimation);
                                    buttonsLayout.setVisibility(View.VISIBLE);
                                }

                                backgroundImage.setBackground(null);
                                backgroundImage.invalidate();

                                saveAndShareImage(bgIndex);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // GIF. Same preparation as the still image, then the counter and bar go
                        // back to 0 so startSaveAndShare counts from the start.
                        case 6:
                            try {
                                if (saveDialog != null && saveDialog.isShowing()) {
                                    saveDialog.dismiss();
                                }
                                if (currentEditor != null) currentEditor.setInEdit(false);

                                if (buttonsLayout.getVisibility() == View.INVISIBLE) {
                                    buttonsLayout.startAnimation(fadeInAnimation);
                                    buttonsLayout.setVisibility(View.VISIBLE);
                                }

                                progress = 0;
                                progressBar.setProgress(progress);

                                startSaveAndShare();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes one frame per resource of the chosen set and returns the GIF's MediaStore Uri, or
     * null when a step outside the per-frame block throws. On Android Q and above, a pending row
     * with a relative path is inserted and written through the resolver. Below Q, a file is
     * written in the public Pictures folder and a row pointing at it is inserted. Runs on an io
     * thread; only progress updates are posted to the UI.
     */
    private Uri saveGif(String fileName) {
        Uri gifUri;
        Uri itemUri;
        GifEncoder encoder;
        int[] frames;
        ContentResolver contentResolver;
        ContentValues contentValues;

        try {
            encoder = new GifEncoder(true);
            if (VersionUtils.isAndroidQOrAbove()) {
                // For Q and above, this is only a relative path, "Pictures/<folderName>", with a
                // separator appended for RELATIVE_PATH. No directory is created here.
                File outputDirectory = new File(
                        Environment.DIRECTORY_PICTURES,
                        MediaPathUtils.folderName);
                contentResolver = getContentResolver();
                contentValues = new ContentValues();
                contentValues.put(
                        MediaStore.Images.Media.DISPLAY_NAME,
                        fileName + ".gif");
                contentValues.put(MediaStore.Images.Media.DATE_ADDED,
                        System.currentTimeMillis() / 1000);
                contentValues.put(MediaStore.Images.Media.DATE_MODIFIED,
                        System.currentTimeMillis() / 1000);
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, outputDirectory + File.separator);
                // IS_PENDING 1 keeps the item hidden from other apps until the update after
                // encoding sets it back to 0.
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                gifUri = contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues);
            } else {
                // Below Q, the absolute file path goes in the DATA column. The row is inserted
                // before the file has content, and the same values are written again after
                // encoding.
                File outputDirectory = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                outputDirectory = new File(
                        outputDirectory.getPath(), MediaPathUtils.folderName);
                if (!outputDirectory.exists())
                    outputDirectory.mkdirs();
                fileName = fileName + ".gif";
                File outputFile = new File(outputDirectory, fileName);
                ContentResolver mediaResolver = getContentResolver();
                ContentValues mediaDetails = new ContentValues();
                mediaDetails.put(MediaStore.Images.Media.DATA,
                        outputFile.getAbsolutePath());
                mediaDetails.put(MediaStore.Images.Media.DISPLAY_NAME,
                        fileName);
                // Date columns are in seconds, so startTime in milliseconds is divided by 1000,
                // e.g. 123456789 gives 123456.
                mediaDetails.put(MediaStore.Images.Media.DATE_ADDED,
                        startTime / 1000);
                mediaDetails.put(MediaStore.Images.Media.DATE_MODIFIED,
                        startTime / 1000);
                itemUri = mediaResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        mediaDetails);
                OutputStream outputStream = new FileOutputStream(outputFile);
                encoder.start(outputStream, -1, -1);

                // bgIndex n picks frameSet(n + 1). For example, 4 picks frameSet5 with six frames,
                // so the bar's maximum becomes 6.
                switch (bgIndex) {
                    case 0:
                        frames = frameSet1;
                        break;
                    case 1:
                        frames = frameSet2;
                        break;
                    case 2:
                        frames = frameSet3;
                        break;
                    case 3:
                        frames = frameSet4;
                        break;
                    case 4:
                        frames = frameSet5;
                        break;
                    case 5:
                        frames = frameSet6;
                        break;
                    case 6:
                        frames = frameSet7;
                        break;
                    case 7:
                        frames = frameSet8;
                        break;
                    case 8:
                        frames = frameSet9;
                        break;
                    case 9:
                        frames = frameSet10;
                        break;
                    case 10:
                        frames = frameSet11;
                        break;
                    case 11:
                        frames = frameSet12;
                        break;
                    default:
                        frames = frameSet1;
                        break;
                }

                progressBar.setMax(frames.length);

                for (int frameId : frames) {
                    try {

                        // Each frame is half the measured canvas. The background resource is
                        // stretched over the whole bitmap, then overlayBitmap is drawn on top at
                        // the same size, so layers keep their relative place from the screen. A
                        // frame that throws is skipped but still counted.
                        Bitmap background = BitmapFactory.decodeResource(
                                getApplicationContext().getResources(), frameId);
                        Bitmap printBitmap = Bitmap.createBitmap(
                                canvasWidth / 2, canvasHeight / 2,
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(printBitmap);
                        if (background != null) {
                            canvas.drawBitmap(background, null,
                                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                                    null);
                        }
                        if (overlayBitmap != null) {
                            canvas.drawBitmap(overlayBitmap, null,
                                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                                    null);
                        }

                        encoder.addFrame(outputStream, printBitmap);

                        // Only the decoded background is recycled; printBitmap is left to the
                        // collector.
                        if (background != null) {
                            background.recycle();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    progress++;

                    // progress changes on the io thread, and the bar is set on the UI thread.
                    runOnUiThread(MainGifActivity.this::updateProgressOnUi);
                }

                // A failing finish is printed; the row is still updated and the Uri returned.
                try {
                    encoder.finish(outputStream);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Below Q, the stream is flushed and closed after the row update.
                mediaResolver.update(itemUri, mediaDetails, null, null);
                outputStream.flush();
                outputStream.close();
                new MediaScanner(getApplicationContext(), itemUri.toString());
                return itemUri;
            }

            // Only Android Q and above reach this point, because the pre-Q branch returns. gifUri
            // is the pending row inserted above.
            OutputStream outputStream = contentResolver.openOutputStream(gifUri);

            encoder.start(outputStream, -1, -1);

            switch (bgIndex) {
                case 0:
                    frames = frameSet1;
                    break;
                case 1:
                    frames = frameSet2;
                    break;
                case 2:
                    frames = frameSet3;
                    break;
                case 3:
                    frames = frameSet4;
                    break;
                case 4:
                    frames = frameSet5;
                    break;
                case 5:
                    frames = frameSet6;
                    break;
                case 6:
                    frames = frameSet7;
                    break;
                case 7:
                    frames = frameSet8;
                    break;
                case 8:
                    frames = frameSet9;
                    break;
                case 9:
                    frames = frameSet10;
                    break;
                case 10:
                    frames = frameSet11;
                    break;
                case 11:
                    frames = frameSet12;
                    break;
                default:
                    frames = frameSet1;
                    break;
            }

            progressBar.setMax(frames.length);

            for (int frameId : frames) {
                try {

                    Bitmap background = BitmapFactory.decodeResource(getApplicationContext().getResources(), frameId);
                    Bitmap printBitmap = Bitmap.createBitmap(
                            canvasWidth / 2, canvasHeight / 2,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(printBitmap);
                    if (background != null) {
                        canvas.drawBitmap(background, null,
                                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                                null);
                    }
                    if (overlayBitmap != null) {
                        canvas.drawBitmap(overlayBitmap, null,
                                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                                null);
                    }

                    encoder.addFrame(outputStream, printBitmap);

                    if (background != null) {
                        background.recycle();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                progress++;

                runOnUiThread(MainGifActivity.this::updateProgress);
            }

            try {
                encoder.finish(outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Clearing IS_PENDING publishes the finished GIF; the stream is closed only after this
            // update.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            contentResolver.update(gifUri, contentValues, null, null);

            outputStream.flush();
            outputStream.close();
            new MediaScanner(getApplicationContext(), gifUri.toString());
            return gifUri;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Captures the layers, stores them as a PNG, then runs saveWaterfallGif on an io thread and
     * handles the Uri on the main thread. While saving is set, later calls skip all of this.
     */
    private void startSaveAndShare() {
        try {
            startTime = System.currentTimeMillis();
            if (!saving) {
                saving = true;

                // Captured on the main thread before the io work starts, because saveGif reads
                // this static snapshot for every frame. A failed capture leaves it null, and the
                // frames then carry only the background.
                overlayBitmap = captureView(mainLayout);

                String fileName = "waterfall_" + bgIndex + "_" + startTime;
                // The overlay PNG and the GIF share this stem. For example, bgIndex 3 with
                // startTime 123456 gives "waterfall_3_123456".
                ImageSaver.saveBitmap(getApplicationContext(), overlayBitmap, fileName);

                // saveWaterfallGif ignores its argument. The Uri it returns is what onNext(...) below
                // receives.
                subscriptions.add(
                        emptyStringObservable()
                                .map((s) -> saveWaterfallGif(s))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableObserver<Uri>() {

                                    // Opens the share screen with the MediaItem, the GIF's file
                                    // path from MediaPathUtils.getPathFromUri, the background
                                    // index and isGif true. The result returns as request 12675,
                                    // which restores the background. A failed path lookup only
                                    // leaves out "path_2".
                                    private void launchShare(MediaItem mediaItem, Uri gifUri) {
                                        try {

                                            Intent intent = new Intent(
                                                    getApplicationContext(),
                                                    MyShareActivity.class);

                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("media_object",
                                                    mediaItem);
                                            intent.putExtras(bundle);
                                            try {
                                                intent.putExtra(
                                                        "path_2",
                                                        MediaPathUtils
                                                                .getPathFromUri(
                                                                        getApplicationContext(),
                                                                        gifUri));
                                            } catch (URISyntaxException e) {
                                                e.printStackTrace();
                                            }

                                            intent.putExtra("bgPos", bgIndex);

                                            intent.putExtra("isFrom", false);
                                            intent.putExtra("isGif", true);

                                            startActivityForResult(intent, 12675);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                    // This body shows the busy indicator and sets busy, so back
                                    // presses are ignored until onNext(...) clears it.
                                    @Override
                                    protected void onStart() {

                                        super.onStart();

                                        try {
                                            // screenState 0 makes a later back press a plain back.
                                            screenState = 0;
                                            seekbarIndicator.setVisibility(View.VISIBLE);
                                            busy = true;
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                        }

                                    }

                                    // RxJava 2's map does not allow null results, so a null Uri
                                    // from saveWaterfallGif reaches onError instead of this
                                    // method.
                                    @Override
                                    public void onNext(final Uri gifUri) {

                                        try {
                                            busy = false;
                                            seekbarIndicator.setVisibility(View.INVISIBLE);

                                            // The same fields are set as in the still-image path:
                                            // the Uri as path, the fixed id 349 and a single-space
                                            // title.
                                            MediaItem m = new MediaItem();
                                            m.setPath(gifUri.toString());
                                            m.setId(349L);
                                            m.setTitle(" ");

                                            // launchShare runs from the callback passed to
                                            // showInterstitial; the flag reset and background
                                            // restart below do not depend on that callback.
                                            NaturePhotoFramesMakerApplication
                                                    .getInstance()
                                                    .getAdsImplementation()
                                                    .showInterstitial(
                                                            () -> {
                                                                launchShare(m, gifUri);
                                                            }, 1);

                                            // saving is cleared, and the animation is rebuilt for
                                            // bgIndex on an emptied backgroundImage.
                                            saving = false;
                                            backgroundImage.setImageBitmap(null);
                                            showBackgroundFrames(bgIndex);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    // A failed save clears busy and saving too, so back and
                                    // the next save work again.
                                    @Override
                                    public void onError(Throwable t) {
                                        busy = false;
                                        saving = false;
                                        seekbarIndicator.setVisibility(View.INVISIBLE);
                                    }
                                }));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single-item source, so each subscription builds exactly one GIF.
     */
    private static Observable<String> emptyStringObservable() {
        return Observable.just("");
    }

    /**
     * Posted from the Android Q branch of saveGif. It reads progress when it runs, not when it was
     * posted.
     */
    private void updateProgress() {
        progressBar.setProgress(progress);
    }

    /**
     * Posted from the pre-Q branch of saveGif; same behaviour as updateProgress.
     */
    private void updateProgressOnUi() {
        progressBar.setProgress(progress);
    }

    /**
     * nativeAd came from the AdHolder and is only dropped. pendingNativeAd, received through the
     * load callback, and adView are destroyed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            adLoader = null;
            nativeAd = null;
            if (pendingNativeAd != null) {
                pendingNativeAd.destroy();
                pendingNativeAd = null;
            }

            if (adView != null) {
                adView.destroy();
                adView = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true marks each touch on the progress bar as handled.
     */
    private static boolean consumeTouch(View v, MotionEvent e) {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * While busy, back does nothing. Otherwise the GIF indicator is hidden. States 2 and 4 fade
     * the buttons back in, and 3 only resets; each returns to 0 and stays on screen. Any other
     * state, such as 0, 9 or 10, leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (busy) {
            return;
        }

        if (seekbarIndicator.getVisibility() == View.VISIBLE) {
            seekbarIndicator.setVisibility(View.INVISIBLE);
        }

        if (screenState == 2) {
            if (buttonsLayout.getVisibility() == View.INVISIBLE) {
                buttonsLayout.startAnimation(fadeInAnimation);
                buttonsLayout.setVisibility(View.VISIBLE);
            }
            screenState = 0;

        } else if (screenState == 4) {

            if (buttonsLayout.getVisibility() == View.INVISIBLE) {
                buttonsLayout.startAnimation(fadeInAnimation);
                buttonsLayout.setVisibility(View.VISIBLE);
            }
            screenState = 0;

        } else if (screenState == 3) {
            screenState = 0;

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears busy and redraws the background each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            busy = false;
            backgroundImage.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check covers an onCreate that threw before the indicator was found.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (seekbarIndicator != null) {
            seekbarIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the current layer out of edit mode, then selects tool 1, so the crop screen opens when
     * the animation ends.
     */
    private void onPhotoClick(View v) {
        try {

            if (currentEditor != null) {
                currentEditor.setInEdit(false);
            }
            photoButton.startAnimation(buttonAnimation);
            selectedTool = 1;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Same pattern with tool 2, the sticker picker.
     */
    private void onStickerClick(View v) {
        try {
            if (currentEditor != null) {
                currentEditor.setInEdit(false);
            }
            stickerButton.startAnimation(buttonAnimation);
            selectedTool = 2;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern with tool 0, the background picker.
     */
    private void onBackgroundClick(View v) {
        try {
            if (currentEditor != null) {
                currentEditor.setInEdit(false);
            }
            bgButton.startAnimation(buttonAnimation);
            selectedTool = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives an ad loaded for the open save dialog. A finishing, destroyed or recreated activity
     * destroys it at once. Otherwise a TaskHelper callback stores it in pendingNativeAd and, in
     * onPostExecute, inflates the unified ad layout into popupAdHolder through showAd. adCallback
     * is cleared only after that succeeds, and while it is set this method starts no second
     * hand-off.
     */
    private void onNativeAdLoaded(NativeAd ad) {
        try {
            if (isDestroyed() || isFinishing()
                    || isChangingConfigurations()) {
                ad.destroy();
                return;
            }

            if (adCallback == null) {
                adCallback = new TaskHelper.TaskCallback<Boolean>() {
                    @Override
                    public Boolean doInBackground() {

                        // The ad is kept in pendingNativeAd, in place of the one an earlier
                        // dialog loaded. showAd falls back to it when no preloaded ad is set.
                        if (pendingNativeAd != null) {
                            pendingNativeAd.destroy();
                        }
                        pendingNativeAd = ad;

                        return false;
                    }

                    @SuppressLint("InflateParams")
                    @Override
                    public void onPostExecute(Boolean result) {
                        try {
                            // A fresh container and adView are inflated for each ad shown.
                            adContainer = getLayoutInflater()
                                    .inflate(R.layout.ad_unified, null);
                            adView = adContainer.findViewById(R.id.ad);
                            showAd(adContainer, popupAdHolder);

                            adCallback = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                TaskHelper.execute(adCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Tapping the canvas only takes the current layer out of edit mode; layers stay where they
     * are.
     */
    private void onCanvasClick(View view) {
        try {

            if (currentEditor != null) {
                currentEditor.setInEdit(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Selects tool 5, the still image, and plays the shared animation on the card; onAnimationEnd
     * saves once it ends.
     */
    private void onImageSaveClick(CardView imageSave, View v) {

        try {


            selectedTool = 5;
            imageSave.startAnimation(buttonAnimation);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Selects tool 6, the GIF, and plays the shared animation on the card.
     */
    private void onGifSaveClick(CardView gifSave, View v) {
        try {


            selectedTool = 6;
            gifSave.startAnimation(buttonAnimation);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Selects tool 4 and builds the save dialog right away, so it exists when the animation end
     * shows it. The dialog's ad comes from the preloaded AdHolder when one is ready, otherwise
     * from a load started only when online; offline, the ad frame is hidden.
     */
    private void onDoneClick(View view) {
        try {
            doneButton.startAnimation(buttonAnimation);
            selectedTool = 4;


            try {

                if (currentEditor != null) {
                    currentEditor.setInEdit(false);
                }

                // Full-screen flag and transparent background. The current attributes are copied,
                // then set to full width, wrapped height and centred, so other window settings
                // stay.
                saveDialog = new Dialog(this, R.style.DialogSlideAnimationTopDown1);
                saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                saveDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                saveDialog.setContentView(R.layout.dialog_button);
                saveDialog.setCancelable(false);
                saveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));
                WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                wmlp.copyFrom(saveDialog.getWindow().getAttributes());
                wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wmlp.gravity = Gravity.CENTER;
                saveDialog.getWindow().setAttributes(wmlp);
                // Overrides the setCancelable(false) above: back and outside touches close this
                // dialog.
                saveDialog.setCancelable(true);
                saveDialog.setCanceledOnTouchOutside(true);

                popupAdHolder = (FrameLayout) saveDialog.findViewById(R.id.popup_ad_place_holder);

                adLoader = NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation()
                        .getNativeAd();

                if (adLoader != null) {
                    nativeAd = adLoader.getNativeAd();
                }

                // A preloaded ad is shown at once, and the holder is made visible if the layout
                // starts it GONE.
                if (nativeAd != null) {
                    if (popupAdHolder.getVisibility() == View.GONE) {
                        popupAdHolder.setVisibility(View.VISIBLE);
                    }

                    adContainer = getLayoutInflater().inflate(R.layout.ad_unified, null);
                    adView = adContainer.findViewById(R.id.ad);
                    showAd(adContainer, popupAdHolder);

                } else if (NetworkUtils.isOnline(getApplicationContext())) {
                    NaturePhotoFramesMakerApplication
                            .getInstance()
                            .getAdsImplementation()
                            .loadNativeAdWithCallback(getString(R.string.native_ad_unit), (ad) -> {
                                onNativeAdLoaded(ad);
                            });
                } else {
                    popupAdHolder.setVisibility(View.GONE);
                }

                // The card clicks select tool 6 for the GIF and tool 5 for the image.
                CardView gifSave = saveDialog.findViewById(R.id.gif_saving);

                gifSave.setOnClickListener((v) -> onGifSaveClick(gifSave, v));
                CardView imageSave = saveDialog.findViewById(R.id.image_saving);

                imageSave.setOnClickListener((v) -> onImageSaveClick(imageSave, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies captureLayout's measured size into the static fields that size GIF frames.
     */
    private void captureCanvasSize() {
        try {
            canvasWidth = captureLayout.getMeasuredWidth();
            canvasHeight = captureLayout.getMeasuredHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same extras as the GIF share, but with isGif false and started without a result, so the
     * background is not read again on return.
     */
    private void shareImage(MediaItem mediaObj, Uri imageUri) {
        try {
            Intent in = new Intent(getApplicationContext(), MyShareActivity.class);

            Bundle bundle = new Bundle();
            bundle.putParcelable("media_object", mediaObj);
            in.putExtras(bundle);

            try {
                in.putExtra("path_2",
                        MediaPathUtils.getPathFromUri(getApplicationContext(), imageUri));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            in.putExtra("bgPos", bgIndex);

            in.putExtra("isFrom", false);
            in.putExtra("isGif", false);

            startActivity(in);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a PNG under "<external files dir>/<app name>/.cropBitmap/", named by
     * the current milliseconds plus "cropBitmap.png", e.g. "123456cropBitmap.png". PNG is
     * lossless, so compress ignores the quality value 90. Failures are printed and nothing is
     * returned.
     */
    private void saveCropBitmap(Bitmap finalBitmap) {

        File cropDir;
        try {
            cropDir = new File(getExternalFilesDir(null)
                    .getAbsolutePath()
                    + "/"
                    + getResources().getString(R.string.app_name)
                    + "/.cropBitmap");
            cropDir.mkdirs();

            String fileName = System.currentTimeMillis() + "cropBitmap.png";

            File file = new File(cropDir, fileName);
            // A file with the same name is deleted first, so the new PNG replaces it.
            if (file.exists()) {
                file.delete();
            }

            try {
                FileOutputStream out = new FileOutputStream(file);
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls saveGif with the "waterfall_" stem; returns null when saveGif throws or fails.
     */
    private Uri saveWaterfallGif(String s) {
        Uri gifUri = null;
        try {
            gifUri = saveGif("waterfall_" + bgIndex + "_"
                    + startTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gifUri;
    }

    /**
     * Fallback for showBackgroundFrames after an out-of-memory error. It builds the same looping
     * animation for item 0 to 11 but decodes frames with inSampleSize scale, 150 ms per frame.
     * Unlike showBackgroundFrames, it leaves bgIndex unchanged.
     */
    private void animateFrames(int scale, int item) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Scale 2 halves width and height, so each frame needs a quarter of the memory. The
            // decoder rounds other values down to a power of two, so 6 samples like 4.
            opts.inSampleSize = scale;

            switch (item) {
                // Set 1: eight frames, one loop every 1200 ms (8 × 150).
                case 0: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif1_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif1_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif1_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif1_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif1_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif1_6, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif1_7, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif1_8, opts)),
                                150);

                        // setOneShot(false) loops the frames until the drawable is replaced.
                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        // Reads the drawable back from the view, so frameAnimation is the one the
                        // view draws, then starts it.
                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                // Set 2: eight frames, 1200 ms per loop.
                case 1: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif2_1, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif2_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif2_3, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif2_4, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif2_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif2_6, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif2_7, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif2_8, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 2: {
                    try {

                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif3_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif3_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif3_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif3_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif3_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif3_6, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif3_7, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif3_8, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 3: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif4_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif4_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(),
                                        BitmapFactory.decodeResource(getResources(),
                                                R.drawable.gif4_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif4_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif4_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif4_6, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif4_7, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif4_8, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                // Set 5: six frames, 900 ms per loop.
                case 4: {

                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif5_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif5_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif5_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif5_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif5_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif5_6, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 5: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif6_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif6_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif6_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif6_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif6_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif6_6, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif6_7, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif6_8, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 6: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif7_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif7_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif7_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif7_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif7_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif7_6, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif7_7, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif7_8, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 7: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif8_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif8_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif8_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif8_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif8_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif8_6, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif8_7, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif8_8, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 8: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif9_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif9_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif9_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif9_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif9_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif9_6, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif9_7, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif9_8, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 9: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif10_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif10_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif10_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif10_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif10_5, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif10_6, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif10_7, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif10_8, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Set 11: five frames, 750 ms per loop.
                case 10: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif11_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif11_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif11_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif11_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif11_5, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Set 12: five frames, 750 ms per loop.
                case 11: {
                    try {
                        frameAnimation = new AnimationDrawable();
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif12_1, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif12_2, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif12_3, opts)),
                                150);
                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif12_4, opts)),
                                150);

                        frameAnimation.addFrame(
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.gif12_5, opts)),
                                150);

                        frameAnimation.setOneShot(false);

                        backgroundImage.setBackground(frameAnimation);

                        frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                        frameAnimation.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (OutOfMemoryError e) {
            // Retries with scale + 2, e.g. 2, then 4, then 6. The recursion goes on for as long as
            // decoding keeps running out of memory.
            animateFrames(scale + 2, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the previous current layer out of edit mode, then puts v in it.
     */
    private void setCurrentEditor(StickerView v) {
        try {


            if (currentEditor != null) {
                currentEditor.setInEdit(false);
            }
            currentEditor = v;
            currentEditor.setInEdit(true);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Fills adView from nativeAd when set, otherwise from pendingNativeAd, then replaces whatever
     * popupAdPlaceHolder held with container. adView must be the view inside container, as
     * onDoneClick and onNativeAdLoaded arrange.
     */
    private void showAd(View container, FrameLayout popupAdPlaceHolder) {

        try {
            if (nativeAd != null) {
                NaturePhotoFramesMakerApplication
                        .getInstance()
                        .getAdsImplementation()
                        .populateNativeAdView(nativeAd, adView);
            } else {
                NaturePhotoFramesMakerApplication
                        .getInstance()
                        .getAdsImplementation()
                        .populateNativeAdView(pendingNativeAd, adView);
            }

            popupAdPlaceHolder.removeAllViews();
            popupAdPlaceHolder.addView(container);

            popupAdPlaceHolder.invalidate();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Crops the bitmap to the smallest box holding every pixel not equal to Color.TRANSPARENT,
     * which is 0. Only a fully zero pixel counts as empty; alpha 0 with colour bits set counts as
     * content. Example: a 10 by 8 bitmap with content only in columns 3 to 6 and rows 2 to 5 gives
     * left 3, top 2, right 7, bottom 6, and a 4 by 4 result. An all-empty bitmap keeps the
     * defaults and comes back at full size.
     */
    private Bitmap trimTransparentEdges(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        int left = 0;
        int top = 0;
        int right = width;
        int bottom = height;

        // Find the left boundary
        findLeft:
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (pixels[y * bitmap.getWidth() + x] != Color.TRANSPARENT) {
                    left = x;
                    break findLeft;
                }
            }
        }

        // Find the top boundary
        findTop:
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Columns before left are all empty, so the row scan starts at left.
            for (int x = left; x < bitmap.getWidth(); x++) {
                if (pixels[y * bitmap.getWidth() + x] != Color.TRANSPARENT) {
                    top = y;
                    break findTop;
                }
            }
        }

        // Find the right boundary
        findRight:
        for (int x = bitmap.getWidth() - 1; x >= left; x--) {
            // Nothing lies left of left or above top, so the scan stops there. right is exclusive,
            // hence x + 1.
            for (int y = bitmap.getHeight() - 1; y >= top; y--) {
                if (pixels[y * bitmap.getWidth() + x] != Color.TRANSPARENT) {
                    right = x + 1;
                    break findRight;
                }
            }
        }

        // Find the bottom boundary
        findBottom:
        for (int y = bitmap.getHeight() - 1; y >= top; y--) {
            for (int x = bitmap.getWidth() - 1; x >= left; x--) {
                if (pixels[y * bitmap.getWidth() + x] != Color.TRANSPARENT) {
                    // bottom is exclusive as well, hence y + 1.
                    bottom = y + 1;
                    break findBottom;
                }
            }
        }

        // Calculate the new width and height
        int newWidth = right - left;
        int newHeight = bottom - top;

        // Create the trimmed bitmap
        return Bitmap.createBitmap(bitmap, left, top, newWidth, newHeight);
    }


    /**
     * Draws v at its current width and height into a new ARGB_8888 bitmap. Returns null for a null
     * view or a failed draw; for example, a view not yet laid out has width 0, and createBitmap
     * throws IllegalArgumentException. The reason is logged.
     */
    public Bitmap captureView(View v) {
        Bitmap bitmap = null;
        try {
            if (v == null) {
                throw new Exception();
            }
            int w = v.getWidth();
            int h = v.getHeight();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            v.draw(c);

        } catch (Exception e) {
            Log.d("ScreenShotActivity", "Failed to capture screenshot because:"
                    + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Sets bgIndex to pos and builds a looping AnimationDrawable from the gif(pos + 1) frames at
     * full resource size, 150 ms each, as backgroundImage's background. An out-of-memory error
     * falls back to animateFrames with scale 2. A pos outside 0 to 11 still sets bgIndex but
     * changes nothing on screen.
     */
    public void showBackgroundFrames(int pos) {
        try {
            if (backgroundImage != null) {

                try {
                    bgIndex = pos;

                    switch (pos) {
                        // Set 1: eight frames, 1200 ms per loop.
                        case 0: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif1_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif1_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif1_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif1_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif1_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif1_6)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif1_7)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif1_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                // Reads the drawable back from the view, so the field and the view
                                // refer to the same animation, then starts it.
                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Set 2: eight frames, 1200 ms per loop.
                        case 1: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif2_1)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif2_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif2_3)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif2_4)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif2_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif2_6)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif2_7)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif2_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Set 3: eight frames, 1200 ms per loop.
                        case 2: {
                            try {

                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif3_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif3_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif3_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif3_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif3_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif3_6)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif3_7)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif3_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Set 4: eight frames, 1200 ms per loop.
                        case 3: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif4_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif4_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif4_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif4_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif4_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif4_6)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif4_7)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif4_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        // Set 5: six frames, 900 ms per loop.
                        case 4: {

                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif5_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif5_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif5_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif5_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif5_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif5_6)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Set 6: eight frames, 1200 ms per loop.
                        case 5: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif6_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif6_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif6_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif6_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif6_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif6_6)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif6_7)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif6_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                        // Set 7: eight frames, 1200 ms per loop.
                        case 6: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif7_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif7_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif7_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif7_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif7_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif7_6)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif7_7)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif7_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                        // Set 8: eight frames, 1200 ms per loop.
                        case 7: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif8_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif8_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif8_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif8_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif8_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif8_6)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif8_7)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif8_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                        // Set 9: eight frames, 1200 ms per loop.
                        case 8: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif9_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif9_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif9_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif9_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif9_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif9_6)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif9_7)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif9_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                        // Set 10: eight frames, 1200 ms per loop.
                        case 9: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif10_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif10_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif10_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif10_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif10_5)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif10_6)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif10_7)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif10_8)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                        // Set 11: five frames, 750 ms per loop.
                        case 10: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif11_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif11_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif11_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif11_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif11_5)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                        // Set 12: five frames, 750 ms per loop.
                        case 11: {
                            try {
                                frameAnimation = new AnimationDrawable();
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif12_1)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif12_2)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif12_3)),
                                        150);
                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif12_4)),
                                        150);

                                frameAnimation.addFrame(
                                        new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                                                getResources(), R.drawable.gif12_5)),
                                        150);

                                frameAnimation.setOneShot(false);

                                backgroundImage.setBackground(frameAnimation);

                                frameAnimation = (AnimationDrawable) backgroundImage.getBackground();
                                frameAnimation.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                        default:
                            break;
                    }
                } catch (OutOfMemoryError e) {
                    // Each case's catch takes only Exception, so an OutOfMemoryError passes
                    // through to here and retries at a reduced sample size.
                    animateFrames(2, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a still picture. backgroundImage gets the first frame of set pos + 1 as its image,
     * captureLayout is drawn into a bitmap, and the result is stored in the gallery as
     * "waterfall_image" and shared after the interstitial. Then the image is cleared and the
     * animation rebuilt. A failed capture shows a toast instead.
     */
    public void saveAndShareImage(int pos) {
        bgIndex = pos;

        switch (pos) {
            case 0:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif1_1));

                break;
            case 1:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif2_1));

                break;

            case 2:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif3_1));

                break;
            case 3:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif4_1));

                break;
            case 4:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif5_1));

                break;
            case 5:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif6_1));

                break;
            case 6:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif7_1));
                break;
            case 7:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif8_1));
                break;
            case 8:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif9_1));
                break;
            case 9:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif10_1));
                break;
            case 10:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif11_1));
                break;
            case 11:
                backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gif12_1));
                break;
            default:
                break;
        }

        // Whatever captureLayout draws at this moment, layers included, goes into the still image.
        Bitmap screenShot = captureView(captureLayout);

        if (screenShot != null) {

            try {
                Uri imageUri = ImageSaver.saveToGallery(MainGifActivity.this, "waterfall_image", screenShot, System.currentTimeMillis());


                if (imageUri != null) {
                    MediaItem m = new MediaItem();
                    m.setPath(imageUri.toString());
                    m.setId(349L);
                    m.setTitle(" ");

                    NaturePhotoFramesMakerApplication
                            .getInstance()
                            .getAdsImplementation()
                            .showInterstitial(
                                    () -> {
                                        shareImage(m, imageUri);
                                    },
                                    1
                            );

                    saving = false;
                    backgroundImage.setImageBitmap(null);
                    showBackgroundFrames(bgIndex);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Adds a sticker from the drawable id, in practice StickersActivity.selectedStickerId, as a
     * full-size layer and makes it current.
     */
    public void addStickerLayer(int id) {
        try {

            final StickerView layer = new StickerView(
                    this, true);
            layer.setImageResource(id);

            layer.setOperationListener(new StickerView.OperationListener() {
                @Override
                public void onRelease() {
                }

                @Override
                public void onEdit(StickerView v) {

                    // Relies on currentEditor being set, which setCurrentEditor guarantees once
                    // any layer has been added.
                    currentEditor.setInEdit(false);
                    currentEditor = v;
                    currentEditor.setInEdit(true);
                }

                @Override
                public void onDeleteClick() {
                    editors.remove(layer);
                    mainLayout.removeView(layer);
                }

                @Override
                public boolean shouldIntercept() {

                    return false;
                }
            });

            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            mainLayout.addView(layer, lParams);

            // The layer joins editors after its view is added; setCurrentEditor then moves edit
            // mode to it.
            editors.add(layer);
            setCurrentEditor(layer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the decoded "final" photo as a full-size layer through setBitmap, unlike the crop and
     * cut-out paths, which use setMyImage, and makes it current.
     */
    public void addPhotoLayer(Bitmap bitmap) {
        try {
            final StickerView layer = new StickerView(this, true);
            layer.setBitmap(bitmap);
            layer.setOperationListener(new StickerView.OperationListener() {
                @Override
                public void onRelease() {
                }

                @Override
                public void onEdit(StickerView v) {
                    currentEditor.setInEdit(false);
                    currentEditor = v;
                    currentEditor.setInEdit(true);
                }

                @Override
                public void onDeleteClick() {
                    editors.remove(layer);
                    mainLayout.removeView(layer);
                }

                @Override
                public boolean shouldIntercept() {
                    return false;
                }
            });

            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mainLayout.addView(layer, lParams);
            editors.add(layer);

            setCurrentEditor(layer);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

}

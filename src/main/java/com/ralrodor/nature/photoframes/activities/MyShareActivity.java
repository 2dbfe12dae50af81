/*
 * Displays a saved image or GIF and lets the user share it to installed apps, set it as the
 * wallpaper, delete it, or return home, with a native ad slot beside it. onCreate reads the item,
 * the list, the position and several flags from the launching intent, then fills the preview. It
 * also gives each button its own Animation, and that Animation's end listener does the real work,
 * so every share and wallpaper action starts only once its animation ends. Deletion goes through a
 * confirmation dialog and, when a system consent is needed, through startIntentSenderForResult and
 * onActivityResult. Removed items gather in deletedList and go back to the caller through
 * finishWithResult. The ad comes either from a preloaded holder or from a load started here, and
 * showAd binds whichever one is present.
 */
package com.ralrodor.nature.photoframes.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrodor.nature.photoframes.ImageUtils;
import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.MyService;
import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.TaskHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Objects;

import storage.FileRemover;
import storage.MediaStoreHelper;
import network.NetworkUtils;
import pl.droidsonroids.gif.GifDrawable;
import model.MediaItem;
import ads.AdHolder;
import utils.DeviceUtils;

/**
 * Implements the preference change listener so that onCreate can register this activity with the
 * default SharedPreferences.
 */
public class MyShareActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Static, so its value outlives this instance. onCreate sets it from the "bgPos" extra. The
     * GIF wallpaper path may then overwrite it with a number parsed from the file name before
     * storing it under SettingsActivity.FRAME_POS_KEY.
     */
    public static int bgPosition;

    /**
     * Copies every byte of sourceFile into destFile through a channel transfer that starts at
     * offset 0. FileOutputStream truncates an existing destination, so old content is replaced.
     * Both channels close through try-with-resources, even when the copy throws.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        try (FileChannel source = new FileInputStream(sourceFile).getChannel();
             FileChannel destination = new FileOutputStream(destFile).getChannel()) {
            destination.transferFrom(source, 0, source.size());
        }
    }

    private CardView whatsAppCard, facebookCard, twitterCard, instagramCard, moreCard;
    private Dialog confirmDialog;
    /**
     * appInstalled is rewritten by each share listener just before it is read. isGif comes from
     * the "isGif" extra and selects both the preview path and the wallpaper path.
     */
    private boolean appInstalled, isGif;
    /**
     * Set in onCreate to "image/gif" or "image/png" according to isGif, and used as the type of
     * every share intent.
     */
    private String mimeType;
    private NativeAdView adView;
    private NativeAd nativeAd;
    private ImageView homeButton,deleteButton;
    /**
     * Weak reference to this activity, assigned first in onCreate. It serves as the Context for
     * dialogs, toasts, MediaStore deletes and finishAffinity.
     */
    private WeakReference<MyShareActivity> activityRef;
    /**
     * The parcelable list from the "media_object_paths" extra. Gallery shares read the entry at
     * position, and deletions remove entries from it.
     */
    private ArrayList<MediaItem> mediaList;
    /**
     * Comes from the "isFrom" extra, default false. When true, the delete row is shown, shares
     * send the list entry at position, and the GIF wallpaper bitmap is decoded from the Pictures
     * folder.
     */
    private boolean fromGallery;
    private AdHolder adHolder;
    private Uri mediaUri;
    private int position;
    /**
     * The ad this screen loaded on demand, stored during the background step of onNativeAdLoaded.
     * showAd uses it only when nativeAd from the holder is null, and onDestroy destroys it.
     */
    private NativeAd pendingNativeAd;
    /**
     * Items the user chose to delete, returned as "deleted_list". An item is added before the
     * outcome is known and taken out again when a cancelled result arrives in onActivityResult.
     */
    private final ArrayList<MediaItem> deletedList=new ArrayList<>();
    /**
     * The item being deleted. It is kept across the consent round trip so onActivityResult can
     * locate it, then set to null once it leaves mediaList.
     */
    private MediaItem currentMedia;
    private View adViewContainer;
    private SharedPreferences preferences;
    private File sourceFile;
    private String sourcePath;
    /**
     * Non-null while an ad bind is scheduled. onNativeAdLoaded creates a new callback only when
     * this is null, and onPostExecute clears it after the ad is shown.
     */
    private TaskHelper.TaskCallback<Boolean> adLoadCallback;

    /**
     * Click handler for the dialog's yes button. It records the item at position in deletedList
     * and asks MediaStoreHelper for a delete IntentSender. With a null sender, the entry is
     * removed from mediaList and its file is removed here. Otherwise the sender is launched, and
     * the outcome comes back to onActivityResult under request code 40045.
     */
    private void deleteCurrent(View v){
        try{
            currentMedia=mediaList.get(position);
            deletedList.add(currentMedia);
            IntentSender intentSender = MediaStoreHelper.getDeleteSender(this.activityRef.get(),currentMedia);
            if (intentSender == null){
                try {
                    // The path is read before the entry is removed from the list, so FileRemover
                    // still gets it afterwards.
                    int posToRemove=mediaList.indexOf(currentMedia);
                    String path=mediaList.get(posToRemove).getPath();
                    mediaList.remove(posToRemove);
                    new FileRemover(this.activityRef.get(),path);
                    currentMedia=null;
                    Toast.makeText(this.activityRef.get(), "Deleted successfully", Toast.LENGTH_SHORT).show();
                    notifyDeleted();

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            else {
                try {
                    startIntentSenderForResult(intentSender, 40045, null, 0, 0, 0,null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Runs whatever the outcome was. It is posted to a Handler on the calling thread's looper,
        // so the dialog closes 100 ms later.
        new Handler().postDelayed(this::dismissDialog,100);
        // An empty list leaves nothing to display, so the result is sent back to the caller
        // through notifyDeleted.
        if (mediaList.size()==0) notifyDeleted();
    }

    /**
     * Click handler for the no button. It only closes the dialog; mediaList and deletedList stay
     * as they were.
     */
    private void onCancelDelete(View v){
        try {
            if (confirmDialog!=null && confirmDialog.isShowing()) confirmDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted after a delete. The isShowing check turns a repeat call, or a call after the dialog
     * was already closed, into a no-op.
     */
    private void dismissDialog(){
        try {
            if (confirmDialog!=null && confirmDialog.isShowing()) confirmDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for an ad requested from onCreate. An ad that arrives while the activity is
     * finishing, destroyed or being recreated is destroyed at once. Otherwise a TaskHelper
     * callback stores the ad in pendingNativeAd during its background step. In onPostExecute it
     * inflates a fresh ad layout and binds it into frameLayout through showAd. While that callback
     * is pending, a later delivery schedules nothing.
     */
    private void onNativeAdLoaded(FrameLayout frameLayout, NativeAd loadedAd){
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                // Clean up if activity is no longer valid
                loadedAd.destroy();
                return;
            }
            if (adLoadCallback == null) {
                adLoadCallback = new TaskHelper.TaskCallback<Boolean>() {
                    @Override
                    public Boolean doInBackground() {
                        pendingNativeAd = loadedAd;

                        // onPostExecute ignores the Boolean result; the step only hands the ad
                        // over through the field.
                        return false;
                    }
                    @Override
                    public void onPostExecute(Boolean result) {
                        try {
                            adViewContainer= getLayoutInflater().inflate(R.layout.ad_unified, null);
                            adView= adViewContainer.findViewById(R.id.ad);
                            showAd(adViewContainer,frameLayout);
                            // Clearing the field lets a later delivered ad schedule a new bind.
                            adLoadCallback = null;
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                };
                TaskHelper.execute(adLoadCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every animation is loaded from the same resource, but each is a separate instance. onCreate
     * attaches a different end listener to each one, and that listener decides what runs.
     * clickAnimation gets no listener, so the delete and home buttons act immediately.
     */
    private Animation wallpaperAnimation, clickAnimation, facebookAnimation, whatsAppAnimation, twitterAnimation, instagramAnimation, moreAnimation;

    // set wallpaper
    private void onSetWallpaperClick(ImageButton button, View v) {
        // Starts the animation only; the listener attached to wallpaperAnimation in onCreate sets
        // the wallpaper when it ends.
        button.startAnimation(wallpaperAnimation);
    }

    // delete file
    private void onDeleteClick(View v) {
        try {
            deleteButton.startAnimation(clickAnimation);
            // The delete and home buttons share clickAnimation; this stops it on the home button
            // while the delete button plays it.
            homeButton.clearAnimation();
            // The dialog opens immediately; it does not wait for the animation.
            showDeleteDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // go home
    private void onHomeClick(View v) {
        try {
            homeButton.startAnimation(clickAnimation);
            // CLEAR_TOP with SINGLE_TOP brings an existing LauncherActivity in the task forward
            // and clears the activities above it, instead of stacking a new copy. finishAffinity
            // then finishes this activity and the ones below it that share its affinity.
            Intent i= new Intent(this, LauncherActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            ActivityCompat.finishAffinity(activityRef.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // facebook share
    private void onFacebookClick(View v) {
        try {
            // Like the other share cards, a click only starts this card's own animation. The end
            // listener set in onCreate checks that the target app is installed and sends the
            // intent.
            facebookCard.startAnimation(facebookAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // WhatsApp share
    private void onWhatsAppClick(View v) {
        try {
            // Starts this card's animation; its end listener in onCreate builds and sends the
            // share intent.
            whatsAppCard.startAnimation(whatsAppAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Twitter share
    private void onTwitterClick(View v) {
        try {
            // Starts this card's animation; its end listener in onCreate builds and sends the
            // share intent.
            twitterCard.startAnimation(twitterAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Instagram share
    private void onInstagramClick(View v) {
        try {
            // Starts this card's animation; its end listener in onCreate builds and sends the
            // share intent.
            instagramCard.startAnimation(instagramAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // more share
    private void onMoreClick(View v) {
        try {
            // Starts this card's animation; its end listener in onCreate opens a general share
            // chooser for any app.
            moreCard.startAnimation(moreAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends back RESULT_OK with deletedList under "deleted_list" and the position this screen
     * opened with under "clicked_position", then finishes. The list travels through the
     * Serializable overload of putExtra, because that is the overload an ArrayList argument
     * resolves to.
     */
    private void finishWithResult() {
        try {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("deleted_list", deletedList);
            resultIntent.putExtra("clicked_position", position);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the success toast, then finishes with the result 100 ms later through a Handler on the
     * calling thread's looper.
     */
    private void notifyDeleted(){
        try {
            Toast.makeText(this.activityRef.get(), "Deleted successfully", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(this::finishWithResult,100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adContainer parameter is the inflated container that goes into frameLayout. The ad itself
     * is bound to the field adView, so callers must assign that field from the same container
     * before calling. The ad from the holder takes precedence over pendingNativeAd.
     */
    private void showAd(View adContainer, FrameLayout frameLayout){
        try {
            if (this.nativeAd!=null) NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().populateNativeAdView(nativeAd, adView);
            else NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().populateNativeAdView(pendingNativeAd, adView);
            // Removing the old children first means a previously bound ad or placeholder is
            // replaced rather than stacked.
            frameLayout.removeAllViews();
            frameLayout.addView(adContainer);
            frameLayout.invalidate();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setLiveWallpaper() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            // requireNonNull throws a NullPointerException if the class reports no package.
            String packageName = Objects.requireNonNull(MyService.class.getPackage()).getName();
            String className = MyService.class.getCanonicalName();
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(packageName, className));
            startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            LayoutInflater inflater = getLayoutInflater();
            // The toast uses the custom my_toast layout, inflated with custom_toast_layout from
            // this screen as its parent.
            View layout = inflater.inflate(R.layout.my_toast,
                (ViewGroup) findViewById(R.id.custom_toast_layout));

            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setView(layout);
            toast.show();
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Asks PackageManager for the package's info; NameNotFoundException means the package is
     * absent, so false is returned.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only on API 30 (R) and above does this copy the GIF at sourcePath into MediaStore images, as
     * "wallpaper.gif" under destinationFolder's path relative to Pictures; on older versions it
     * does nothing. The row is inserted with IS_PENDING set to 1 so the half-written file stays
     * hidden, filled from the source file, then published by setting IS_PENDING back to 0. Every
     * failure is printed and swallowed.
     */
    public void saveGifToMediaStore(Context context, String sourcePath, File destinationFolder) {
        try {
            ContentResolver resolver = context.getContentResolver();

            File sourceFile = new File(sourcePath);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "wallpaper.gif");
                    // MediaStore date columns hold seconds while lastModified returns
                    // milliseconds, so 5,000,999 ms becomes 5000.
                    values.put(MediaStore.MediaColumns.DATE_ADDED, sourceFile.lastModified() / 1000);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, sourceFile.lastModified() / 1000);
                    // The folder's path from Pictures on: MediaStore refuses an absolute one.
                    String folder = destinationFolder.getPath();
                    // For example, a folder ending in "/Pictures/Frames/.wallpaper" yields
                    // "Pictures/Frames/.wallpaper/". If the path lacks "Pictures", indexOf returns
                    // -1 and substring throws, which the outer catch prints.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder.substring(folder.indexOf(Environment.DIRECTORY_PICTURES)) + File.separator);
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    try {
                        try (InputStream inputStream = new FileInputStream(sourceFile);
                             OutputStream outputStream = resolver.openOutputStream(uri)) {
                            // The bytes are copied through a 1 KB buffer. The loop ends when read
                            // returns -1 at end of stream.
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                            }

                            outputStream.flush();
                        }

                        // Clearing values first means the update changes only IS_PENDING and
                        // leaves the columns set at insert as they are.
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new dialog and replaces the field, so only the latest dialog is dismissed
     * later. It has no title bar, a transparent window background so only the alert_dialog layout
     * shows, and a centred position. Yes runs deleteCurrent and no runs onCancelDelete. Because it
     * is cancelable, the back key also closes it without either handler running.
     */
    public void showDeleteDialog() {
        try {
            confirmDialog=null;
            confirmDialog = new Dialog(this.activityRef.get(), R.style.DialogSlideAnimationTopDown1);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.alert_dialog, null);
            confirmDialog.setContentView(view);
            confirmDialog.setCancelable(true);
            if (confirmDialog.getWindow() != null) {
                confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                confirmDialog.getWindow().setGravity(Gravity.CENTER);
            }
            Button noButton = view.findViewById(R.id.no);
            Button yesButton = view.findViewById(R.id.yes);
            yesButton.setOnClickListener(this::deleteCurrent);
            noButton.setOnClickListener(this::onCancelDelete);
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With name null, the name "wallpaper.png" is used. Any existing file of that name is deleted
     * first, so each call replaces the last one. Returns the absolute path, or null if writing
     * fails.
     */
    protected String saveBitmap(String name, Bitmap bitmap,File directory) {
        try{
            String fileName="wallpaper.png";
            if(name!=null)fileName=name;

            File file = new File(directory,fileName);
            if (file.exists()) {
                file.delete();
            }

            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                // Returning inside the try still closes the stream first, through
                // try-with-resources.
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 40045 must match the request code passed to startIntentSenderForResult in deleteCurrent.
        // After the user approves, the system has deleted the item and a sender is requested again.
        // Only when none is needed is the item removed from the list and the screen finished; a
        // second non-null sender is ignored.
        if (requestCode == 40045 && resultCode == Activity.RESULT_OK) {
            try {
                IntentSender intentSender = MediaStoreHelper.getDeleteSender(this.activityRef.get(),currentMedia);
                if (intentSender == null) {
                    try {
                        int posToRemove=mediaList.indexOf(currentMedia);
                        mediaList.remove(posToRemove);
                        currentMedia=null;
                        notifyDeleted();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A cancelled result under any request code takes currentMedia back out of deletedList, so
        // a declined deletion is not reported to the caller as deleted.
        if (resultCode==RESULT_CANCELED) deletedList.remove(currentMedia);
    }

    @SuppressLint({"NewApi", "InflateParams"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share1);
        try  {
            // Assigned before anything else because the dialogs, toasts and delete calls below
            // read their Context from it.
            activityRef =new WeakReference<>(this);
            wallpaperAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            facebookAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            whatsAppAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            twitterAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            instagramAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            moreAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            deleteButton= findViewById(R.id.delete);
            homeButton= findViewById(R.id.home);

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Registers this activity with the default preferences; onSharedPreferenceChanged
            // receives each change.
            preferences.registerOnSharedPreferenceChangeListener(this);

            RelativeLayout relativeLayout = findViewById(R.id.del_lay);
            MediaItem media = Objects.requireNonNull(getIntent().getExtras()).getParcelable("media_object");

            // The preview and non-gallery shares use this Uri, parsed from the item's path string.
            // Without a "media_object" item it stays null.
            if (media!=null)mediaUri=Uri.parse(media.getPath());
            position=getIntent().getExtras().getInt("position");
            mediaList=getIntent().getParcelableArrayListExtra("media_object_paths");
            bgPosition=getIntent().getExtras().getInt("bgPos");
            fromGallery=getIntent().getExtras().getBoolean("isFrom", false);
            isGif=getIntent().getExtras().getBoolean("isGif", false);
            Bundle bundle=getIntent().getExtras();
            try {
                sourcePath=bundle.getString("path_2");
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // sourcePath is the file the GIF wallpaper path copies and, for gallery items, the
            // name that bgPosition is parsed from.
            if (sourcePath==null || sourcePath.length()==0) return;
            sourceFile = new File(sourcePath);
            if (!sourceFile.exists()) return;

             FrameLayout shareADPlaceHolder = findViewById(R.id.popup_adplaceholder);
             RelativeLayout adLay= findViewById(R.id.ad_lay);
            // The preloaded ad from the application's holder is used first. Without one, an ad is
            // loaded only when the device is online and delivered to onNativeAdLoaded. Offline,
            // the whole ad row is hidden.
            adHolder=NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().getNativeAd();
            if (adHolder!=null) nativeAd =adHolder.getNativeAd();
            if (nativeAd !=null) {
                if (adLay.getVisibility()==View.GONE)adLay.setVisibility(View.VISIBLE);
                // adView must come from the same container that showAd places, because showAd
                // binds the ad to the field.
                adViewContainer = getLayoutInflater().inflate(R.layout.ad_unified, null);
                adView= adViewContainer.findViewById(R.id.ad);
                showAd(adViewContainer,shareADPlaceHolder);
            }
            else{
                if (NetworkUtils.isOnline(getApplicationContext())){
                    NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().loadNativeAdWithCallback(getString(R.string.native_ad_unit), (ad) -> onNativeAdLoaded(shareADPlaceHolder, ad));

                }
                else adLay.setVisibility(View.GONE);
            }
            ImageView imageView=findViewById(R.id.image_content);
            if (isGif) {
                try {
                    GifDrawable gifFromUri = null;
                    try {
                        // The GIF is read through the content resolver. If that throws an
                        // IOException, the preview stays empty, but mimeType is still set to
                        // "image/gif" below.
                        gifFromUri = new GifDrawable(getContentResolver(), mediaUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (gifFromUri!=null){
                        // In the GifDrawable library, a loop count of 0 makes the animation repeat
                        // without end.
                        gifFromUri.setLoopCount(0);
                        imageView.setImageDrawable(gifFromUri);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                mimeType="image/gif";
            }
            else {
                imageView.setImageURI(mediaUri);
                mimeType="image/png";
            }
            // The delete row appears only for gallery items. INVISIBLE keeps its space in the
            // layout, so the rest of the screen does not shift.
            if (fromGallery) relativeLayout.setVisibility(View.VISIBLE);
            else relativeLayout.setVisibility(View.INVISIBLE);
            final ImageButton set_wall = findViewById(R.id.setwall);
            set_wall.setOnClickListener(v -> this.onSetWallpaperClick(set_wall,v));
            deleteButton.setOnClickListener(this::onDeleteClick);
            homeButton.setOnClickListener(this::onHomeClick);
            facebookCard = findViewById(R.id.face_book_constraint_layout);
            whatsAppCard= findViewById(R.id.whats_app_constraint_layout);
            twitterCard= findViewById(R.id.twitter_constraint_layout);
            instagramCard= findViewById(R.id.inst_constraint_layout);
            moreCard= findViewById(R.id.more_constraint_layout);
            facebookCard.setOnClickListener(this::onFacebookClick);
            whatsAppCard.setOnClickListener(this::onWhatsAppClick);
            twitterCard.setOnClickListener(this::onTwitterClick);
            instagramCard.setOnClickListener(this::onInstagramClick);
            moreCard.setOnClickListener(this::onMoreClick);
            wallpaperAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // For a GIF, the source file goes into the hidden .wallpaper folder under
                    // Pictures: through MediaStore when supportsScopedStorage is true, otherwise
                    // by a direct file copy. A worker thread then picks a background bitmap, saves
                    // it, stores its path and bgPosition in preferences, and opens the live
                    // wallpaper screen. Any other image is decoded and set as the static
                    // wallpaper.
                    try {
                        if (isGif){
                            try {
                                boolean isAndroidR= DeviceUtils.supportsScopedStorage();
                                File directory;
                                if (isAndroidR){

                                    directory= new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES),MediaPathUtils.folderName+"/.wallpaper/");
                                    directory.mkdirs();
                                    if(!directory.exists()){
                                        directory.createNewFile();
                                    }
                                    saveGifToMediaStore(activityRef.get(),sourcePath,directory);
                                }
                                else{
                                    directory= new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES),MediaPathUtils.folderName+"/.wallpaper/");
                                    directory.mkdirs();
                                    File dest= new File(directory,"wallpaper.gif");
                                    copyFile(sourceFile,dest);
                                }
                                // Decoding and saving run on a new thread, so the toast from it is
                                // posted back through runOnUiThread.
                                new Thread(() -> {
                                    String newWallpaperPath=null;
                                    try {
                                        // For items not opened from the gallery, the overlay
                                        // bitmap held statically by MainGifActivity is reused as
                                        // the background.
                                        if (!fromGallery) MediaPathUtils.backgroundBitmap = MainGifActivity.overlayBitmap;
                                        else {
                                            File picturesDir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),MediaPathUtils.folderName);
                                            picturesDir.mkdirs();
                                            String imageName = sourceFile.getName();
                                            // The regex strips only the last extension before
                                            // ".png" is appended: "a.b.gif" becomes "a.b.png". A
                                            // name with no dot keeps its whole text and simply
                                            // gains ".png".
                                            String filenameWithoutExtension = imageName.replaceFirst("[.][^.]+$", "");
                                            imageName= filenameWithoutExtension+".png";
                                            File dest= new File(picturesDir,imageName);
                                            // decodeFile returns null for a missing or undecodable
                                            // file. A null background then skips the preference
                                            // write and the wallpaper screen below.
                                            MediaPathUtils.backgroundBitmap = BitmapFactory.decodeFile(dest.getAbsolutePath());
                                            if(dest.exists()) MediaPathUtils.backgroundBitmap = BitmapFactory.decodeFile(dest.getAbsolutePath());
                                            else
                                                runOnUiThread(()-> Toast.makeText(MyShareActivity.this,"file not exist",Toast.LENGTH_SHORT).show());
                                        }
                                        // With scoped storage, the bitmap goes through MediaStore
                                        // and the stored path is resolved back from the returned
                                        // Uri. Otherwise it is written as wallpaper.png in
                                        // directory.
                                        if (DeviceUtils.supportsScopedStorage()) {
                                            Uri uri=MediaStoreHelper.saveBitmap(getApplicationContext(),MediaPathUtils.backgroundBitmap,"wallpaper");
                                            newWallpaperPath = MediaPathUtils.getPathFromUri(getApplicationContext(),uri);
                                        }
                                        else newWallpaperPath=saveBitmap(null,MediaPathUtils.backgroundBitmap, directory);
                                        // This runs after the bitmap is saved, so bgPosition
                                        // changes only for gallery items whose source file still
                                        // exists.
                                        if (fromGallery){
                                            try {
                                                File file=new File(sourcePath);
                                                if (file.exists()) {
                                                    // The second underscore-separated part of the name:
                                                    // "bg_7_12.gif" splits into "bg", "7", "12.gif" and
                                                    // gives 7. A name with no underscore, or a
                                                    // non-numeric part, throws, and the catch keeps the
                                                    // earlier value.
                                                    bgPosition = Integer.parseInt(file.getName().split("_")[1]);
                                                }
                                            }
                                            catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                        if (MediaPathUtils.backgroundBitmap!=null){
                                            SharedPreferences.Editor editor= preferences.edit();
                                            // bgImagePref receives the path saved above, which may
                                            // be null if saving failed. The frame position is
                                            // written in a second apply on the same editor.
                                            editor.putString("bgImagePref",newWallpaperPath).apply();
                                            editor.putInt(SettingsActivity.FRAME_POS_KEY,bgPosition).apply();
                                            setLiveWallpaper();
                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }).start();


                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        else{ Bitmap bitmap = ImageUtils.loadBitmap(getApplicationContext(), mediaUri);
                                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                                try {
                                    myWallpaperManager.setBitmap(bitmap);
                                    Toast.makeText(MyShareActivity.this, "Wallpaper Changed Successfully", Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    Toast.makeText(MyShareActivity.this, "An Error Occurred", Toast.LENGTH_SHORT).show();
                                }

                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            facebookAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // Each share listener first checks that its target app's package is
                        // installed; without it, only a long toast is shown. A gallery item is
                        // shared as the list entry at position, parsed as a Uri; otherwise
                        // mediaUri is shared. The type is always mimeType.
                        appInstalled = isPackageInstalled("com.facebook.katana");
                        if (appInstalled) {

                            try {
                                Intent facebookIntent = new Intent(Intent.ACTION_SEND);
                                if (fromGallery)
                                    facebookIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(position).getPath()));
                                else facebookIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                                facebookIntent.setType(mimeType);
                                facebookIntent.setPackage("com.facebook.katana");
                                // The intent is already limited to one package, but it is still
                                // wrapped in a chooser titled "Share Image".
                                startActivity(Intent.createChooser(facebookIntent, "Share Image"));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            whatsAppAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        appInstalled = isPackageInstalled("com.whatsapp");
                        if (appInstalled) {
                            Intent whatsappIntent = new Intent();
                            whatsappIntent.setAction(Intent.ACTION_SEND);
                            whatsappIntent.setPackage("com.whatsapp");
                            if (fromGallery)whatsappIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(position).getPath()));
                            else whatsappIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                            whatsappIntent.setType(mimeType);
                            // Grants the receiving app read access to the shared Uri for the
                            // duration of the share.
                            whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(whatsappIntent);

                        } else {
                            Toast.makeText(getApplicationContext(),
                                "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            twitterAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        appInstalled = isPackageInstalled("com.twitter.android");
                        if (appInstalled) {

                            try {
                                Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                                if (fromGallery) twitterIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(position).getPath()));
                                else twitterIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                                twitterIntent.setType(mimeType);
                                twitterIntent.setPackage("com.twitter.android");
                                // Started directly without a chooser, so the target app opens at
                                // once.
                                startActivity(twitterIntent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            instagramAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        appInstalled = isPackageInstalled("com.instagram.android");
                        if (appInstalled) {

                            try {
                                Intent instaIntent = new Intent();
                                instaIntent.setAction(Intent.ACTION_SEND);
                                instaIntent.setPackage("com.instagram.android");
                                if (fromGallery) instaIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(position).getPath()));
                                else instaIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                                instaIntent.setType(mimeType);
                                // Grants the receiving app read access to the shared Uri, as in
                                // the other direct shares.
                                instaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(instaIntent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            moreAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // No package is set, so the chooser lists every app that accepts this type
                        // of content.
                        Intent moreIntent = new Intent();
                        moreIntent.setAction(Intent.ACTION_SEND);
                        if (fromGallery) moreIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaList.get(position).getPath()));
                        else moreIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                        moreIntent.setType(mimeType);
                        moreIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(moreIntent, "Share Via..."));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The holder's ad is only dereferenced. pendingNativeAd, which this screen loaded,
            // gets the same cleanup call as in onNativeAdLoaded.
            adHolder = null;
            nativeAd = null;
            if (pendingNativeAd != null) {
                pendingNativeAd.destroy();
                pendingNativeAd = null;
            }
            if (adView !=null) {
                // Releases the resources the bound ad view holds; the field is then cleared so
                // nothing refers to the view afterwards.
                adView.destroy();
                adView = null;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The listener is registered in onCreate, but this callback ignores every key that changes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}

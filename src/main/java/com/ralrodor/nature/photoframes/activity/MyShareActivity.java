/*
 * Shows a finished GIF animation, given as a file path in the launching intent, and offers actions
 * on it: set it as a live wallpaper, save a copy (or delete the file when opened with the "isfrom"
 * extra), go home, or share it to other apps. Each button stores a numeric code in pendingAction
 * and starts one shared scale animation. The animation's end callback then dispatches on that
 * code, so an action runs only after its button has finished animating. The wallpaper action
 * copies the GIF, writes a PNG background into a hidden folder, stores its path and the frame
 * position in default shared preferences, and starts the live wallpaper intent for MyService.
 * Static fields here, MainGifActivity.overlayBitmap and MediaPathUtils.backgroundBitmap are shared
 * with other screens.
 */
package com.ralrodor.nature.photoframes.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ralrodor.nature.photoframes.MyService;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.activities.SettingsActivity;
import com.ralrodor.nature.photoframes.ads.AdManager;
import network.NetworkUtils;
import com.ralrodor.nature.photoframes.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MyShareActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  SharedPreferences preferences;

  /**
   * Frame position of the current animation, read from the "bgPos" extra. Being static, it is
   * readable from other classes, and in delete mode the wallpaper action can overwrite it with the
   * position parsed from the file name.
   */
  public static int bgPosition = 0;
  ImageView facebookView;
  ImageView whatsappView;
  ImageView twitterView;
  ImageView instagramView;
  ImageView moreView;
  private String filePath;
  private Animation scaleAnimation;
  private File sourceFile;
  private ImageButton deleteButton;
  /**
   * Code of the last tapped button, from 1 to 8, read in the scale animation's end callback.
   * Because every button shares one Animation object, the callback runs whatever code the latest
   * tap set.
   */
  private int pendingAction;
  private String mimeType;
  private UnifiedNativeAd nativeAd;
  /**
   * False when showing a fresh animation (save mode), true when opened with "isfrom" on an already
   * saved file (delete mode). It also decides where the wallpaper action gets its background
   * bitmap.
   */
  private boolean isFrom = false;
  /**
   * Reset to false in each onCreate and set to true after the confirm dialog removes the file, so
   * other classes can check it statically.
   */
  public static boolean deleted = false;
  private File fileToDelete;
  private Dialog confirmDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.share1);
    overridePendingTransition(R.anim.left_in, R.anim.right_out);
    Animation alphaAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
        R.anim.my_new_alpha);
    deleted = false;
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    preferences.registerOnSharedPreferenceChangeListener(this);

    scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
    // The launching intent must carry extras, because getExtras() is dereferenced directly; a
    // missing "bgPos" key yields 0.
    bgPosition = getIntent().getExtras().getInt("bgPos");


    Bundle extras = getIntent().getExtras();
    isFrom = extras.getBoolean("isfrom", false);

    deleteButton = (ImageButton) findViewById(R.id.delete);

    TextView actionLabel = findViewById(R.id.tv_app_name3);

    // Save mode shows a save icon with a fading alpha animation, and delete mode shows a delete
    // icon. The same button and action code 2 serve both modes, and the branch is taken again in
    // the animation callback.
    if (!isFrom) {
      actionLabel.setText("Save");
      deleteButton.setImageResource(R.drawable.ic_save);
      deleteButton.startAnimation(alphaAnimation);
    } else {
      actionLabel.setText("Delete");
      deleteButton.setImageResource(R.drawable.ic_delete);

    }

    try {
      filePath = extras.getString("path_2");

    } catch (Exception e) {
      e.printStackTrace();
    }

    // Without a path, onCreate stops here: no button gets a listener and no ad is shown.
    if (filePath == null || filePath.length() == 0) {
      return;
    }
    GifImageView gifImage = (GifImageView) findViewById(R.id.image_content);

    try {
      // GifDrawable decodes the file directly, and a loop count of 0 makes it repeat endlessly. A
      // decode failure is only logged, so the view stays empty while setup continues.
      GifDrawable gif = new GifDrawable(filePath);
      gif.setLoopCount(0);
      gifImage.setImageDrawable(gif);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Every share intent below sends the file under this MIME type.
    mimeType = "image/gif";
    FrameLayout adPlaceholder = findViewById(R.id.popup_adplaceholder);
    RelativeLayout ad_lay = findViewById(R.id.ad_lay);
    TextView loading = findViewById(R.id.loading);
    AdManager adManager = AdManager.getInstance();

    // The newest cached native ad is the last element of the shared list, and it is preferred over
    // loading a new one.
    if (AdManager.nativeAdList != null && AdManager.nativeAdList.size() > 0) {
      nativeAd = AdManager.nativeAdList.get(AdManager.nativeAdList.size() - 1);
    }
    // A cached ad is shown first. A new one loads only while online, and otherwise the ad area is
    // hidden.
    if (nativeAd != null) {
      if (ad_lay.getVisibility() == View.GONE) {
        ad_lay.setVisibility(View.VISIBLE);
      }
      adManager.showNativeAd(getApplicationContext(), adPlaceholder, loading, nativeAd);
    } else if (NetworkUtils.isOnline(getApplicationContext())) {
      if (ad_lay.getVisibility() == View.GONE) {
        ad_lay.setVisibility(View.VISIBLE);
      }
      nativeAd = adManager.loadNativeAd(getApplicationContext(), adPlaceholder, loading);
    } else {
      ad_lay.setVisibility(View.GONE);
    }


    // If the file no longer exists, onCreate ends before the dialog and the button listeners are
    // set up, so taps then do nothing.
    sourceFile = new File(filePath);

    if (!sourceFile.exists()) {
      return;
    }

    //custom alert
    confirmDialog = new Dialog(this, R.style.DialogSlideAnimationTopDown);
    //without title
    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The confirm dialog is built once here and is only shown by action 2 in delete mode; its
    // window background is made transparent so the inflated layout draws its own shape.
    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View dialogView = li.inflate(R.layout.alert_dialog, null);
    confirmDialog.setContentView(dialogView);
    confirmDialog.setCancelable(true);
    if (confirmDialog.getWindow() != null) {
      confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      confirmDialog.getWindow().setGravity(Gravity.CENTER);
    }

    Button btn_no = dialogView.findViewById(R.id.no);
    Button btn_yes = dialogView.findViewById(R.id.yes);

    btn_no.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        confirmDialog.cancel();
      }
    });

    btn_yes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // On confirm, the file is removed, and the launching intent itself, with "deleted_path"
        // added, is returned as RESULT_OK data so the caller learns which path went away.
        fileToDelete = new File(filePath);

        if (!fileToDelete.exists()) {

          return;
        }

        removeFile(filePath);

        Intent returnIntent = getIntent();
        returnIntent.putExtra("deleted_path", filePath);
        setResult(Activity.RESULT_OK, returnIntent);
        deleted = true;

        finish();
        confirmDialog.cancel();
      }
    });


    // Each tap's work happens here, after the scale animation ends, with the action chosen by
    // pendingAction.
    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {

        switch (pendingAction) {

          case 1:// 1 for wallpaper
            // Case 1 copies the GIF to wallpaper.gif in a hidden .wallpaper folder in external
            // storage, overwriting any earlier copy, before the background thread starts.
            File baseWallpaperDir = new File(Environment.getExternalStorageDirectory().toString()
                + "/" + MediaPathUtils.folderName + "/.wallpaper/");
            baseWallpaperDir.mkdirs();
            File file = new File(baseWallpaperDir, "wallpaper.gif");
            try {
              copyFile(sourceFile, file);

              // Bitmap decoding, PNG writing and the preference updates run on a new thread. The
              // toast is posted back through runOnUiThread because toasts must be shown from the
              // UI thread.
              new Thread(new Runnable() {
                public void run() {
                  try {

                    // Save mode reuses the in-memory overlay bitmap from MainGifActivity. Delete
                    // mode loads the PNG saved beside the GIF under the same base name; for
                    // example, waterfall_3_42.gif needs waterfall_3_42.png.
                    if (!isFrom) {
                      MediaPathUtils.backgroundBitmap = MainGifActivity.overlayBitmap;

                    } else {

                      File imgDir = new File(Environment.getExternalStorageDirectory() + "/"
                          + MediaPathUtils.folderName);
                      imgDir.mkdirs();
                      // The pattern removes the last dot and the non-dot characters after it, so
                      // a.b.gif becomes a.b and only the final extension is replaced.
                      String imgName = sourceFile.getName().replaceFirst("[.][^.]+$", "");
                      imgName = imgName + ".png";
                      File pngFile = new File(imgDir, imgName);
                      if (pngFile.exists()) {
                        MediaPathUtils.backgroundBitmap = BitmapFactory.decodeFile(pngFile.getAbsolutePath());

                      } else {
                        runOnUiThread(new Runnable() {
                          public void run() {
                            Toast.makeText(MyShareActivity.this, "file not exist", Toast.LENGTH_SHORT).show();
                          }
                        });
                        return;
                      }

                    }
                    // Writes the background as wallpaper.png in the .wallpaper folder and returns
                    // its absolute path, or null if the write threw.
                    String backgroundImagePath = saveBitmap(null, MediaPathUtils.backgroundBitmap, baseWallpaperDir);

                    if (isFrom) {
                      try {
                        File lastfile = new File(filePath);
                        if (lastfile.exists()) {
                          // Saved names follow waterfall_<position>_<number>, so the second
                          // underscore-separated part is the position; waterfall_3_42.gif yields
                          // 3. A name that does not fit throws, the error is only logged, and the
                          // earlier value is kept.
                          bgPosition = Integer.parseInt(lastfile.getName().split("_")[1]);

                        }

                      } catch (Exception e) {
                        e.printStackTrace();
                      }

                    }

                    // The stored path, the position and the wallpaper intent all depend on a
                    // bitmap being present; apply() writes each value asynchronously.
                    if (MediaPathUtils.backgroundBitmap != null) {

                      SharedPreferences.Editor editor = preferences.edit();
                      editor.putString("bgImagePref", backgroundImagePath).apply();
                      editor.putInt(SettingsActivity.FRAME_POS_KEY, bgPosition).apply();

                      setLiveWallpaper();

                    }

                  } catch (Exception e1) {
                    e1.printStackTrace();
                  }

                }
              }).start();


            } catch (Exception e) {
              e.printStackTrace();


            }
            break;

          case 2:// 2 for saving
            // Case 2 saves a copy in save mode and opens the delete confirmation in delete mode.
            if (!isFrom) {

              if (alreadySaved) {

                Toast.makeText(MyShareActivity.this, "Already saved..!", Toast.LENGTH_SHORT).show();
              } else {
                File source = new File(filePath);
                if (!source.exists()) {

                  return;
                }

                // A random number from 0 to 9999 keeps repeated saves of the same position apart:
                // position 3 with a draw of 42 gives waterfall_3_42. If the same number comes up
                // again, the earlier files under that name are overwritten.
                int number = new Random().nextInt(10000);
                String gifName = "waterfall_" + bgPosition + "_" + number;

                File imgDir = new File(Environment.getExternalStorageDirectory() + "/"
                    + MediaPathUtils.folderName + "/");
                imgDir.mkdirs();
                File tmp = new File(Environment.getExternalStorageDirectory() + "/" + MediaPathUtils.folderName);
                tmp.mkdirs();
                File outputgif = new File(imgDir, gifName + ".gif");
                // The PNG next to the GIF is the file the wallpaper action reads back in delete
                // mode, so both must share the base name.
                File outputpng = new File(tmp, gifName + ".png");

                // The GIF copy goes ahead whatever this PNG write returns.
                saveBitmapAsPng(outputpng);

                try {
                  if (!outputgif.exists()) {
                    outputgif.createNewFile();
                  }
                  copyAnimationFile(getApplicationContext(), source, outputgif);
                  // Set only after the copy succeeds, so a save that fails with an IOException can
                  // be tried again.
                  alreadySaved = true;

                } catch (IOException e) {
                  e.printStackTrace();
                }


              }

            } else {

              confirmDialog.show();

            }

            break;
          case 3://3 to home
            // Case 3 returns to the launcher screen; CLEAR_TOP together with SINGLE_TOP reuses an
            // existing instance and closes the screens stacked above it.
            Intent main = new Intent(MyShareActivity.this.getApplicationContext(), com.ralrodor.nature.photoframes.activities.LauncherActivity.class);

            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            MyShareActivity.this.startActivity(main);
            break;
          // Cases 4 to 7 each target one app by package name: they show a toast if that app is not
          // installed, and otherwise send the file to it with ACTION_SEND.
          case 4:// 4 for facebook
          {
            if (!isPackageInstalled("com.facebook.katana")) {
              Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();

            } else {
              try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                shareIntent.setType(mimeType);
                shareIntent.setPackage("com.facebook.katana");
                startActivity(shareIntent);
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          }

          break;
          case 5:// 5 for whatsapp
          {
            if (!isPackageInstalled("com.whatsapp")) {
              Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();

            } else {

              try {
                Uri uri = getShareUri();
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setPackage("com.whatsapp");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType(mimeType);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open a FileProvider
                // content URI that it could not read otherwise.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(share);

              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          }
          break;
          case 6:// 6 for twitter
            if (!isPackageInstalled("com.twitter.android")) {
              Toast.makeText(getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
            } else {
              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
              shareIntent.setType(mimeType);
              shareIntent.setPackage("com.twitter.android");
              startActivity(shareIntent);
            }
            break;
          case 7:// 7 for instagram
          {
            if (!isPackageInstalled("com.instagram.android")) {
              Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
            } else {
              try {
                Uri uri = getShareUri();
                Intent insIntent = new Intent();
                insIntent.setAction(Intent.ACTION_SEND);
                insIntent.setPackage("com.instagram.android");
                insIntent.putExtra(Intent.EXTRA_STREAM, uri);
                insIntent.setType(mimeType);
                insIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(insIntent);
              } catch (Exception e) {
                e.printStackTrace();
              }

            }

          }

          break;
          case 8: // 8 for sharing
          {
            // Case 8 lets the user pick any app that accepts the file through the system chooser.
            Uri uri = getShareUri();
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType(mimeType);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(share, "Sending email..."));
            break;

          }
        }

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    ImageButton home = (ImageButton) findViewById(R.id.home);
    ImageButton setwall = (ImageButton) findViewById(R.id.setwall);

    setwall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 1;

        setwall.startAnimation(scaleAnimation);

      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 2;
        deleteButton.startAnimation(scaleAnimation);

      }
    });

    home.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 3;
        home.startAnimation(scaleAnimation);

      }
    });

    facebookView = (ImageView) findViewById(R.id.facebook);
    whatsappView = (ImageView) findViewById(R.id.whatsapp);
    twitterView = (ImageView) findViewById(R.id.twitter);
    instagramView = (ImageView) findViewById(R.id.instagram);
    moreView = (ImageView) findViewById(R.id.more);


    facebookView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 4;
        facebookView.startAnimation(scaleAnimation);

      }
    });
    whatsappView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 5;
        whatsappView.startAnimation(scaleAnimation);

      }
    });

    twitterView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 6;
        twitterView.startAnimation(scaleAnimation);

      }
    });

    instagramView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 7;
        instagramView.startAnimation(scaleAnimation);

      }
    });

    moreView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 8;
        moreView.startAnimation(scaleAnimation);

      }
    });

    // Empties the StringUtil temp directory on every creation. Only direct entries are deleted, so
    // a subfolder that is not empty stays in place.
    File appDir = new File(StringUtil.getTempDirPath());

    if (appDir.isDirectory()) {

      String[] children = appDir.list();
      for (String childName : children) {
        File file1 = new File(appDir, childName);
        file1.delete();
      }
    }

    // Asks the media scanner to index the shown file so gallery apps can list it.
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    mediaScanIntent.setData(Uri.fromFile(new File(filePath)));
    this.sendBroadcast(mediaScanIntent);

  }

  /**
   * Per-instance flag that blocks a second save from this screen; it resets only when a new
   * activity instance is created.
   */
  boolean alreadySaved = false;

  /**
   * Writes MainGifActivity.overlayBitmap as a lossless PNG (the quality of 100 does not matter for
   * PNG) after deleting any old file. Returns true once written, and false on any exception,
   * including a null bitmap.
   */
  private boolean saveBitmapAsPng(File outputpng) {

    try {

      if (outputpng.exists()) {
        outputpng.delete();
      }
      try (FileOutputStream out = new FileOutputStream(outputpng)) {
        MainGifActivity.overlayBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        return true;

      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Performs the same channel copy as copyFile, then shows a success toast with the given context,
   * so it must be called on the UI thread. I/O errors reach the caller after both channels are
   * closed.
   */
  public static boolean copyAnimationFile(Context context, File sourceFile, File destFile) throws IOException {

    if (!destFile.exists()) {
      destFile.createNewFile();
    }

    FileChannel source = null;
    FileChannel destination = null;

    try {
      source = new FileInputStream(sourceFile).getChannel();
      destination = new FileOutputStream(destFile).getChannel();
      destination.transferFrom(source, 0, source.size());
      Toast.makeText(context, "Animation saved successfully", Toast.LENGTH_LONG).show();

    } finally {
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
    return true;
  }

  /**
   * Writes bm as a PNG into base_dir under fname, which defaults to wallpaper.png, and returns the
   * absolute path. It returns null if any step throws, for example when bm is null.
   */
  protected String saveBitmap(String fname, Bitmap bm, File base_dir) {
    String backgroundImagePath = null;
    try {

      if (fname == null) {
        fname = "wallpaper.png";
      }

      File file = new File(base_dir, fname);

      if (file.exists()) {
        file.delete();
      }
      try (FileOutputStream out = new FileOutputStream(file)) {
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        backgroundImagePath = file.getAbsolutePath();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return backgroundImagePath;
  }

  /**
   * From API 16 the intent names MyService through its package and canonical class name, so the
   * system opens that wallpaper directly. Older versions get the general live wallpaper chooser,
   * shown together with a centered custom toast.
   */
  private void setLiveWallpaper() {

    Intent intent = new Intent();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

      intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
      String packageName = MyService.class.getPackage().getName();
      String className = MyService.class.getCanonicalName();

      ComponentName componentName = new ComponentName(packageName, className);
      intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
    } else {

      intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
      LayoutInflater inflater = getLayoutInflater();
      View layout = inflater.inflate(R.layout.my_toast,
          (ViewGroup) findViewById(R.id.custom_toast_layout));
      Toast toast = new Toast(getApplicationContext());
      toast.setDuration(Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
      toast.setView(layout);
      toast.show();

    }

    startActivityForResult(intent, 0);
  }

  /**
   * Copies the whole file with FileChannel.transferFrom, truncating destFile first. The finally
   * block closes both channels even when the copy throws, and the exception then reaches the
   * caller.
   */
  public static boolean copyFile(File sourceFile, File destFile) throws IOException {

    if (!destFile.exists()) {
      destFile.createNewFile();
    }

    FileChannel source = null;
    FileChannel destination = null;

    try {
      source = new FileInputStream(sourceFile).getChannel();
      destination = new FileOutputStream(destFile).getChannel();
      destination.transferFrom(source, 0, source.size());
    } finally {
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // The toolbar up button acts like back, so it also goes through the reset in onBackPressed.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  private void removeFile(String path) {

    File myFile = new File(path);
    if (myFile.exists()) {
      try {
        myFile.delete();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

  }

  /**
   * From API 23 the file is wrapped in a FileProvider content URI whose authority comes from
   * R.string.provider; earlier versions use a plain file URI. If the file is missing it returns
   * null, and the share intents then carry a null stream.
   */
  private Uri getShareUri() {
    File shareFile = new File(filePath);

    if (shareFile.exists()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return FileProvider.getUriForFile(this, getString(R.string.provider), shareFile);
      } else {
        return Uri.fromFile(shareFile);
      }
    }
    return null;
  }

  /**
   * Looks the package up in PackageManager; a NameNotFoundException is the only sign that the
   * package is absent.
   */
  private boolean isPackageInstalled(String packagename) {
    PackageManager pm = getPackageManager();
    try {
      pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }


  @Override
  public void onBackPressed() {

    // Clears MainGifActivity's static returnedFromCrop flag before the default back handling
    // finishes this screen with the same slide transition used on entry.
    MainGifActivity.returnedFromCrop = false;
    overridePendingTransition(R.anim.left_in, R.anim.right_out);
    super.onBackPressed();
  }


}

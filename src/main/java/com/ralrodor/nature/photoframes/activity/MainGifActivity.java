/*
 * Builds an animated GIF from a user photo placed over an animated background. After the first
 * layout it decodes the photo path from the intent extras, scales and centres it to the canvas
 * size, and opens a rectangle or shape crop screen; crops and stickers that come back are added as
 * EditableImageView layers on mainLayout. Every bottom-row button only records selectedTool and
 * plays buttonAnim, whose end listener runs the chosen action: background picker, photo crop,
 * sticker picker, feather panel or export. Feathering redraws the selected layer's cut-out with a
 * blurred alpha mask, and OK saves its cropped PNG, original PNG and a JSON state under the app
 * folder on external storage. Export snapshots mainLayout once and draws it over each frame of the
 * set matching backgroundIndex, encoding on a worker thread before opening the share screen.
 */
package com.ralrodor.nature.photoframes.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.CircleProgressBar;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.StickersActivity;
import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;
import com.ralrodor.nature.photoframes.activities.CropWithShapeActivity;
import com.ralrodor.nature.photoframes.activities.Crop_Activity;
import com.ralrodor.nature.photoframes.activities.WallpaperActivity;
import com.ralrodor.nature.photoframes.ads.AdsImplementation;
import com.ralrodor.nature.photoframes.model.ProjectState;
import com.ralrodor.nature.photoframes.util.FileStore;
import com.ralrodor.nature.photoframes.GifEncoder;
import com.ralrodor.nature.photoframes.views.EditableImageView;
import com.ralrodor.nature.photoframes.views.EditableImageView.OperationListener;
import com.ralrodor.nature.photoframes.views.SomeView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

public class MainGifActivity extends Activity {

	/**
	 * Set when a crop result with request code 2 arrives; onResume checks it before reapplying the
	 * background.
	 */
	public static boolean returnedFromCrop = false;
	/**
	 * Snapshot of mainLayout taken by exportGif on the UI thread, then scaled over every frame by
	 * encodeGif on the worker thread.
	 */
	public static Bitmap overlayBitmap;

	public RelativeLayout mainLayout;
	private LinearLayout loadingLayout;

	private LinearLayout buttonsLayout;
	private LinearLayout featherSeekbarLayout;
	private SeekBar featherSeekBar;

	/*
	 * Activity variables
	 */

	public SharedPreferences prefs;
	ArrayList<Bitmap> frames;
	public AnimationDrawable backgroundAnimation;
	private Gson gson;
	private FileStore fileStore;

	private ImageButton photoButton;
	private ImageButton backgroundButton;
	private ImageButton stickerButton;
	private ImageButton doneButton;
	private CircleProgressBar progressBar;
	private RelativeLayout indicatorLayout;
	ImageButton cancelButton;

	/*
	 * Popup animations
	 */
	public Animation slideOutAnim;
	Animation slideUpAnim;
	Animation buttonAnim;
	private Animation fadeInAnim, fadeOutAnim;

	Animation slideLayoutUpAnim;
	public static Animation slideDownAnim;

	/**
	 * Read by the buttonAnim end listener: 0 opens the background picker, 1 the photo crop, 2 the
	 * sticker picker, 3 the feather panel, 4 starts the export.
	 */
	private int selectedTool;
	/**
	 * Index into backgroundResources and also the key encodeGif uses to choose a frame set, so the
	 * on-screen background and the exported frames stay paired.
	 */
	public int backgroundIndex = 0;
	Canvas scratchCanvas = null;

	/**
	 * Taken from the "manualacrop" extra; true opens the rectangle crop screen after the first
	 * layout, false the shape crop screen.
	 */
	private boolean manualCrop;

	/**
	 * sourceBitmap first holds the decoded photo and is then replaced by its scaled copy;
	 * lastSourceBitmap keeps that scaled copy once setup ends.
	 */
	public static Bitmap sourceBitmap, lastSourceBitmap;
	/**
	 * The scaled photo centred on a transparent bitmap the size of canvasLayout.
	 */
	public static Bitmap canvasBitmap;
	/**
	 * Measured from canvasLayout in the first global layout pass; exported GIF frames are half of
	 * each side.
	 */
	public static int canvasWidth, canvasHeight;
	private BitmapFactory.Options decodeOptions;

	/**
	 * Layer currently in edit mode; applyBlur, the feather panel, the OK button and
	 * saveCroppedImage all act on it.
	 */
	private EditableImageView selectedView;
	/**
	 * Every layer added to mainLayout, photos and stickers alike.
	 */
	private ArrayList<EditableImageView> stickerViews;
	/**
	 * Only photo layers from crop results with request codes 2 and 65675; the feather tool refuses
	 * to open while this list is empty.
	 */
	private ArrayList<EditableImageView> featherViews;
	private ImageButton featherButton;

	/**
	 * Last feather seek bar value, copied into the selected layer's blur when OK is pressed.
	 */
	public static int featherProgress = 0;
	/**
	 * Frames encoded so far; the done button resets it to 0 and encodeGif adds one per frame.
	 */
	private int progress = 0;
	/**
	 * True while the export task runs; onBackPressed ignores back presses meanwhile.
	 */
	public static boolean busy = false;
	private Intent cropIntent;
	private Intent cropShapeIntent;
	/**
	 * Values stored in pendingState so that back reopens the matching crop screen.
	 */
	private int stateCropRect = 9;
	private int stateCropShape = 10;
	/**
	 * Written by fitSize as its result.
	 */
	public static float scaledWidth, scaledHeight;
	public static float viewWidth, viewHeight;

	/**
	 * Tells onBackPressed which panel or screen a back press should unwind; 0 means the default
	 * back action.
	 */
	public static int pendingState = 0;
	String imagePath = "";
	int stateEdit = 2;
	int stateNone = 3;
	int stateFeatherPanel = 4;
	ImageView transparentLayer;
	public RelativeLayout canvasLayout;
	public ImageView backgroundView;
	/**
	 * Stops exportGif from starting a second export before the first one has finished.
	 */
	private boolean saving;

	int rotation;

	/**
	 * Indexed by setBackground, which casts each background to AnimationDrawable, so each entry
	 * must be an animation drawable; valid indexes are 0 to 11.
	 */
	private int[] backgroundResources = {

			R.drawable.cc, R.drawable.bb, R.drawable.aa, R.drawable.ff_3,

			R.drawable.dd, R.drawable.ee, R.drawable.hh_5, R.drawable.ii_8,

			R.drawable.jj, R.drawable.kk, R.drawable.ll, R.drawable.mm };

	/**
	 * Frame resources for the exported GIF, set N used for backgroundIndex N-1. Most sets have 8
	 * frames; set 5 has 6 and sets 11 and 12 have 5, so those GIFs are shorter.
	 */
	public int[] framesSet1 = { R.drawable.gif1_1, R.drawable.gif1_2,
			R.drawable.gif1_3, R.drawable.gif1_4, R.drawable.gif1_5,
			R.drawable.gif1_6, R.drawable.gif1_7, R.drawable.gif1_8 };

	public int[] framesSet2 = { R.drawable.gif2_1, R.drawable.gif2_2,
			R.drawable.gif2_3, R.drawable.gif2_4, R.drawable.gif2_5,
			R.drawable.gif2_6, R.drawable.gif2_7, R.drawable.gif2_8 };

	public int[] framesSet3 = { R.drawable.gif3_1, R.drawable.gif3_2,
			R.drawable.gif3_3, R.drawable.gif3_4, R.drawable.gif3_5,
			R.drawable.gif3_6, R.drawable.gif3_7, R.drawable.gif3_8 };

	public int[] framesSet4 = { R.drawable.gif4_1, R.drawable.gif4_2,
			R.drawable.gif4_3, R.drawable.gif4_4, R.drawable.gif4_5,
			R.drawable.gif4_6, R.drawable.gif4_7, R.drawable.gif4_8 };

	public int[] framesSet5 = { R.drawable.gif5_1, R.drawable.gif5_2,
			R.drawable.gif5_3, R.drawable.gif5_4, R.drawable.gif5_5,
			R.drawable.gif5_6 };

	public int[] framesSet6 = { R.drawable.gif6_1, R.drawable.gif6_2,
			R.drawable.gif6_3, R.drawable.gif6_4, R.drawable.gif6_5,
			R.drawable.gif6_6, R.drawable.gif6_7, R.drawable.gif6_8 };

	public int[] framesSet7 = { R.drawable.gif7_1, R.drawable.gif7_2,
			R.drawable.gif7_3, R.drawable.gif7_4, R.drawable.gif7_5,
			R.drawable.gif7_6, R.drawable.gif7_7, R.drawable.gif7_8 };

	public int[] framesSet8 = { R.drawable.gif8_1, R.drawable.gif8_2,
			R.drawable.gif8_3, R.drawable.gif8_4, R.drawable.gif8_5,
			R.drawable.gif8_6, R.drawable.gif8_7, R.drawable.gif8_8 };

	public int[] framesSet9 = { R.drawable.gif9_1, R.drawable.gif9_2,
			R.drawable.gif9_3, R.drawable.gif9_4, R.drawable.gif9_5,
			R.drawable.gif9_6, R.drawable.gif9_7, R.drawable.gif9_8 };

	public int[] framesSet10 = { R.drawable.gif10_1, R.drawable.gif10_2,
			R.drawable.gif10_3, R.drawable.gif10_4, R.drawable.gif10_5,
			R.drawable.gif10_6, R.drawable.gif10_7, R.drawable.gif10_8 };

	public int[] framesSet11 = { R.drawable.gif11_1, R.drawable.gif11_2,
			R.drawable.gif11_3, R.drawable.gif11_4, R.drawable.gif11_5 };

	public int[] framesSet12 = { R.drawable.gif12_1, R.drawable.gif12_2,
			R.drawable.gif12_3, R.drawable.gif12_4, R.drawable.gif12_5 };

	/**
	 * Rebuilds the selected photo's cropped bitmap from its original, with edges softened by
	 * `radius`. A value of 0 returns without redrawing, so the view keeps its last cropped
	 * bitmap.
	 */
	void applyBlur(int radius) {
		if (radius == 0 || selectedView == null || selectedView.originalBitmap == null) {
			return;
		}
		// Output matches the original's size so the outline points, given in original coordinates,
		// line up.
		Bitmap bitmap = Bitmap.createBitmap(selectedView.originalBitmap.getWidth(),
				selectedView.originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Matrix matrix = new Matrix();

		// Mirrors everything drawn afterwards about the vertical centre so the mask and the bitmap
		// both match a flipped layer; on a 200 px wide bitmap x = 30 lands at x = 170.
		if (selectedView.isFlipped()) {
			matrix.postScale(-1, 1, tempCanvas.getWidth() / 2,
					tempCanvas.getHeight() / 2);
			tempCanvas.setMatrix(matrix);
		}
		paint.setAntiAlias(true);
		// NORMAL blurs both sides of the shape's edge by the radius, so a larger radius gives a
		// wider soft border.
		BlurMaskFilter filter = new BlurMaskFilter(radius,
				BlurMaskFilter.Blur.NORMAL);
		paint.setMaskFilter(filter);
		// outline of the cut-out shape, or the whole image when there is none
		Path outline = new Path();
		int started = 0;
		if (selectedView.points.size() > 0) {
			for (Point point : selectedView.points) {
				// The first point starts the path and each later point adds a straight edge to it.
				if (started == 0) {
					outline.moveTo(point.x, point.y);
					started = 1;
				} else {
					outline.lineTo(point.x, point.y);
				}
			}
			outline.close();
		} else {
			outline.moveTo(0, 0);
			outline.lineTo(tempCanvas.getWidth(), 0);
			outline.lineTo(tempCanvas.getWidth(), tempCanvas.getHeight());
			outline.lineTo(0, tempCanvas.getHeight());
			outline.close();
		}
		// The blurred, filled outline acts as an alpha mask: opaque inside, fading out at the
		// edge.
		tempCanvas.drawPath(outline, paint);
		// SRC_IN keeps the original's pixels only where the mask already has alpha, scaled by that
		// alpha, so the photo takes on the soft-edged shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		tempCanvas.drawBitmap(selectedView.originalBitmap, 0, 0, paint);
		// Replaces the displayed bitmap only; the original stays untouched so each new radius
		// starts again from it.
		selectedView.setCropped(bitmap);
		selectedView.invalidate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Hides the export progress indicator when the activity becomes visible again, for example
		// on return from the share screen.
		if (indicatorLayout != null) {
			indicatorLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gif_layout);
		prefs = PreferenceManager.getDefaultSharedPreferences(MainGifActivity.this);
		// Resets the background picker's selection so it starts at the first background.
		WallpaperActivity.selectedPosition = 0;
		// backgroundView is only assigned further down, so setBackground's null check makes this
		// call return at once; onResume applies the first background.
		setBackground(0);
		indicatorLayout = (RelativeLayout) findViewById(R.id.seekbar_indicator);

		featherButton = (ImageButton) findViewById(R.id.feather1);
		// The layout, shared with the program's editor, hides it: only this editor feathers.
		featherButton.setVisibility(View.VISIBLE);
		photoButton = (ImageButton) findViewById(R.id.select_photo1);
		backgroundButton = (ImageButton) findViewById(R.id.select_bg1);
		stickerButton = (ImageButton) findViewById(R.id.sticker_select1);
		doneButton = (ImageButton) findViewById(R.id.check_done);

		busy = false;

		progressBar = (CircleProgressBar) findViewById(R.id.sbId);
		progressBar.setRadius(8);

		// Returning true consumes every touch before the bar's own touch handling runs.
		progressBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		frames = new ArrayList<Bitmap>();
		gson = new Gson();
		fileStore = new FileStore(getApplicationContext());

		loadingLayout = (LinearLayout) findViewById(R.id.loading);
		backgroundView = (ImageView) findViewById(R.id.background_imageview);
		mainLayout = (RelativeLayout) findViewById(R.id.mainRelative);
		canvasLayout = (RelativeLayout) findViewById(R.id.mainRelative1);

		stickerViews = new ArrayList<EditableImageView>();
		featherViews = new ArrayList<EditableImageView>();

		transparentLayer = (ImageView) findViewById(R.id.transparent_layout);

		slideOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.left_out);
		slideLayoutUpAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_layout_up);
		slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_layout_down);
		slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttons);

		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		featherSeekbarLayout = (LinearLayout) findViewById(R.id.feather_seekbar_layout);

		// Holds the uncropped originals that saveCroppedImage writes and that crop results with
		// request code 2 read back.
		new File(Environment.getExternalStorageDirectory().toString() + "/"
				+ (MediaPathUtils.folderName) + "/.original/").mkdirs();

		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tool's action runs only when buttonAnim ends, in its listener, and
				// selectedTool records which one to run.
				photoButton.startAnimation(buttonAnim);
				selectedTool = 1;

			}
		});

		stickerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stickerButton.startAnimation(buttonAnim);
				selectedTool = 2;
			}
		});

		backgroundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backgroundButton.startAnimation(buttonAnim);
				selectedTool = 0;
			}
		});

		featherButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				featherButton.startAnimation(buttonAnim);
				selectedTool = 3;
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Takes the layer out of edit mode before the export snapshot is taken once the
				// animation ends.
				if (selectedView != null) {
					selectedView.setInEdit(false);
				}
				if (featherSeekbarLayout.getVisibility() == View.VISIBLE) {
					featherSeekbarLayout.startAnimation(slideDownAnim);
					featherSeekbarLayout.setVisibility(View.INVISIBLE);
				}
				if (buttonsLayout.getVisibility() == View.INVISIBLE) {
					buttonsLayout.startAnimation(fadeInAnim);
					buttonsLayout.setVisibility(View.VISIBLE);
				}
				// encodeGif counts up from the current progress value, so it has to start from 0.
				progress = 0;
				progressBar.setProgress(progress);
				selectedTool = 4;
				doneButton.startAnimation(buttonAnim);

			}
		});

		scratchCanvas = new Canvas();
		cancelButton = (ImageButton) findViewById(R.id.cancell);
		Button okButton = (Button) findViewById(R.id.okk);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the layer to its saved blur. applyBlur(0) returns without redrawing, so
				// a layer with no saved blur is redrawn with radius 1 to undo the preview.
				if (selectedView != null) {
					if (selectedView.blur == 0) {
						applyBlur(1);
					} else {
						applyBlur(selectedView.blur);
					}
				}
				featherSeekbarLayout.startAnimation(slideDownAnim);
				featherSeekbarLayout.setVisibility(View.INVISIBLE);
				if (buttonsLayout.getVisibility() == View.INVISIBLE) {
					buttonsLayout.startAnimation(fadeInAnim);
					buttonsLayout.setVisibility(View.VISIBLE);
				}

				pendingState = 0;
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.VISIBLE);
				backgroundView.setVisibility(View.VISIBLE);
				featherSeekbarLayout.startAnimation(slideDownAnim);
				featherSeekbarLayout.setVisibility(View.INVISIBLE);
				pendingState = 0;

				// Commits the previewed radius to the layer, then saves the layer's images and
				// state off the UI thread while the loading view covers the screen.
				if (selectedView != null) {
					selectedView.blur = featherProgress;
					new AsyncTask<String, Void, String>() {

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected String doInBackground(String... param) {
							saveCroppedImage();
							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							loadingLayout.setVisibility(View.GONE);
							featherSeekbarLayout.setVisibility(View.INVISIBLE);
							if (buttonsLayout.getVisibility() == View.INVISIBLE) {
								buttonsLayout.startAnimation(fadeInAnim);
								buttonsLayout.setVisibility(View.VISIBLE);
							}
						}

					}.execute();
				}
			}
		});
		backgroundView.setVisibility(View.VISIBLE);

		featherSeekBar = (SeekBar) findViewById(R.id.feather_seekbar);
		featherSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							int progress, boolean fromUser) {
						// Runs on every change, including setProgress calls from code, so the
						// layer is re-blurred live; the seek bar is read directly instead of using
						// the callback's progress argument.
						featherProgress = featherSeekBar.getProgress();
						applyBlur(featherSeekBar.getProgress());
					}
				});

		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Once attached, both views return the window's shared ViewTreeObserver,
						// so this removes the listener and the setup below runs only once.
						canvasLayout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

						// Measured sizes are known only after layout, which is why the photo setup
						// lives in this listener.
						canvasWidth = canvasLayout.getMeasuredWidth();
						canvasHeight = canvasLayout.getMeasuredHeight();

						viewWidth = canvasWidth;
						viewHeight = canvasHeight;

						Bundle bundle = getIntent().getExtras();
						float width = 0;
						float height = 0;
						int isFrom = bundle.getInt("isfrom");
						manualCrop = bundle.getBoolean("manualacrop");

						// Gallery path: the photo's size is read without decoding pixels first, to
						// pick a sample size for images longer than 3320 px.
						if (isFrom == 1) {

							imagePath = bundle.getString("path");
							decodeOptions = new BitmapFactory.Options();
							decodeOptions.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(imagePath, decodeOptions);
							width = decodeOptions.outWidth;
							height = decodeOptions.outHeight;
							decodeOptions.inJustDecodeBounds = false;
							if (Math.max(width, height) > 3320f) {
								// For a 4000x3000 photo this gives 4 and 4000/4 = 1000 keeps it;
								// for 3500 px it gives 3, 3500/3 = 1166 > 1000, so it rises to 4.
								// The decoder then rounds sample sizes down to a power of two.
								decodeOptions.inSampleSize = (int) (Math
										.max(width, height) / 1000f);
								if (Math.max(width, height)
										/ decodeOptions.inSampleSize > 1000) {
									decodeOptions.inSampleSize++;
								}
							} else {
								decodeOptions.inSampleSize = 1;
							}
							try {
								sourceBitmap = BitmapFactory.decodeFile(
										imagePath, decodeOptions);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							// Other sources decode at a quarter of each side and are then rotated
							// by the EXIF angle.
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inSampleSize = 4;
							imagePath = getIntent().getStringExtra("path");
							Intent intent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							rotation = readExifRotation(MainGifActivity.this,
									intent.getData(), imagePath);

							opt.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(imagePath, opt);
							opt.inJustDecodeBounds = false;
							sourceBitmap = BitmapFactory.decodeFile(imagePath,
									opt);
							// The rotation uses a matrix with filtering; on failure the unrotated
							// bitmap is kept and its size is used.
							if (sourceBitmap != null) {
								Matrix mat = new Matrix();
								mat.postRotate(rotation);
								try {
									sourceBitmap = Bitmap.createBitmap(
											sourceBitmap, 0, 0,
											sourceBitmap.getWidth(),
											sourceBitmap.getHeight(), mat, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
								width = sourceBitmap.getWidth();
								height = sourceBitmap.getHeight();

							} else {
								// An undecodable file closes the editor.
								finish();
							}

						}

						// Fits the photo to the canvas; for a 1000x500 photo on a 720x1000 canvas
						// the scaled size is 720x360.
						fitSize(width, height, canvasWidth, canvasHeight);
						if (sourceBitmap != null) {
							sourceBitmap = Bitmap.createScaledBitmap(
									sourceBitmap, (int) scaledWidth,
									(int) scaledHeight, true);
						}

						Bitmap centred = Bitmap.createBitmap(canvasWidth,
								canvasHeight, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(centred);

						// Centring offsets are half the free space: a 720x360 photo on a 720x1000
						// canvas is drawn at (0, 320).
						if (sourceBitmap != null) {
							canvas.drawBitmap(sourceBitmap,
									(canvas.getWidth() - sourceBitmap
											.getWidth()) / 2, (canvas
											.getHeight() - sourceBitmap
											.getHeight()) / 2, null);
						}
						canvasBitmap = centred;

						// pendingState is set so that a back press after the crop result reopens
						// the same crop screen.
						if (manualCrop) {
							pendingState = stateCropRect;
							cropIntent = new Intent(getApplicationContext(),
									CroppingActivity.class);
							startActivityForResult(cropIntent, 65675);
						} else {
							pendingState = stateCropShape;
							hideFeatherPanel();
							cropShapeIntent = new Intent(
									getApplicationContext(),
									CropWithShapeActivity.class);
							startActivityForResult(cropShapeIntent, 65679);
						}
						lastSourceBitmap = sourceBitmap;
					}
				});

		// Tapping the empty layer takes the selected layer out of edit mode.
		transparentLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedView != null) {
					selectedView.setInEdit(false);
				}
			}
		});

		slideLayoutUpAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_layout_up);
		slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_layout_down);
		// Shared by every bottom-row button; its end listener performs the recorded tool.
		buttonAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.button_anim);

		buttonAnim.setAnimationListener(new Animation.AnimationListener() {

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onAnimationEnd(Animation animation) {

				switch (selectedTool) {
				case 0:

					Intent intent = new Intent(getApplicationContext(),
							WallpaperActivity.class);
					startActivityForResult(intent, 144);
					break;
				case 1:
					// After a one second delay it makes sure the .crop directory exists and opens
					// the crop screen only if it does; the result comes back with request code 2.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							File file = new File(
									Environment.getExternalStorageDirectory()
											+ "/" + (MediaPathUtils.folderName) + "/.crop/");
							file.mkdirs();
							if (file.exists()) {
								Intent intent = new Intent(
										getApplicationContext(),
										Crop_Activity.class);
								startActivityForResult(intent, 2);
							}
						}
					}, 1000);
					break;
				case 2:
					// The sticker picker's result comes back with request code 143.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(MainGifActivity.this,
									StickersActivity.class);
							startActivityForResult(intent, 143);
						}
					}, 1000);

					break;
				case 3:
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							// Only photo layers from crop results are in featherViews, so with
							// none the panel is not opened.
							if (featherViews.size() == 0) {
								Toast.makeText(getApplicationContext(),
										"Feather can not be applied in this image",
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (selectedView.isSticker()) {
								featherSeekbarLayout.setAlpha(0f);
								hideFeatherPanel();

								Toast.makeText(getApplicationContext(),
										"Feather can not be applied to stickers",
										Toast.LENGTH_SHORT).show();
								return;
							} else {
								featherSeekbarLayout.setAlpha(1.0f);
							}
							// pendingState lets back close the panel. Setting the seek bar to the
							// layer's saved blur fires onProgressChanged, which redraws the layer
							// when the value changes.
							pendingState = stateFeatherPanel;
							featherSeekBar.setProgress(selectedView.blur);
							featherSeekbarLayout
									.startAnimation(slideLayoutUpAnim);
							featherSeekbarLayout.setVisibility(View.VISIBLE);
							if (buttonsLayout.getVisibility() == View.VISIBLE) {
								buttonsLayout.startAnimation(fadeOutAnim);
								buttonsLayout.setVisibility(View.INVISIBLE);
							}

							// Hides the layers' handles and border while the feather panel is
							// open.
							EditableImageView.controlsVisible = false;
							EditableImageView.borderVisible = false;

						}
					}, 1000);
					break;
				case 4:
					exportGif();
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

	}

	private void exportGif() {
		// The snapshot must be drawn on the UI thread, so it is taken before the task starts.
		if (!saving) {
			saving = true;
			overlayBitmap = captureView(mainLayout);
			new AsyncTask<String, Void, String>() {

				@Override
				protected void onPreExecute() {
					pendingState = 0;
					indicatorLayout.setVisibility(View.VISIBLE);
					busy = true;
				}

				@Override
				protected String doInBackground(String... params) {
					return encodeGif(getApplicationContext());
				}

				@Override
				protected void onPostExecute(final String path) {
					busy = false;
					indicatorLayout.setVisibility(View.INVISIBLE);
					// A failed encode just re-enables exporting with no share screen.
					if (path == null) {
						saving = false;
						return;
					}

					// The share screen opens only after the interstitial finishes and receives the
					// GIF path and the background index; saving is cleared at once, without
					// waiting for the ad.
					NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().showInterstitial(
							new AdsImplementation.OnAdFinishedListener() {

								@Override
								public void onFinished() {
									Intent share = new Intent(
											getApplicationContext(),
											MyShareActivity.class);
									share.putExtra("path_2", path);
									share.putExtra("bgPos", backgroundIndex);
									startActivity(share);
								}
							}, 0);

					saving = false;
				}

			}.execute();
		}

	}

	/**
	 * Runs on a background thread. It writes one frame per resource in the set chosen by
	 * backgroundIndex, and the result goes to a fixed temp file, replacing the previous export. It
	 * returns null when it fails before the output path is assigned or the file is not written.
	 */
	public String encodeGif(Context cx) {
		String outputPath = null;
		OutputStream os = null;
		try {
			// holds the encoded gif content
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GifEncoder encoder = new GifEncoder(true); // gif encoder, looping
			encoder.start(bos, -1, -1); // set gif output stream, frame size from the first frame
			int[] set = null;

			// Indexes 0 to 11 pick framesSet1 to framesSet12; any other value falls back to the
			// first set.
			switch (backgroundIndex) {
			case 0:
				set = framesSet1;
				break;
			case 1:
				set = framesSet2;
				break;
			case 2:
				set = framesSet3;
				break;
			case 3:
				set = framesSet4;
				break;
			case 4:
				set = framesSet5;
				break;
			case 5:
				set = framesSet6;
				break;
			case 6:
				set = framesSet7;
				break;
			case 7:
				set = framesSet8;
				break;
			case 8:
				set = framesSet9;
				break;
			case 9:
				set = framesSet10;
				break;
			case 10:
				set = framesSet11;
				break;
			case 11:
				set = framesSet12;
				break;
			default:
				set = framesSet1;
				break;
			}
			progressBar.setMax(set.length);
			for (int frame : set) {
				try {
					Bitmap background = BitmapFactory.decodeResource(
							cx.getResources(), frame);
					// Frames are half the canvas on each side: a 720x1000 canvas gives 360x500
					// frames, with the background frame and the snapshot each stretched to fill
					// them.
					Bitmap frameBitmap = Bitmap.createBitmap(canvasWidth / 2,
							canvasHeight / 2, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(frameBitmap);
					if (background != null) {
						canvas.drawBitmap(background, null, new Rect(0, 0, canvas
								.getWidth(), canvas.getHeight()), null);
					}
					if (overlayBitmap != null) {
						canvas.drawBitmap(overlayBitmap, null, new Rect(0, 0,
								canvas.getWidth(), canvas.getHeight()), null);
					}
					encoder.addFrame(bos, frameBitmap);
					// Each decoded background frame is recycled after encoding, so only one is
					// held at a time.
					if (background != null) {
						background.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				progress++;
				// doInBackground runs on a worker thread, so the bar is updated through the UI
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
			}
			// The whole GIF is built in memory, then written in one go to .temp/temp.gif.
			encoder.finish(bos);
			byte[] buffer = bos.toByteArray();
			outputPath = Environment.getExternalStorageDirectory()
					.toString() + "/" + (MediaPathUtils.folderName) + "/.temp/temp.gif";
			try {
				new File(outputPath).getParentFile().mkdirs();
				os = new BufferedOutputStream(new FileOutputStream(
						outputPath));
				os.write(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write returns null so exportGif skips the share screen.
				outputPath = null;
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputPath;

	}

	/**
	 * i must be between 0 and 11. The view's background is cast to AnimationDrawable and started,
	 * and backgroundIndex is updated so the export uses the matching frames.
	 */
	public void setBackground(int i) {
		if (backgroundView != null) {
			backgroundView.setBackgroundResource(backgroundResources[i]);
			backgroundIndex = i;
			backgroundAnimation = (AnimationDrawable) backgroundView
					.getBackground();
			backgroundAnimation.start();
		}
	}

	/**
	 * Fits the longer side to the destination and keeps the aspect ratio: 500x1000 into 720x1000
	 * gives 500x1000. A square, or a failed decode with both sizes 0, gets the shorter destination
	 * side for both.
	 */
	public static void fitSize(float srcWidth, float srcHeight, int dstWidth,
			int dstHeight) {
		float aspect = srcWidth / srcHeight;
		if (srcWidth > srcHeight) {
			scaledWidth = dstWidth;
			scaledHeight = scaledWidth / aspect;
		} else if (srcWidth < srcHeight) {
			scaledHeight = dstHeight;
			scaledWidth = scaledHeight * aspect;
		} else {
			scaledWidth = scaledHeight = Math.min(dstWidth, dstHeight);
		}
	}

	/**
	 * Maps EXIF orientation to clockwise degrees; normal, flipped and unknown orientations give 0,
	 * and any exception also gives 0.
	 */
	public int readExifRotation(Context context, Uri uri, String path) {
		int angle = 0;
		try {
			context.getContentResolver().notifyChange(uri, null);
			File imageFile = new File(path);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return angle;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Photo crop result. The cropped file becomes a photo layer whose blur, points and flip
		// come from its saved JSON state when there is one.
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				returnedFromCrop = true;
				EditableImageView.controlsVisible = false;
				if (MediaPathUtils.croppedImagePath != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					try {
						Bitmap mbitmap = BitmapFactory.decodeFile(
								MediaPathUtils.croppedImagePath, options);
						final EditableImageView editable = new EditableImageView(
								MainGifActivity.this, false);
						editable.imagePath = MediaPathUtils.croppedImagePath;
						loadProjectState(editable);
						editable.setMyImage(mbitmap);

						String path = Environment.getExternalStorageDirectory()
								.toString() + "/" + (MediaPathUtils.folderName) + "/.crop/";
						// The crop file's name, stripped of the .crop directory, is the key for
						// its saved original. This requires croppedImagePath to start with that
						// directory path.
						String name = MediaPathUtils.croppedImagePath.substring(path.length());
						Bitmap original = null;
						try {
							File file = new File(Environment
									.getExternalStorageDirectory().toString()
									+ "/" + (MediaPathUtils.folderName)
									+ "/.original/" + name);
							// When the original exists it becomes the layer's original, the source
							// for applyBlur.
							if (file.exists()) {

								original = BitmapFactory.decodeFile(file
										.getAbsolutePath());
								editable.setOriginal(original);
								mbitmap = original;

							}
						} catch (Exception e) {
							e.printStackTrace();
							editable.setOriginal(mbitmap);
							mbitmap = original;
						}
						if (mbitmap == null) {
							Toast.makeText(getApplicationContext(), "Image not avaiable", Toast.LENGTH_LONG)
									.show();
							finish();
						}
						// Removing a photo layer takes it out of both lists and hides the feather
						// panel once no photo layers remain.
						editable.setOperationListener(new OperationListener() {

							@Override
							public void onDelete() {
								stickerViews.remove(editable);
								mainLayout.removeView(editable);
								try {
									featherViews.remove(editable);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (featherViews.size() == 0) {
									featherSeekbarLayout
											.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public boolean isFeatherVisible() {
								return featherSeekbarLayout.getVisibility() == View.VISIBLE;
							}

							@Override
							public void onEdit(EditableImageView view) {
								selectedView.setInEdit(false);
								selectedView = view;
								selectedView.setInEdit(true);
							}

							@Override
							public void onHideFeather() {
								hideFeatherPanel();
							}
						});
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						mainLayout.addView(editable, params);
						stickerViews.add(editable);
						try {
							featherViews.add(editable);
						} catch (Exception e) {
							e.printStackTrace();
						}
						selectView(editable);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Clears the shared path whatever the outcome, so the same crop is never
						// added twice.
						MediaPathUtils.croppedImagePath = null;
					}
				}
			}

			break;
		// Rectangle crop result. The crop outline points are copied to the layer so applyBlur can
		// rebuild its shape from the original.
		case 65675:

			if (resultCode == Activity.RESULT_OK) {
				pendingState = stateCropRect;
				if (CroppingActivity.croppedBitmap != null) {
					EditableImageView.controlsVisible = false;

					final EditableImageView editable = new EditableImageView(
							getApplicationContext(), false);
					editable.setOriginal(CroppingActivity.originalBitmap);
					editable.points.addAll(SomeView.points);
					editable.setMyImage(CroppingActivity.croppedBitmap);
					editable.setOperationListener(new OperationListener() {

						@Override
						public void onDelete() {
							stickerViews.remove(editable);
							mainLayout.removeView(editable);
							try {
								featherViews.remove(editable);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (featherViews.size() == 0) {
								featherSeekbarLayout
										.setVisibility(View.INVISIBLE);
							}
						}

						@Override
						public boolean isFeatherVisible() {
							return featherSeekbarLayout.getVisibility() == View.VISIBLE;
						}

						@Override
						public void onEdit(EditableImageView view) {
							if (selectedView != null) {
								selectedView.setInEdit(false);
								selectedView = view;
								selectedView.setInEdit(true);
							}
						}

						@Override
						public void onHideFeather() {
							hideFeatherPanel();
						}
					});
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					mainLayout.addView(editable, params);
					stickerViews.add(editable);
					try {
						featherViews.add(editable);
					} catch (Exception e) {
						e.printStackTrace();
					}
					selectView(editable);
					mainLayout.invalidate();
				}

			} else if (resultCode == 5455) {
				finish();
			} else {
				finish();
			}
			break;
		// Shape crop result. Transparent margins are trimmed, and the result is added through
		// addBitmapSticker, which leaves it out of featherViews.
		case 65679:
			pendingState = stateCropShape;
			if (resultCode == Activity.RESULT_OK) {
				if (CropWithShapeActivity.croppedBitmap != null) {
					EditableImageView.controlsVisible = false;
					Bitmap bitmap = trimTransparent(CropWithShapeActivity.croppedBitmap);
					if (bitmap != null && bitmap.getWidth() > 0) {
						addBitmapSticker(bitmap);
					}
				}

			} else if (resultCode == 5455) {
				finish();
			} else {
				finish();
			}
			break;
		case 143:

			// The picker's static flag is consumed here, so a later result with no new choice adds
			// nothing.
			if (StickersActivity.stickerSelected) {
				StickersActivity.stickerSelected = false;
				addImageSticker(StickersActivity.selectedStickerId);
			}
			break;
		// Applies the background chosen in the picker; that index also chooses the GIF frame set.
		case 144:
			setBackground(WallpaperActivity.selectedPosition);
			backgroundAnimation.start();
			break;
		}

		System.gc();
	}

	/**
	 * Crops to the bounding box of pixels with any alpha. For example, visible pixels spanning x
	 * 3..7 and y 2..4 give a 5x3 bitmap taken from (3,2). A fully transparent source leaves maxX at
	 * -1, below minX, and returns null.
	 */
	Bitmap trimTransparent(Bitmap source) {
		// Minimums start past the last pixel and maximums at -1, so the first visible pixel sets
		// all four.
		int minX = source.getWidth(), minY = source.getHeight();
		int maxX = -1, maxY = -1;
		for (int y = 0; y < source.getHeight(); y++) {
			for (int x = 0; x < source.getWidth(); x++) {
				// Shifts the ARGB int to get the alpha byte; 0x80FF0000 gives 0x80, which counts
				// as visible.
				if (((source.getPixel(x, y) >> 24) & 0xff) > 0) {
					if (x < minX)
						minX = x;
					if (x > maxX)
						maxX = x;
					if (y < minY)
						minY = y;
					if (y > maxY)
						maxY = y;
				}
			}
		}
		if (maxX < minX || maxY < minY) {
			return null;
		}
		int width = maxX - minX + 1;
		int height = maxY - minY + 1;
		return Bitmap.createBitmap(source, minX, minY, width, height);
	}

	/**
	 * The layer is built with true, where photo layers use false; it goes into stickerViews but
	 * not featherViews, and its onHideFeather does nothing.
	 */
	public void addBitmapSticker(Bitmap sticker) {

		hideFeatherPanel();
		final EditableImageView editable = new EditableImageView(this, true);
		editable.setBitmap(sticker);
		editable.setOperationListener(new OperationListener() {

			@Override
			public void onDelete() {
				stickerViews.remove(editable);
				mainLayout.removeView(editable);
			}

			@Override
			public boolean isFeatherVisible() {
				return featherSeekbarLayout.getVisibility() == View.VISIBLE;
			}

			@Override
			public void onEdit(EditableImageView view) {
				selectedView.setInEdit(false);
				selectedView = view;
				selectedView.setInEdit(true);
			}

			@Override
			public void onHideFeather() {
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mainLayout.addView(editable, params);
		stickerViews.add(editable);
		selectView(editable);
	}

	/**
	 * Same as addBitmapSticker, but the image comes from a drawable resource id chosen in the
	 * sticker picker.
	 */
	public void addImageSticker(int image) {
		hideFeatherPanel();
		final EditableImageView editable = new EditableImageView(this, true);
		editable.setImageResource(image);

		editable.setOperationListener(new OperationListener() {

			@Override
			public void onDelete() {
				stickerViews.remove(editable);
				mainLayout.removeView(editable);
			}

			@Override
			public void onHideFeather() {
			}

			@Override
			public boolean isFeatherVisible() {
				return featherSeekbarLayout.getVisibility() == View.VISIBLE;
			}

			@Override
			public void onEdit(EditableImageView view) {
				selectedView.setInEdit(false);
				selectedView = view;
				selectedView.setInEdit(true);
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mainLayout.addView(editable, params);
		stickerViews.add(editable);
		selectView(editable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No task survives the pause, so back presses are accepted again.
		busy = false;
		if (selectedView != null) {
			// With a sticker selected the feather panel is made invisible and the method returns
			// early, so the background is not reapplied.
			if (selectedView.isSticker()) {
				featherSeekbarLayout.setAlpha(0f);
				return;
			} else {
				featherSeekbarLayout.setAlpha(1.0f);
			}
		}
		// Applies and restarts the background for backgroundIndex; after onCreate this is the
		// first place where backgroundView is set.
		setBackground(backgroundIndex);
		if (!returnedFromCrop) {
			setBackground(backgroundIndex);
		}
		backgroundAnimation.start();
		backgroundView.invalidate();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs on the OK button's worker thread. A layer saved before keeps its file name after the
	 * .crop/ prefix and updates its JSON; a new one gets Image-N.png with N in 0..9999, a JSON
	 * state and an original PNG under the same name in .original.
	 */
	public void saveCroppedImage() {
		try {

			File f = new File(Environment.getExternalStorageDirectory()
					.toString() + "/" + (MediaPathUtils.folderName) + "/.crop/");
			f.mkdirs();

			Random random = new Random();
			int number = random.nextInt(10000);
			String path = Environment.getExternalStorageDirectory()
					.toString() + "/" + (MediaPathUtils.folderName) + "/.crop/";
			String name = "Image-" + number + ".png";
			if (selectedView != null) {
				if (selectedView.imagePath != null) {
					name = selectedView.imagePath.substring(path.length());
					updateProjectState(selectedView);
				} else {
					saveProjectState(path + name, selectedView);
					if (selectedView.originalBitmap != null) {
						File original = new File(Environment
								.getExternalStorageDirectory().toString()
								+ "/"
								+ (MediaPathUtils.folderName)
								+ "/.original/");
						original.mkdirs();
						// The original uses the same name as the crop file because crop results
						// with request code 2 look it up by that name.
						File file = new File(original, name);
						if (file.exists()) {
							file.delete();
						}

						try {
							FileOutputStream out = new FileOutputStream(file);
							selectedView.originalBitmap.compress(Bitmap.CompressFormat.PNG,
									100, out);
							out.flush();
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
				if (selectedView.croppedBitmap == null) {
					// A toast must be shown on the UI thread, and this method runs on a worker
					// thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(MainGifActivity.this,
									"Image Path not available", Toast.LENGTH_SHORT)
									.show();
						}
					});
					return;
				}
				File file = new File(f, name);
				if (file.exists())
					file.delete();
				try {
					FileOutputStream out = new FileOutputStream(file);
					selectedView.croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							out);
					out.flush();
					out.close();
					if (selectedView != null) {
						// Storing the path makes the next save of this layer reuse the file and
						// update its state.
						selectedView.imagePath = file.getAbsolutePath();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void saveProjectState(String path, EditableImageView current) {
		ProjectState state = new ProjectState();
		state.setPath(path);
		state.setPoints(current.points);
		state.setBlur(current.blur);
		state.setFlipped(current.isFlipped());

		String json = gson.toJson(state);
		fileStore.save(json, path);
	}

	@SuppressWarnings("unchecked")
	private void loadProjectState(EditableImageView current) {
		try {
			ProjectState state = fileStore.load(gson, current.imagePath);
			if (state != null) {
				if (current.imagePath == null)
					current.imagePath = state.getPath();
				if (state.getBlur() != 0)
					current.blur = state.getBlur();
				if (state.getPoints().size() > 0)
					current.points = state.getPoints();

				current.setFlipped(state.isFlipped());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same fields as saveProjectState, but keyed by the layer's existing imagePath and passed to
	 * fileStore.update.
	 */
	private void updateProjectState(EditableImageView current) {
		if (current == null)
			return;
		ProjectState state = new ProjectState();
		state.setPath(current.imagePath);
		state.setPoints(current.points);
		state.setBlur(current.blur);
		state.setFlipped(current.isFlipped());

		String json = gson.toJson(state);
		fileStore.update(json, current.imagePath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while a GIF is being encoded.
		if (busy) {
			return;

		}
		if (indicatorLayout.getVisibility() == View.VISIBLE) {
			indicatorLayout.setVisibility(View.INVISIBLE);
		}

		// Each pendingState unwinds one step and then resets to 0, so a later back press reaches
		// the default action.
		if (pendingState == stateEdit) {
			if (buttonsLayout.getVisibility() == View.INVISIBLE) {
				buttonsLayout.startAnimation(fadeInAnim);
				buttonsLayout.setVisibility(View.VISIBLE);
			}
			pendingState = 0;
		} else if (pendingState == stateFeatherPanel) {
			if (featherSeekbarLayout.getVisibility() == View.VISIBLE) {
				featherSeekbarLayout.startAnimation(slideDownAnim);
				featherSeekbarLayout.setVisibility(View.INVISIBLE);
			}
			if (buttonsLayout.getVisibility() == View.INVISIBLE) {
				buttonsLayout.startAnimation(fadeInAnim);
				buttonsLayout.setVisibility(View.VISIBLE);
			}
			pendingState = 0;
		} else if (pendingState == stateCropRect) {
			cropIntent = new Intent(getApplicationContext(),
					CroppingActivity.class);
			startActivityForResult(cropIntent, 65675);
			pendingState = 0;
		} else if (pendingState == stateCropShape) {
			cropShapeIntent = new Intent(getApplicationContext(),
					CropWithShapeActivity.class);
			startActivityForResult(cropShapeIntent, 65679);
			pendingState = 0;
		}

		else if (pendingState == stateNone) {
			pendingState = 0;
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Draws the view into a bitmap of its current size. A null view, or a failure such as a zero
	 * size, is logged and gives null, in which case encodeGif exports frames with no overlay.
	 */
	public Bitmap captureView(View v) {
		Bitmap bitmap = null;
		try {
			if (v == null) {
				throw new Exception();
			}
			bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			v.draw(canvas);
		} catch (Exception e) {
			Log.d("ScreenShotActivity", "Failed to capture screenshot because:"
					+ e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Only one layer is in edit mode at a time: the previous one leaves it first.
	 */
	private void selectView(EditableImageView view) {
		if (selectedView != null) {
			selectedView.setInEdit(false);
		}
		selectedView = view;
		view.setInEdit(true);
	}

	public void hideFeatherPanel() {
		// The slide animation plays only when the panel is showing, so repeated calls do nothing.
		if (featherSeekbarLayout.getVisibility() == View.VISIBLE) {
			featherSeekbarLayout.startAnimation(slideDownAnim);
			featherSeekbarLayout.setVisibility(View.INVISIBLE);
		}
	}

}

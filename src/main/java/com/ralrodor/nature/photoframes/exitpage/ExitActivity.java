/*
 * Shows an exit screen with up to six promoted apps, read from a JSON file cached on external
 * storage, plus Rate Us and Exit buttons. onCreate picks the cache paths by SDK level and stores
 * them in static fields of ExitPageLoader. It then reads and parses the file into adItems and
 * finishes with RESULT_OK if the file is empty or no item's local image exists. Slot i on screen
 * is bound to item i when that item's local file exists. saveAdsAsync writes a list on a
 * background thread, in the same JSON shape that parseAds reads.
 */
package com.ralrodor.nature.photoframes.exitpage;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralrodor.nature.photoframes.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import promotions.AdItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends AppCompatActivity {

    public static String ADS_URL = "https://storage.example/ads/ads.json";
    /**
     * Holds at most six items because parseAds skips later entries; item i belongs to on-screen
     * slot i.
     */
    ArrayList<AdItem> adItems = new ArrayList<>();
    private Animation exitAnimation;

    /**
     * Static flag read by bindAdView: when true, an http source shows a progress drawable instead
     * of being set as the image URI.
     */
    public static boolean online;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_exit_net);

            // On API 30 (R) and later the cache lives under the app-specific external directory;
            // older versions use the shared storage root. Both paths must be set before
            // readAdsFromFile and saveAdsToFile use them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ExitPageLoader.adsFilePath = getExternalFilesDir(null).getAbsolutePath() + "/.Acme/ads/ads.json";
                ExitPageLoader.closeFilePathPrefix = getExternalFilesDir(null).getAbsolutePath() + "/.Acme/ads/close_";
            } else {
                ExitPageLoader.adsFilePath = Environment.getExternalStorageDirectory() + "/.Acme/ads/ads.json";
                ExitPageLoader.closeFilePathPrefix = Environment.getExternalStorageDirectory() + "/.Acme/ads/close_";
            }

            exitAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_anim);
            // One animation with a 1700 ms duration is shared by all six images.
            exitAnimation.setDuration(1700);
            String data = readAdsFromFile();

            // readAdsFromFile returns "" both when the file is missing and when reading fails.
            if (data.length() > 0) {
                parseAds(data);
            } else {
                this.setResult(RESULT_OK);
                this.finish();
            }

            Button rateUs = findViewById(R.id.rate_us);
            Button exit = findViewById(R.id.exit);

            rateUs.setOnClickListener(this::onRateUsClick);
            exit.setOnClickListener(this::onExitClick);

            // imageIds[i] and titleIds[i] form slot i, matched to adItems.get(i) below.
            int[] imageIds = new int[6];
            imageIds[0] = R.id.app_image_1;
            imageIds[1] = R.id.app_image_2;
            imageIds[2] = R.id.app_image_3;
            imageIds[3] = R.id.app_image_4;
            imageIds[4] = R.id.app_image_5;
            imageIds[5] = R.id.app_image_6;

            int[] titleIds = new int[6];
            titleIds[0] = R.id.app_title_1;
            titleIds[1] = R.id.app_title_2;
            titleIds[2] = R.id.app_title_3;
            titleIds[3] = R.id.app_title_4;
            titleIds[4] = R.id.app_title_5;
            titleIds[5] = R.id.app_title_6;


            boolean adsPresent = false;

            // Becomes true if at least one item's local image file exists.
            for (AdItem adItem : adItems) {
                if ((new File(adItem.localUrl)).exists()) {
                    adsPresent = true;
                }
            }

            if (!adsPresent) {
                this.setResult(RESULT_OK);
                this.finish();
            }

            // Each slot has its own try: with only 4 items, get(4) and get(5) throw, and the catch
            // leaves those two slots as laid out.
            for (int i = 0; i < 6; i++) {
                try {
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.image = findViewById(imageIds[i]);
                    viewHolder.title = findViewById(titleIds[i]);
                    AdItem item = adItems.get(i);

                    if ((new File(item.localUrl)).exists()) {
                        bindAdView(viewHolder, item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the title and a loading placeholder, then picks the image source: localUrl if it is
     * non-empty, otherwise appIcon. Tapping the image opens the app link, and the shared animation
     * starts on every bound slot.
     */
    private void bindAdView(ViewHolder viewHolder, final AdItem item) {
        viewHolder.title.setText(item.appName);
        viewHolder.image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exit_loading));

        String uri;
        if ((item.localUrl == null) || (item.localUrl.length() == 0)) {
            uri = item.appIcon;
        } else {
            uri = item.localUrl;
        }

        // contains("http") also matches "https" and matches anywhere in the string. A local path
        // takes the else branch and is parsed into a scheme-less Uri.
        if (uri.contains("http") && online) {
            viewHolder.image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exit_progress));
        } else {
            Uri imageUri = Uri.parse(uri);
            viewHolder.image.setImageURI(imageUri);
        }

        viewHolder.image.setOnClickListener(view -> openAdLink(item, view));
        viewHolder.image.startAnimation(exitAnimation);
    }

    private void onExitClick(View view) {
        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Finishes without setting a result, so the caller receives the default RESULT_CANCELED,
     * unlike onExitClick's RESULT_OK.
     */
    private void onRateUsClick(View view) {
        this.finish();
    }

    /**
     * A null link is ignored. Clearing the component and selector leaves the system to resolve the
     * view intent by its data and the browsable category alone.
     */
    private void openAdLink(AdItem adItem, View view) {
        if (adItem.appLink != null) {
            Uri uri = Uri.parse(adItem.appLink);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        }
    }

    /**
     * Expects {"data":[{app_link, app_name, local_url, app_icon, version}, ...]}. A missing key
     * throws JSONException, which ends parsing but keeps items already added.
     */
    private void parseAds(String data) {
        try {
            // Parse the stored data
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject == JSONObject.NULL) return;

            JSONArray jsonDataArray = jsonObject.getJSONArray("data");

            if ((jsonDataArray == null) || (jsonDataArray.length() <= 0)) return;

            for (int index = 0; index < jsonDataArray.length(); index++) {
                JSONObject appData = jsonDataArray.getJSONObject(index);
                if (appData == JSONObject.NULL) continue;
                // Entries from index 6 on are skipped so the list never exceeds the six screen
                // slots.
                if (index >= 6) continue;

                AdItem adItem = new AdItem();
                adItem.appLink = appData.getString("app_link");
                adItem.appName = appData.getString("app_name");
                adItem.localUrl = appData.getString("local_url");
                adItem.appIcon = appData.getString("app_icon");
                // path is appLink without its first 20 characters, "" for a shorter link.
                adItem.path = adItem.appLink.substring(Math.min(20, adItem.appLink.length()));
                adItem.version = appData.getInt("version");

                adItems.add(adItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new thread on each call. That thread reads the caller's list directly, so the list
     * should not be changed until the write finishes.
     */
    public static void saveAdsAsync(ArrayList<AdItem> adItems) {
        new Thread(() -> saveAdsToFile(adItems)).start();
    }

    /**
     * Serializes each item in the shape parseAds reads, storing a null localUrl as "" and omitting
     * path, which parseAds recomputes from app_link. The old file is deleted and recreated before
     * writing.
     */
    private static void saveAdsToFile(ArrayList<AdItem> adItems) {
        String jsonData = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            JSONArray array = new JSONArray();

            for (int i = 0; i < adItems.size(); i++) {
                AdItem adItem = adItems.get(i);
                JSONObject adItemObj = new JSONObject();
                adItemObj.put("app_name", adItem.appName);
                adItemObj.put("local_url", adItem.localUrl == null ? "" : adItem.localUrl);
                adItemObj.put("app_link", adItem.appLink);
                adItemObj.put("app_icon", adItem.appIcon);
                adItemObj.put("version", adItem.version);
                array.put(i, adItemObj);
            }
            jsonObject.put("data", array);

            jsonData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonData != null) {
            FileOutputStream fos = null;
            try {
                File fileToSave = new File(ExitPageLoader.adsFilePath);
                // Creates any missing parent directories of the cache file.
                fileToSave.getParentFile().mkdirs();

                if (fileToSave.exists()) {
                    fileToSave.delete();
                }
                fileToSave.createNewFile();

                fos = new FileOutputStream(fileToSave);

                fos.write(jsonData.getBytes());
                // Set only after write() returns, so any exception above leaves the flag
                // unchanged.
                ExitPageLoader.saved = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    private static class ViewHolder {
        public ImageView image;
        public TextView title;
    }

    /**
     * Joins the file's lines without separators, which keeps JSON valid because line breaks there
     * are only whitespace. A missing file or an IOException both yield "", since partial content
     * is discarded.
     */
    public static String readAdsFromFile() {
        StringBuilder builder = new StringBuilder();
        File fileToRead = new File(ExitPageLoader.adsFilePath);
        if (fileToRead.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(fileToRead));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (builder.length() > 0) {
                    builder.delete(0, builder.length());
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return builder.toString();
    }
}

/*
 * Works only while ExitActivity has not marked the list saved and NetworkUtils reports a
 * connection. load fixes the storage paths in static fields, then a background thread downloads
 * the JSON list and builds an AdItem for each entry of its "data" array. It downloads each icon to
 * close_ plus the entry's index and hands the list to ExitActivity.saveAdsAsync. A failed icon
 * download keeps the item with localUrl unset; any other failure, such as bad JSON or a missing
 * key, drops the whole batch.
 */
package com.ralrodor.nature.photoframes.exitpage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import network.NetworkUtils;
import promotions.AdItem;

/**
 * Downloads the promoted apps of the exit page (ExitActivity.ADS_URL) and their icons into
 * .Acme/ads/, once per process while online; ExitActivity.saveAdsAsync writes the list.
 */
public class ExitPageLoader {
    public static String adsFilePath;
    public static String closeFilePathPrefix;
    /** Set by ExitActivity once the list is written. */
    public static boolean saved;

    public static void load(Context context) {
        // saved is set only after the list is written, so after a failed attempt it stays false
        // and a later call tries again.
        if (saved || !NetworkUtils.isOnline(context)) return;
        // The same layout ExitActivity reads.
        String dir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? context.getExternalFilesDir(null).getAbsolutePath()
                : Environment.getExternalStorageDirectory().getAbsolutePath()) + "/.Acme/ads/";
        // Set before the thread starts, so the paths are available as soon as load returns, while
        // the download still runs.
        adsFilePath = dir + "ads.json";
        closeFilePathPrefix = dir + "close_";
        new Thread(() -> {
            try {
                // The whole response is read into memory, then decoded as UTF-8 before parsing.
                JSONArray data = new JSONObject(new String(download(ExitActivity.ADS_URL), "UTF-8"))
                        .getJSONArray("data");
                ArrayList<AdItem> adItems = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject app = data.getJSONObject(i);
                    AdItem adItem = new AdItem();
                    adItem.appLink = app.getString("app_link");
                    adItem.appName = app.getString("app_name");
                    adItem.appIcon = app.getString("app_icon");
                    // getInt throws on a missing or non-numeric version, which the outer catch
                    // handles by ending the whole batch.
                    adItem.version = app.getInt("version");
                    try {
                        byte[] iconBytes = download(adItem.appIcon);
                        // Named by the entry's position in data: the third entry is written to
                        // close_2.
                        File icon = new File(closeFilePathPrefix + i);
                        // Creates the .Acme/ads/ directory on the first icon write.
                        icon.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(icon)) {
                            out.write(iconBytes);
                        }
                        adItem.localUrl = icon.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    adItems.add(adItem);
                }
                ExitActivity.saveAdsAsync(adItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static byte[] download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            // Runs in finally, so the connection is released even when reading throws.
            connection.disconnect();
        }
    }
}

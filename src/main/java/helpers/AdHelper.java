/*
 * Gates a photo action behind the platform's image-read permission and an interstitial ad. When
 * the permission is missing, showInterstitial only starts a request under PERMISSION_REQUEST and
 * drops the action, so the caller must run it again from the callback that onPermissionResult
 * invokes once the activity forwards the system's answer. With the permission, the ad layer is
 * handed a callback that posts the action to the UI thread.
 */
package helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrodor.nature.photoframes.NaturePhotoFramesMakerApplication;

import network.NetworkUtils;

/**
 * Runs the launcher's photo actions behind the image-read permission and an interstitial. A
 * missing permission is requested instead; the activity's onRequestPermissionsResult passes the
 * answer to onPermissionResult, whose callback replays the action.
 */
public class AdHelper {
    /**
     * Marks this class's own permission request; onPermissionResult ignores every other request
     * code.
     */
    private static final int PERMISSION_REQUEST = 7001;

    public interface PermissionCallback {
        void onGranted();

        /** Denied, but the system may ask again. */
        void onRationale();

        void onDenied(PermissionResult result);

        /** The request was interrupted and gave no answer. */
        void onSkipped();

        /** Called last, after any of the above. */
        void onFinished();
    }

    public enum PermissionResult {DENIED, DENIED_PERMANENTLY}

    /** Preloads the interstitial the launcher's buttons show. */
    public static void initAds(Activity activity, String appName) {
        // Offline, no preload is attempted.
        if (NetworkUtils.isOnline(activity)) {
            NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation().loadInterstitial();
        }
    }

    /** With the permission: the interstitial, then action on the UI thread; without: asks for it. */
    public static void showInterstitial(Activity activity, Runnable action) {
        String permission = readPermission();
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST);
            return;
        }
        // Wrapping the action in runOnUiThread makes it run on the main thread whichever thread
        // the ad layer calls back on.
        NaturePhotoFramesMakerApplication.getInstance().getAdsImplementation()
                .showInterstitial(() -> activity.runOnUiThread(action), 0);
    }

    public static void onPermissionResult(Activity activity, int requestCode, String[] permissions,
                                          int[] grantResults, PermissionCallback callback) {
        if (requestCode != PERMISSION_REQUEST) return;
        // The platform reports an interrupted request with empty result arrays, which is mapped to
        // onSkipped.
        if (grantResults.length == 0) {
            callback.onSkipped();
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            callback.onRationale();
            callback.onDenied(PermissionResult.DENIED);
        } else {
            callback.onDenied(PermissionResult.DENIED_PERMANENTLY);
        }
        // Runs after every branch, including onSkipped.
        callback.onFinished();
    }

    private static String readPermission() {
        // From Android 13 (TIRAMISU) images need READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}

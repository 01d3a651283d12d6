/*
 * Stand-in for EasyPhotos (com.github.HuanTanSheng:EasyPhotos), which is not served here: checks and
 * requests runtime permissions for an activity. Requests use REQUEST_CODE, and their results are
 * read back with onPermissionResult.
 */
package com.huantansheng.easyphotos.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /** The request code of checkAndRequestPermissionsInActivity's requests. */
    public static final int REQUEST_CODE = 12;

    public interface PermissionCallBack {
        /** Every permission was granted. */
        void onSuccess();

        /** One was denied, and the system would ask again. */
        void onShouldShow();

        /** One was denied for good ("don't ask again"). */
        void onFailed();
    }

    /**
     * The permissions of the list the platform can still grant and that are not granted yet.
     * Storage permissions the platform no longer grants are left out, as they can never be had:
     * WRITE_EXTERNAL_STORAGE from Android 10 (API 29) and READ_EXTERNAL_STORAGE from Android 13
     * (API 33), where READ_MEDIA_IMAGES / READ_MEDIA_VIDEO take its place.
     */
    private static List<String> missing(Activity activity, String... permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions == null) {
            return missing;
        }
        for (String permission : permissions) {
            if (permission == null) {
                continue;
            }
            if (Build.VERSION.SDK_INT >= 29 && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                continue;
            }
            if (Build.VERSION.SDK_INT >= 33 && permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * True when all are granted. Otherwise it requests the missing ones with REQUEST_CODE and
     * returns false; the answer comes to the activity's onRequestPermissionsResult.
     */
    public static boolean checkAndRequestPermissionsInActivity(Activity activity, String... permissions) {
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    /** True when all are granted; never requests. */
    public static boolean onlyCheckPermissionsInActivity(Activity activity, String... permissions) {
        return missing(activity, permissions).isEmpty();
    }

    /**
     * Reads a request's results: the first denied permission decides onShouldShow (the system
     * would ask again) or onFailed (denied for good); with none denied, onSuccess.
     */
    public static void onPermissionResult(Activity activity, String[] permissions, int[] grantResults, PermissionCallBack callBack) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    callBack.onShouldShow();
                } else {
                    callBack.onFailed();
                }
                return;
            }
        }
        callBack.onSuccess();
    }
}

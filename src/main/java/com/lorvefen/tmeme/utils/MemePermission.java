/*
 * Checks and requests runtime permissions and reports the outcome through the one shared static
 * callback memeCallback. Android's answer must be forwarded to onRequestPermissionsResult. That
 * method routes request code MEME_PERMISSIONS_REQUEST to the loop over grant results, and code 12
 * to PermissionUtil. setActivity must run before the check methods or the toasts, because they use
 * mainActivity. checkMemePermission and getMemePermission go through
 * WebViewSingleton.containerActivity instead. A callback is called at most once and cleared
 * afterwards.
 */
package com.lorvefen.tmeme.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huantansheng.easyphotos.utils.permission.PermissionUtil;
import com.lorvefen.tmeme.R;
import com.lorvefen.tmeme.WebViewSingleton;

public class MemePermission {
    /**
     * Request code passed by the check*Permission methods; onRequestPermissionsResult matches it
     * to pick the first branch.
     */
    public final static int MEME_PERMISSIONS_REQUEST = 2009; // Permission
    public final static String STORAGE_PERMISSION = "storage";
    public final static String CAMERA_PERMISSION = "camera";
    public final static String AUDIO_PERMISSION = "audio";
    public interface onMemePermissionsResult
    {
        void onPermissionsResult(boolean result);
    }
    /**
     * Holds one pending callback for all requests, so a new checkMemePermission call replaces any
     * callback still waiting.
     */
    public static onMemePermissionsResult memeCallback;
    private static final String[] STORAGE_GROUP = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] CAMERA_GROUP = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] AUDIO_GROUP = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static Activity mainActivity;
    public static void setActivity(Activity activity)
    {
        mainActivity = activity;
    }
    /**
     * Any key other than STORAGE_PERMISSION or CAMERA_PERMISSION, including an unknown one,
     * returns the audio group. A null key throws NullPointerException.
     */
    public static  String[] getPermissionsForKey (String permissionKey)
    {
        if(permissionKey.equals(STORAGE_PERMISSION))
            return STORAGE_GROUP;
        else if(permissionKey.equals(CAMERA_PERMISSION))
            return CAMERA_GROUP;
        else
            return AUDIO_GROUP;
    }
    /**
     * Below API 23 (M) permissions are granted at install, so the method returns true without
     * checking. From API 29 on, WRITE_EXTERNAL_STORAGE is skipped, so the storage group depends on
     * READ alone.
     */
    public  static boolean isPermissionGranted (String[] permissions)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for(int i = 0; i < permissions.length; i ++)
            {
                if(Build.VERSION.SDK_INT>=29 && permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    // write access is not checked from Android 10 on
                }
                else if (ContextCompat.checkSelfPermission(mainActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }

        return true;
    }
    /**
     * A false return means a request has just been started. The user's answer arrives later
     * through onRequestPermissionsResult with MEME_PERMISSIONS_REQUEST. These three check methods
     * never set memeCallback, so that branch calls back nothing for them.
     */
    public static boolean checkStoragePermission()
    {
        String [] permissions = STORAGE_GROUP;
        if (isPermissionGranted(permissions))
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(mainActivity, permissions, MEME_PERMISSIONS_REQUEST);
            return false;
        }
    }
    public static boolean checkCameraPermission()
    {
        String [] permissions = CAMERA_GROUP;
        if (isPermissionGranted(permissions))
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(mainActivity, permissions, MEME_PERMISSIONS_REQUEST);
            return false;
        }
    }

    public static boolean checkAudioPermission()
    {
        String [] permissions = AUDIO_GROUP;
        if (isPermissionGranted(permissions))
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(mainActivity, permissions, MEME_PERMISSIONS_REQUEST);
            return false;
        }
    }
    /**
     * The callback is stored first. If everything is already granted it is called with true at
     * once and cleared. Otherwise it stays in memeCallback until onRequestPermissionsResult
     * answers it.
     */
    public static void checkMemePermission(@Nullable onMemePermissionsResult memePermissionsResult, @Nullable String ...permissions)
    {
        memeCallback = memePermissionsResult;
          boolean result = PermissionUtil.checkAndRequestPermissionsInActivity(WebViewSingleton.containerActivity,permissions);
          if(memeCallback != null  && result)
          {
              memeCallback.onPermissionsResult(result);
              memeCallback = null;
          }
    }
    /**
     * Only checks and never requests. The callback is called at once, even with false, and is not
     * stored in memeCallback.
     */
    public static void getMemePermission(@Nullable onMemePermissionsResult memePermissionsResult, @Nullable String ...permissions)
    {
        boolean result = PermissionUtil.onlyCheckPermissionsInActivity(WebViewSingleton.containerActivity,permissions);
        if(memePermissionsResult != null  )
        {
            memePermissionsResult.onPermissionsResult(result);
        }
    }
    /**
     * The requestCode decides the branch. Any code other than MEME_PERMISSIONS_REQUEST or 12 is
     * ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MEME_PERMISSIONS_REQUEST) {
            if(memeCallback != null)
            {
                Boolean hasPermission = true;
                String permissionName = null;
                // Stops at the first denied entry, and that permission chooses the toast. For
                // example, permissions {CAMERA, READ_EXTERNAL_STORAGE} with results {GRANTED,
                // DENIED} give hasPermission false and the storage toast. An empty array reports
                // true.
                for(int i = 0; i < permissions.length; i ++)
                {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        hasPermission = false;
                        permissionName = permissions[i];
                        break;
                    }
                }
                memeCallback.onPermissionsResult(hasPermission);
                // Cleared after delivery so one callback never fires twice.
                memeCallback = null;
                if(!hasPermission)
                {
                    if(permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        Toast.makeText(mainActivity,
                                R.string.storage_permission,
                                Toast.LENGTH_LONG).show();
                    }
                    else if(permissionName.equals(Manifest.permission.CAMERA))
                    {
                        Toast.makeText(mainActivity,
                                R.string.camera_permission,
                                Toast.LENGTH_LONG).show();
                    }
                    else if(permissionName.equals(Manifest.permission.RECORD_AUDIO))
                    {
                        Toast.makeText(mainActivity,
                                R.string.audio_permission,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }else  if (requestCode == 12) {

            // Only onSuccess answers memeCallback. onShouldShow and onFailed show a toast but
            // leave the callback stored until a later success or a new request replaces it.
            PermissionUtil.onPermissionResult(WebViewSingleton.containerActivity, permissions, grantResults, new PermissionUtil.PermissionCallBack() {
                @Override
                public void onSuccess() {
                    if(memeCallback != null)
                    {
                        memeCallback.onPermissionsResult(true);
                        memeCallback = null;
                    }

                }

                @Override
                public void onShouldShow() {
                    // The toast depends only on the first requested permission. Here the
                    // media-read permissions also count as storage, unlike in the
                    // MEME_PERMISSIONS_REQUEST branch.
                    if(permissions.length > 0)
                    {
                        if(permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[0].equals(Manifest.permission.READ_MEDIA_IMAGES) || permissions[0].equals(Manifest.permission.READ_MEDIA_VIDEO))
                        {
                            Toast.makeText(mainActivity,
                                    R.string.storage_permission,
                                    Toast.LENGTH_LONG).show();
                        }
                        else if(permissions[0].equals(Manifest.permission.CAMERA))
                        {
                            Toast.makeText(mainActivity,
                                    R.string.camera_permission,
                                    Toast.LENGTH_LONG).show();
                        }
                        else if(permissions[0].equals(Manifest.permission.RECORD_AUDIO))
                        {
                            Toast.makeText(mainActivity,
                                    R.string.audio_permission,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    if(permissions.length > 0)
                    {
                        if(permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[0].equals(Manifest.permission.READ_MEDIA_IMAGES) || permissions[0].equals(Manifest.permission.READ_MEDIA_VIDEO))
                        {
                            Toast.makeText(mainActivity,
                                    R.string.storage_permission,
                                    Toast.LENGTH_LONG).show();
                        }
                        else if(permissions[0].equals(Manifest.permission.CAMERA))
                        {
                            Toast.makeText(mainActivity,
                                    R.string.camera_permission,
                                    Toast.LENGTH_LONG).show();
                        }
                        else if(permissions[0].equals(Manifest.permission.RECORD_AUDIO))
                        {
                            Toast.makeText(mainActivity,
                                    R.string.audio_permission,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }
}

/*
 * Handles notification permission and the Firebase Cloud Messaging token through a lazily created
 * process-wide singleton. From API 33 the POST_NOTIFICATIONS runtime grant decides the permission;
 * below that, the app-wide notification switch does. When permission is missing, the user gets the
 * system prompt or a tip dialog leading to settings, and the outcome reaches
 * notificationPermissionCallback. The token comes from checkFirebaseToken or an outside
 * setApnsToken call, is stored in apnsToken, and is pushed into the shared web view as a
 * JavaScript call once that page reports being mounted.
 */
package com.lorvefen.tmeme.firebase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvefen.tmeme.AppImpl;
import com.lorvefen.tmeme.R;
import com.lorvefen.tmeme.WebViewSingleton;

public class FireBaseManager {
    private static final String TAG = "FirebaseManager";
    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from
     * creating separate instances.
     */
    static FireBaseManager instance = null;
    /**
     * Latest known token; syncApnsToken pushes nothing while it is empty.
     */
    private String apnsToken = "";

    public static synchronized FireBaseManager getInstance() {
        if (instance == null) {
            instance = new FireBaseManager();
        }
        return instance;
    }

    /**
     * Reads the current state without asking the user. On API 33 and above only the
     * POST_NOTIFICATIONS grant counts; from API 26 the NotificationManager's app-wide switch is
     * read, and older levels use the compat helper.
     */
    public Boolean checkPermission() {
        NotificationManager notificationManager = (NotificationManager) AppImpl.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permission = ContextCompat.checkSelfPermission(AppImpl.getAppContext(), Manifest.permission.POST_NOTIFICATIONS);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return notificationManager.areNotificationsEnabled();
        }
        return NotificationManagerCompat.from(AppImpl.getAppContext()).areNotificationsEnabled();
    }

    /**
     * Acts only on API 33 and above. On lower levels, or when a rationale is due and _needTips is
     * false, the callback is never called, so callers must not wait on it then.
     */
    public void askNotificationPermission33(AppCompatActivity firstActivity, notificationPermissionCallback _callback, boolean _needTips) {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(AppImpl.getAppContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // notification has permission
                _callback.notificationPermissionCompletionHandler(true);
            } else if (firstActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // The user denied before; explain and point to the settings instead.
                if (_needTips) {
                    showTipDialog(firstActivity, _callback);
                }
            } else {
                // You can directly ask for the permission.
                // The registered ActivityResultCallback gets the result of this request.
                firstActivity.getActivityResultRegistry().register("notificationPermission",
                        new ActivityResultContracts.RequestPermission(), isGranted -> {
                            if (isGranted) {
                                // permission granted
                                _callback.notificationPermissionCompletionHandler(true);
                            } else {
                                // permission denied by the user
                                _callback.notificationPermissionCompletionHandler(false);
                            }
                        }
                ).launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * On API 33 and above it delegates with tips enabled. Below that there is no runtime prompt,
     * so it reports true when notifications are already on and otherwise shows the tip dialog.
     */
    public void openNotificationPermission(AppCompatActivity firstActivity, notificationPermissionCallback _callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            askNotificationPermission33(firstActivity, _callback, true);
        } else {
            if (checkPermission() == true) {
                _callback.notificationPermissionCompletionHandler(true);
            } else {
                showTipDialog(firstActivity, _callback);
            }
        }
    }

    /**
     * The positive button opens the settings screen and reports true without rechecking the
     * permission; the negative one reports false. Dismissing the dialog any other way calls
     * neither.
     */
    private void showTipDialog(Activity activity, notificationPermissionCallback _callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.notification_permission);
        builder.setPositiveButton(R.string.go_setting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openNotificationSettingsForApp(activity);
                _callback.notificationPermissionCompletionHandler(true);
            }
        });
        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _callback.notificationPermissionCompletionHandler(false);
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Tries the app's notification settings screen first. If starting it throws, for example
     * because no activity handles the action, it falls back to the general app details screen for
     * this package.
     */
    public static void openNotificationSettingsForApp(Context context) {
        // Links to this app's notification settings.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, AppImpl.appContext.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, AppImpl.appContext.getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent.putExtra("app_package", AppImpl.appContext.getPackageName());
                intent.putExtra("app_uid", AppImpl.appContext.getApplicationInfo().uid);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", AppImpl.appContext.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        }
    }


    /**
     * Asynchronous: the listener runs when Firebase finishes, and only a successful fetch reaches
     * setApnsToken. A failure is logged and leaves the stored token unchanged.
     */
    public void checkFirebaseToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                Log.d(TAG, "Fetching FCM registration token success：" + token);

                setApnsToken(token);
            }
        });
    }

    /**
     * The token is stored before syncing, so one set while the page is not mounted is kept for a
     * later syncApnsToken call.
     */
    public void setApnsToken(String token) {
        apnsToken = token;
        syncApnsToken();
    }

    /**
     * Posts to the main looper because a WebView must be driven from the UI thread, while callers
     * such as the messaging service may run on other threads. The token goes inside single quotes
     * in the javascript: URL, so window.ocBridge_setApnsToken receives it as one string argument.
     */
    public void syncApnsToken() {
        if (WebViewSingleton.getInstance().getVueMounted() && !apnsToken.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    String js_token = String.format("javascript:window.ocBridge_setApnsToken('%s')",apnsToken);
                    WebViewSingleton.getInstance().getWebView().loadUrl(js_token);
                }
            });

        }
    }

    /**
     * Receives the outcome of a permission flow; true can also mean the user was only sent to the
     * settings screen.
     */
    public interface notificationPermissionCallback {
        void notificationPermissionCompletionHandler(Boolean granted);
    }

}

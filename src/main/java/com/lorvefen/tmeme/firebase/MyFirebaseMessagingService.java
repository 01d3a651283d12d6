/*
 * Turns Firebase Cloud Messaging data messages into local notifications and forwards refreshed
 * registration tokens to FireBaseManager. A message's type selects a string resource, and its JSON
 * argument array fills that resource's placeholders. sendNotification posts the result and
 * attaches every message field as extras on the activity the notification opens. Each data message
 * also enqueues a MyWorker job.
 */
package com.lorvefen.tmeme.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvefen.tmeme.AppImpl;
import com.lorvefen.tmeme.LaunchActivity;
import com.lorvefen.tmeme.MainActivity;
import com.lorvefen.tmeme.R;
import com.lorvefen.tmeme.utils.ForegroundCheck;
import com.lorvefen.tmeme.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when a message is received. The "title" field selects the string resource
     * used as the text, the "body" field holds a JSON array of its format arguments.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            scheduleJob();

            Map<String, String> data = remoteMessage.getData();
            String notificationType = data.get("title");
            String notificationContent = data.get("body");
            List<String> args = new ArrayList<>();
            // A missing or malformed body is caught and leaves args empty, which still allows a
            // notification whose text needs no arguments.
            try {
                JSONArray localArgs = JSONArray.fromObject(notificationContent);
                for(Object obj :localArgs) {
                    args.add(obj.toString());
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            int resId = 0;
            // Only these known types name their own resource; anything else, including a missing
            // title, uses DEFAULT. getIdentifier returns 0 when no string of that name exists, and
            // then no notification is sent.
            if ("NORMAL".equals(notificationType) || "CASE_REPLY".equals(notificationType) ||
                    "LIKE".equals(notificationType) || "COMMENT".equals(notificationType)
                    || "COMMENT_COMMENT".equals(notificationType) || "FOLLOW".equals(notificationType) ||
                    "AT".equals(notificationType) || "TOPIC_EVENT_UPDATE".equals(notificationType)) {
                resId = getResources().getIdentifier(notificationType, "string", getPackageName());
            } else {
                // DEFAULT
                resId = getResources().getIdentifier("DEFAULT", "string", getPackageName());
            }
            // The array is passed as varargs, so its entries fill the placeholders in order: with
            // body ["3","x"], a resource text of "%1$s new from %2$s" becomes "3 new from x".
            Object[] arr = args.toArray(new String[args.size()]);
            if (resId != 0) {
                String notificationText = getResources().getString(resId);
                // If the arguments do not fit the format, for example too few for its
                // placeholders, the exception is caught and the raw resource text is shown.
                try {
                    notificationText = String.format(notificationText,arr);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // The formatted text becomes the notification body, while the title is a fixed
                // string.
                sendNotification(data, "MemeHouse", notificationText);
            }

        }
    }

    /**
     * Called when the FCM registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class).build();
        // Enqueued once per data message with no uniqueness constraint, so several messages queue
        // several jobs.
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Hands the new token to FireBaseManager, which passes it on to the web view.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        FireBaseManager.getInstance().setApnsToken(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param datas message data, passed on to the opened activity as extras.
     * @param title notification title.
     * @param messageBody notification text.
     */
    private void sendNotification(Map<String,String> datas,String title,String messageBody) {
        // Every data field, title and body included, is copied so the opened activity can read the
        // message from its intent extras.
        Bundle bundle = new Bundle();
        for (String key:datas.keySet()) {
            bundle.putString(key,datas.get(key));
        }

        Context context = AppImpl.getAppContext();
        Class  cls = LaunchActivity.class;
        // MainActivity is targeted only when Utils.isExistMainActivity returns true; otherwise
        // LaunchActivity is started.
        boolean isExist = Utils.isExistMainActivity(context, MainActivity.class);
        if (isExist) {
            cls = MainActivity.class;
        }

        Intent intent = new Intent(this, cls);
        intent.putExtras(bundle);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent per target
        // activity and replaces its extras with this message's. FLAG_IMMUTABLE is required when
        // targeting API 31 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not make a duplicate, so this
            // runs for every message.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "MemeHouse_default_channel",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }

        Notification notification = notificationBuilder.build();

        // The last five digits of the current time serve as notification id.
        String notifyId = String.valueOf(new Date().getTime());
        // With epoch milliseconds ending in 07342 the id is 7342, since Integer.valueOf drops the
        // leading zero. Ids stay within 0 to 99999 and repeat every 100 seconds, so a later
        // notification can replace an earlier one.
        notifyId = notifyId.substring(notifyId.length() - 5);
        // Only notify while the app is in the background.
        Boolean isForeground = ForegroundCheck.get().isForeground();
        if (!isForeground) {
            notificationManager.notify(Integer.valueOf(notifyId) , notification);
        }
    }
}

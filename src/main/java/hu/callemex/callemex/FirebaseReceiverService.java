/*
 * Turns FCM messages that carry data into tapable notifications that open WebViewActivity at the
 * message's path. onMessageReceived takes the "url" and "message" data values and hands them to
 * showNotification. That method builds the PendingIntent and the notification, creates the channel
 * where the platform needs one, and posts it. The static notificationId counter gives each posted
 * notification its own id and its own request code.
 */
package hu.callemex.callemex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseReceiverService extends FirebaseMessagingService {
    /**
     * Incremented after every notify so each message gets its own notification instead of
     * replacing the last one. It is shared by all service instances and is also the PendingIntent's
     * request code, so that each notification opens its own url.
     */
    static int notificationId = 0;
    /**
     * Refers to the service itself and serves as the Context for intents, resources and system
     * services.
     */
    Context context = this;

    public FirebaseReceiverService() {
    }

    private void showNotification(String url, String msg) {
        // On Android 13 and later without POST_NOTIFICATIONS the message is dropped silently, and
        // notificationId does not advance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if(checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        Intent intent = new Intent(context, WebViewActivity.class);

        // If WebViewActivity is already in the task, CLEAR_TOP removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The url value is a path that WebViewActivity appends to web_app_url.
        intent.putExtra("url", url);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 12 a PendingIntent must state its mutability, so IMMUTABLE is added there;
        // ONE_SHOT lets each intent be used only once.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_ONE_SHOT;

        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId /* Request code */, intent,
                        pendingFlags);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.notificatoin_drop_large);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.mipmap.ic_favorite_white_24dp)
                        .setLargeIcon(icon)
                        .setContentTitle(context.getString(R.string.notification_head))
                        .setLights(Color.GREEN, 2000, 500)
                        .setVibrate(new long[]{500, 1000})
                        .setContentText(msg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not make a second one, so
            // running this on every message keeps one channel.
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setName(getString(R.string.default_notification_channel_name));
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        Log.d("FcmReceiverService", "Url: " + url);
        Log.d("FcmReceiverService", "Msg: " + msg);
        // The id is used before it is incremented, so ids go 0, 1, 2 in the order messages are
        // shown.
        notificationManager.notify(notificationId, builder.build());
        notificationId++;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String url;
        String msg;

        Log.d("FcmReceiverService", "Received FCM message");

        // Messages without data are ignored. A missing "message" key gives a notification with
        // null text. A missing "url" key puts a null extra, which WebViewActivity treats as
        // absent, so it loads plain web_app_url.
        if(!remoteMessage.getData().isEmpty()){
            url = remoteMessage.getData().get("url");
            msg = remoteMessage.getData().get("message");
            showNotification(url, msg);
        }
    }
}

/*
 * Checks that a push data message handled by FirebaseReceiverService becomes a notification on the
 * "messages" channel that opens WebViewActivity at the message's url. Each message goes through
 * receive. The posted notifications are read back from Robolectric's shadow NotificationManager,
 * and opened pulls out the Intent saved in a notification's content PendingIntent. Each test
 * grants the notification permission itself, because a message that arrives without it must post
 * nothing.
 */
package hu.callemex.callemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseReceiverServiceTest {
    /**
     * Builds and creates a fresh service for every message, so nothing carries over between
     * messages through the service object; only the notification manager gathers the results.
     */
    static void receive(Map<String, String> data) {
        Robolectric.buildService(FirebaseReceiverService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static Intent opened(Notification notification) {
        // Needs contentIntent to be set; a notification posted without one would fail here with a
        // NullPointerException.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void dataMessagePostsNotificationOpeningItsUrl() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive(Map.of("url", "/orders/7", "message", "Order shipped"));
        Notification notification = notifications().get(0);
        assertEquals("messages", notification.getChannelId());
        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order shipped", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Order shipped", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(R.mipmap.ic_favorite_white_24dp, notification.getSmallIcon().getResId());
        assertTrue(notification.getLargeIcon() != null && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(WebViewActivity.class.getName(), opened(notification).getComponent().getClassName());
        assertEquals("/orders/7", opened(notification).getStringExtra("url"));
    }

    @Test
    public void emptyDataOrNoPermissionPostsNothing() {
        // This first message arrives before the permission is granted and must be dropped. The
        // second arrives with permission but an empty map and must be dropped too, so the single
        // empty check at the end covers both cases.
        receive(Map.of("url", "/a", "message", "denied"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive(Map.of());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void eachMessageGetsItsOwnNotificationAndUrl() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive(Map.of("url", "/a", "message", "first"));
        receive(Map.of("url", "/b", "message", "second"));
        // A count of two means the second post did not replace the first, so the two messages were
        // not posted under one notification id.
        assertEquals(2, notifications().size());
        // Notifications come back in posting order, and distinct urls show that each notification
        // keeps its own content intent rather than sharing the latest extra.
        assertEquals("/a", opened(notifications().get(0)).getStringExtra("url"));
        assertEquals("/b", opened(notifications().get(1)).getStringExtra("url"));
    }
}

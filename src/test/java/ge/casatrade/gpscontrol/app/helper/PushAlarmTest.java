/*
 * Checks, under Robolectric, how the app's Firebase messaging service handles a pushed data
 * message: with both an alarm type and a name it posts a notification, and in every case it posts
 * the message itself on the default EventBus. The test subscribes itself to that bus around each
 * test, so each posted RemoteMessage lands in a list. It reads notifications back through
 * Robolectric's shadow of the NotificationManager.
 */
package ge.casatrade.gpscontrol.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import ge.casatrade.gpscontrol.app.activities.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A push alarm delivered to the app's messaging service posts its notification and its event. */
@RunWith(RobolectricTestRunner.class)
public class PushAlarmTest {

    /**
     * Filled by on(); JUnit makes a new instance for each test method, so counts never carry over
     * from one test to the next.
     */
    private final List<RemoteMessage> posted = new ArrayList<>();
    private NotificationManager notifications;

    /**
     * With no threadMode, EventBus delivers on the posting thread, so a post made inside
     * onMessageReceived is already recorded when deliver returns.
     */
    @Subscribe
    public void on(RemoteMessage message) {
        posted.add(message);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // The default bus is process-wide, so a test left registered would keep collecting events
        // from later tests.
        EventBus.getDefault().unregister(this);
    }

    private void deliver(RemoteMessage message) {
        // A fresh service per message, created through onCreate, then handed the message directly,
        // as Firebase does on receipt.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }

    @Test
    public void alarmPostsNotificationThatOpensLogin() {
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm").addData("alarmstype", "8").addData("name", "Van 12").build();
        deliver(message);

        // The argument is the notification id, so the alarm must be posted under id 0.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Van 12", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is not in the message: it is the app's fixed label for alarm type 8.
        assertEquals("სიჩქარის გადაჭარბების განგაში", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, posted.size());
        assertSame(message, posted.get(0));
        // Notifications need a channel from Android 8.0 on, so the service must have created
        // "default".
        assertNotNull(notifications.getNotificationChannel("default"));
    }

    @Test
    public void messageWithoutAlarmFieldsPostsNoNotificationButTheEvent() {
        deliver(new RemoteMessage.Builder("sender@fcm").addData("name", "Van 12").build());
        deliver(new RemoteMessage.Builder("sender@fcm").addData("alarmstype", "3").build());
        deliver(new RemoteMessage.Builder("sender@fcm").build());

        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(notifications).getNotification(0));
        // Each of the three messages lacks the name, the alarm type or both, yet each still
        // reaches the bus.
        assertEquals(3, posted.size());
    }
}

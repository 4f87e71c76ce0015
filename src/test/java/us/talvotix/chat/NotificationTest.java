package us.talvotix.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppTest;
import us.talvotix.BuildConfig;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.AppDriver;
import us.talvotix.Chat.ChatActivity;
import us.talvotix.Database.UserModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J35: a message while its chat is not open raises a notification; CLOSE dismisses it, REPLY
 * opens the chat (J30). With notifications off in the settings the phone only vibrates.
 */
public class NotificationTest extends AppTest {

    @Test
    public void notifiesIncomingMessage() throws Exception {
        Mate mate = Mate.create();
        MoviesActivity movies = Mate.login();
        Mate.tab(movies, 2);
        AppDriver.until("the chat connection", 20000, () -> Mate.app().isAuthenticated());
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        // The mate's photo can't be fetched (its file is gone); the looper stands while the
        // notification is made, so the stored mate is not refreshed from the server first.
        MatesFromChat stored = MatesFromChat.getModelToUid(mate.id);
        stored.setMateName(mate.name);
        stored.setSmallUri(BuildConfig.BASE_URL + "/files/gone_s.jpg");
        stored.save();
        mate.send(Mate.uid(), "ping");
        // The looper does not run during the sleep, which the comment above relies on.
        Thread.sleep(3000);
        // The app's notification is read by its id, 101; the same id is checked after CLOSE.
        AppDriver.until("the notification", 15000, () -> notifications.getNotification(101) != null);
        Notification notification = notifications.getNotification(101);
        assertEquals(mate.name, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ping", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("CLOSE", notification.actions[0].title.toString());
        assertEquals("REPLY", notification.actions[1].title.toString());
        // actions[0] is CLOSE.
        notification.actions[0].actionIntent.send();
        AppDriver.settle(500);
        // CLOSE only cancels the notification and opens nothing.
        assertNull(notifications.getNotification(101));

        UserModel user = UserModel.getCurrentUserModel();
        user.setNotificationsOff(true);
        user.save();
        mate.send(Mate.uid(), "pong");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // With notifications off, a 1000 ms vibration is the only sign of the message.
        AppDriver.until("the vibration", 10000, () -> shadowOf(vibrator).getMilliseconds() == 1000);
        AppDriver.settle(3000);
        // No notification comes for the second message.
        assertNull(notifications.getNotification(101));

        // The REPLY intent of the first notification still opens the chat after the notification
        // was dismissed.
        notification.actions[1].actionIntent.send();
        Activity chat = AppDriver.settle(2000);
        assertTrue(chat instanceof ChatActivity);
        assertTrue(AppDriver.texts(chat).contains(mate.name));
    }
}

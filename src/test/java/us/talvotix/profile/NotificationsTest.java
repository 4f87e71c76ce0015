package us.talvotix.profile;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Server;
import us.talvotix.Session;
import us.talvotix.Utils.TalvoTixSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J52: message notifications and vibration switched off on the settings tab. */
public class NotificationsTest extends AppTest {

    /** A mate signed in to the chat server, who writes to the user. */
    private static XMPPTCPConnection mate() throws Exception {
        String reply = Server.call("POST", "users", null, "provider=facebook&token=mate" + System.nanoTime());
        String token = reply.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        String id = reply.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(id, token).setServiceName("localhost").setHost("localhost").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setResource("test").build());
        c.connect();
        c.login();
        return c;
    }

    @Test
    public void switchedOffNotificationsOnlyVibrateAndThenNotEven() throws Exception {
        Session.login();
        // The chats tab connects to the chat server.
        Profile.tab(2);
        AppDriver.until("the chat connection", 30000, () -> {
            Object c = ReflectionHelpers.getField(TalvoTixSystem.getInstance(), "connection");
            return c != null && ((XMPPConnection) c).isAuthenticated();
        });
        AppDriver.click(AppDriver.current, "btnProfile");
        AppDriver.settle(1500);
        Profile.tab(2);
        AppDriver.click(AppDriver.current, "switchNotifications");
        XMPPTCPConnection mate = mate();
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        ChatManager.getInstanceFor(mate).createChat(UserModel.getUserSocialUid() + "@localhost", null).sendMessage("Hi");
        AppDriver.until("the vibration", 20000, () -> vibrator.getMilliseconds() == 1000);
        assertEquals(0, notifications.size());

        AppDriver.click(AppDriver.current, "switchVibrate");
        vibrator.reset();
        ChatManager.getInstanceFor(mate).createChat(UserModel.getUserSocialUid() + "@localhost", null).sendMessage("Again");
        String mateUid = mate.getUser().split("@")[0];
        AppDriver.until("the second message", 20000, () -> "Again".equals(ChatMessageModel.getLastMessage(mateUid).getMessageBody()));
        AppDriver.settle(1000);
        assertFalse(vibrator.isVibrating());
        assertEquals(0, vibrator.getMilliseconds());
        assertEquals(0, notifications.size());
        mate.disconnect();
    }
}

/*
 * Checks that message notifications and vibration follow the two switches on the settings tab. A
 * user signs in, and a second account registered on the backend connects to the chat server over
 * XMPP and writes to the user. The test watches Robolectric's shadow notification manager and
 * vibrator as the switches are clicked. Each click changes how the next incoming message is
 * handled, so the order of messages, clicks and checks is one sequence. It must not start until
 * the app's own chat connection is authenticated.
 */
package us.talvotix.profile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J52: message notifications and vibration switched off and on on the settings tab. */
public class NotificationsTest extends AppTest {

    /** A mate signed in to the chat server, who writes to the user. */
    private static XMPPTCPConnection mate() throws Exception {
        // Registers a fresh backend user; the System.nanoTime suffix makes the token differ on
        // every call, so each run gets a new account.
        String reply = Server.call("POST", "users", null, "provider=facebook&token=mate" + System.nanoTime());
        // Reads the reply as one-line JSON text and keeps only the captured value; if the field is
        // absent the pattern does not match and replaceAll returns the whole reply unchanged.
        String token = reply.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        String id = reply.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        // The backend id and access token serve as the XMPP user name and password; TLS is
        // required and the resource is fixed to "test".
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(id, token).setServiceName("localhost").setHost("localhost").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setResource("test").build());
        // Connect must come before login, which authenticates over the open connection.
        c.connect();
        c.login();
        return c;
    }

    @Test
    public void notificationsAndVibrationFollowTheSwitches() throws Exception {
        Session.login();
        // The chats tab connects to the chat server.
        Profile.tab(2);
        // Polls up to 30 s, reading the app singleton's private connection field by reflection; it
        // stays null until the chats tab has started it.
        AppDriver.until("the chat connection", 30000, () -> {
            Object c = ReflectionHelpers.getField(TalvoTixSystem.getInstance(), "connection");
            return c != null && ((XMPPConnection) c).isAuthenticated();
        });
        // Opens the profile screen on its settings tab, where the switches clicked below are
        // looked up by id name on the current activity.
        AppDriver.click(AppDriver.current, "btnProfile");
        AppDriver.settle(1500);
        Profile.tab(2);
        XMPPTCPConnection mate = mate();
        // The part before "@" of the mate's address is the key the app's database files the mate's
        // messages under, used below to wait for the third message.
        String mateUid = mate.getUser().split("@")[0];
        // Addresses the chat to the user's social uid at the localhost service.
        Chat chat = ChatManager.getInstanceFor(mate).createChat(UserModel.getUserSocialUid() + "@localhost", null);
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        chat.sendMessage("Hi");
        // With both switches on, notification 101 must appear and carry the fixed 500, 500
        // vibration pattern.
        AppDriver.until("the notification", 20000, () -> notifications.getNotification(101) != null);
        assertArrayEquals(new long[]{500, 500}, notifications.getNotification(101).vibrate);
        // vibration off: the next notification does not vibrate
        AppDriver.click(AppDriver.current, "switchVibrate");
        chat.sendMessage("Again");
        // Waits on the text rather than on presence, because the new message replaces notification
        // 101 instead of adding a second one.
        AppDriver.until("the second notification", 20000, () -> "Again".equals(notifications.getNotification(101)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        // With vibration off, no pattern is set on the notification.
        assertNull(notifications.getNotification(101).vibrate);

        // notifications off: no notification, and no vibration either while vibration is off
        manager.cancelAll();
        // With notifications off, nothing is posted, so the stored message is the only sign that
        // the app handled it.
        AppDriver.click(AppDriver.current, "switchNotifications");
        chat.sendMessage("Third");
        AppDriver.until("the third message", 20000, () -> "Third".equals(ChatMessageModel.getLastMessage(mateUid).getMessageBody()));
        AppDriver.settle(1000);
        // The vibrator has recorded no time at all so far.
        assertEquals(0, vibrator.getMilliseconds());
        // Turns vibration back on while notifications stay off.
        AppDriver.click(AppDriver.current, "switchVibrate");
        // the mate's typing notice has no body and does not vibrate
        Message typing = new Message();
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        // A chat-state-only message has no body, and the vibrator must still record nothing after
        // it.
        chat.sendMessage(typing);
        AppDriver.settle(2000);
        assertEquals(0, vibrator.getMilliseconds());
        chat.sendMessage("Fourth");
        // The vibrator alone must react: it has to reach 1000 ms while no notification is posted.
        AppDriver.until("the vibration", 20000, () -> vibrator.getMilliseconds() == 1000);
        assertEquals(0, notifications.size());
        // Closes the mate's session so it does not outlive the test.
        mate.disconnect();
    }
}

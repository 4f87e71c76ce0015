/*
 * After login the chat connection is still down. Idling the main looper for 20 minutes runs the
 * service's check, which connects and logs in. Each login sends a RegistrationIQ carrying the push
 * token, and a sending listener counts these. A second Smack session with the same uid and the
 * "Android" resource makes the server drop the app. Once that session disconnects, another 20
 * minutes brings the app back, a second registration goes out, and a mate's message arrives
 * unread.
 */
package us.talvotix.chat;

import android.os.Looper;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Chat.RegistrationIQ;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.UserModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J36: the message service's 20-minute check brings the chat connection up, and back after it
 * drops; each login registers the push token with the chat server.
 */
public class ReconnectTest extends AppTest {

    @Test
    public void reconnectsAndRegistersPush() throws Exception {
        Mate mate = Mate.create();
        Mate.login();
        String token = UserModel.getCurrentUserModel().getGcmToken();
        assertFalse(token.isEmpty());
        AbstractXMPPConnection app = Mate.app();
        List<IQ> pushes = new CopyOnWriteArrayList<>();
        // The listener is added before any connect, so the first registration is counted. Its
        // filter passes only RegistrationIQ, which keeps the cast valid.
        app.addPacketSendingListener(stanza -> pushes.add((IQ) stanza), stanza -> stanza instanceof RegistrationIQ);
        // Because the connection starts down, the later login must come from the 20-minute check.
        assertFalse(app.isConnected());

        twentyMinutes();
        AppDriver.until("the chat connection", 20000, app::isAuthenticated);
        AppDriver.until("the push token", 10000, () -> pushes.size() == 1);
        // The registration is addressed to the server's domain.
        assertEquals("localhost", pushes.get(0).getTo());
        assertTrue(pushes.get(0).toXML().toString().contains("<key>" + token + "</key>"));

        // The same account logs in elsewhere with the app's resource: the server drops the app.
        Mate other = new Mate(Mate.uid(), "", UserModel.getUserServerToken(), "Android");
        AppDriver.until("the drop", 10000, () -> !app.isConnected());
        // The competing session is closed before the next check.
        other.connection.disconnect();
        twentyMinutes();
        AppDriver.until("the chat connection again", 20000, app::isAuthenticated);
        // A count of two shows that the reconnect logged in and registered again.
        AppDriver.until("the push token again", 10000, () -> pushes.size() == 2);
        mate.send(Mate.uid(), "still there");
        // This shows that the restored session receives messages.
        AppDriver.until("the message", 10000, () -> "still there".equals(ChatMessageModel.getLastUnreadMessageIfExist(mate.id)));
    }

    private static void twentyMinutes() {
        // Robolectric's idleFor advances the main looper's clock by that span and runs the tasks
        // that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
    }
}

package us.talvotix.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Database.ChatMessageModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J31: the mate's typing, messages both ways, the delivered mark (only once the mate sees the
 * user's presence, and only on the message it confirms), and an open chat is read and silent.
 */
public class MessagesTest extends AppTest {

    @Test
    public void chatsWithMate() throws Exception {
        Mate mate = Mate.create();
        Activity chat = Mate.openChat(Mate.login());
        String uid = Mate.uid();

        // typing in a chat with no messages yet: one row, gone when the mate stops, each time
        for (int i = 0; i < 2; i++) {
            mate.typing(uid, ChatState.composing);
            AppDriver.until("typing", 10000, () -> AppDriver.texts(chat).contains(mate.name + " is typing..."));
            // Exactly one row in both rounds, so a second composing adds no second row.
            assertEquals(1, Collections.frequency(AppDriver.texts(chat), mate.name + " is typing..."));
            mate.typing(uid, ChatState.paused);
            AppDriver.until("typing ends", 10000, () -> !AppDriver.texts(chat).contains(mate.name + " is typing..."));
        }

        Mate.say(chat, "hi");
        AppDriver.until("the mate gets hi", 10000, () -> mate.received.contains("hi"));
        mate.send(uid, "hello back");
        AppDriver.until("the reply", 10000, () -> AppDriver.texts(chat).contains("hello back"));

        // Showing "hi" asked for the mate's presence; once the mate accepted, its receipts come.
        AppDriver.until("the handshake", 10000, () -> mate.subscription(uid) == ItemType.from);
        Mate.say(chat, "again");
        AppDriver.until("delivered", 10000, () -> AppDriver.texts(chat).contains("Delivered"));
        List<String> texts = AppDriver.texts(chat);
        // Only "again" gets a receipt; "hi" went before the handshake.
        assertEquals(1, Collections.frequency(texts, "Delivered"));
        // Newest first: "again", its mark, then the mate's older reply.
        assertTrue(texts.indexOf("again") < texts.indexOf("Delivered") && texts.indexOf("Delivered") < texts.indexOf("hello back"));

        // Gives any late notification or unread marking time to appear before the checks.
        AppDriver.settle(2000);
        assertTrue(ChatMessageModel.getLastUnreadMessages(mate.id).isEmpty());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A message to the open chat raises no notification.
        assertEquals(0, shadowOf(notifications).size());
    }
}

/*
 * The user sends "keep" and "drop" to a new mate, long-presses the "drop" bubble and confirms. The
 * bubble and its "Delivered" mark must then be gone. Recreating the chat screen shows whether the
 * deletion reached storage, with "keep" still there.
 */
package us.talvotix.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J32: a long press on a message deletes it after the confirmation, for good. */
public class DeleteMessageTest extends AppTest {

    @Test
    public void deletesMessage() throws Exception {
        Mate mate = Mate.create();
        Activity chat = Mate.openChat(Mate.login());
        // "keep" goes before the mate sees the user's presence, so only "drop" is delivered
        Mate.say(chat, "keep");
        // The wait ends once the mate's roster lists the user as "from". After that the mate
        // returns receipts.
        AppDriver.until("the handshake", 10000, () -> mate.subscription(Mate.uid()) == ItemType.from);
        Mate.say(chat, "drop");
        // Only "drop" is confirmed, so this single mark belongs to it.
        AppDriver.until("the messages", 10000, () -> AppDriver.texts(chat).contains("Delivered"));

        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.recyclerView);
        // Only the bubbles currently laid out are searched. The long press goes to the content of
        // each one showing "drop".
        for (int i = 0; i < messages.getChildCount(); i++) {
            View bubble = messages.getChildAt(i);
            if (AppDriver.texts(bubble).contains("drop")) {
                bubble.findViewById(R.id.rlContent).performLongClick();
            }
        }
        // The pause lets the confirmation dialog appear before it is read.
        AppDriver.settle(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("Delete this message?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(500);
        assertFalse(AppDriver.texts(chat).contains("drop"));
        // The mark sat on the deleted message only, so it goes with it.
        assertFalse(AppDriver.texts(chat).contains("Delivered"));

        // A recreated activity rebuilds its list from stored messages, so "drop" stays away only
        // if it was deleted there too.
        Activity reopened = AppDriver.controller(chat).recreate().get();
        AppDriver.settle(500);
        assertTrue(AppDriver.texts(reopened).contains("keep"));
        assertFalse(AppDriver.texts(reopened).contains("drop"));
    }
}

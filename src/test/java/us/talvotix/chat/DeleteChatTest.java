/*
 * A mate made on the backend subscribes to the logged-in user and sends "bye", which puts one row
 * into the Chats tab. The test long-presses that row and confirms the dialog. It then checks three
 * things: the tab shows its empty state, the app's roster no longer holds the mate, and no stored
 * messages remain for it.
 */
package us.talvotix.chat;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J34: a long press on a chat of the Chats tab deletes it, after the confirmation. */
public class DeleteChatTest extends AppTest {

    @Test
    public void deletesChat() throws Exception {
        Mate mate = Mate.create();
        View chats = Mate.tab(Mate.login(), 2);
        ListView list = (ListView) chats.findViewById(R.id.listView);
        // The app's connection has to be authenticated before the mate subscribes, because the
        // app's acceptance is what adds the mate to its roster and so to this list.
        AppDriver.until("the chat connection", 20000, () -> Mate.app().isAuthenticated());
        mate.subscribe(Mate.uid());
        mate.send(Mate.uid(), "bye");
        AppDriver.until("the row", 20000, () -> AppDriver.texts(list).contains("bye"));

        // consumed, so the row's click (opening the chat) does not follow
        assertTrue(list.getChildAt(0).findViewById(R.id.btnMateChat).performLongClick());
        // The latest dialog is the confirmation that the long press opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains(AppDriver.current.getString(R.string.do_you_want)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are required: the empty-state text shows and the list itself is hidden.
        AppDriver.until("the empty list", 10000, () -> chats.findViewById(R.id.tvYouNeedSet).isShown() && !list.isShown());
        // The roster is read on the app's own connection, by the mate's bare address id@localhost.
        assertNull(Roster.getInstanceFor(Mate.app()).getEntry(mate.id + "@localhost"));
        // This checks that the local messages were deleted, not only the row.
        assertEquals(0, ChatMessageModel.getChatsList(mate.id).size());
    }
}

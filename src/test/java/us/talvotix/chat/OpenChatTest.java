/*
 * The chat with the newest mate is opened twice. The first time it opens from the mates tab. The
 * second time it opens from that mate's details screen, after going back. Each time the chat
 * screen must show the mate's name. Last, the ignore dialog is shown for the user's own uid, and
 * the test checks that no fragment under its tag is left.
 */
package us.talvotix.chat;

import android.app.Activity;

import org.junit.Test;

import us.talvotix.Activities.MateDetailsActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppTest;
import us.talvotix.Database.UserModel;
import us.talvotix.AppDriver;
import us.talvotix.Chat.ChatActivity;
import us.talvotix.Chat.DialogIgnore;
import us.talvotix.R;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J30: the chat with a mate opens from the mates list and from the mate's details. */
public class OpenChatTest extends AppTest {

    @Test
    public void opensFromMatesListAndDetails() throws Exception {
        Mate mate = Mate.create();
        MoviesActivity movies = Mate.login();
        Activity chat = Mate.openChat(movies);
        assertTrue(AppDriver.texts(chat).contains(mate.name));

        // The movies screen is resumed here so that the mates tab can be searched again.
        Mate.back(chat, movies);
        Mate.firstMate(movies).findViewById(R.id.btnMateDetails).performClick();
        Activity details = AppDriver.settle(2000);
        assertTrue(details instanceof MateDetailsActivity);
        AppDriver.click(details, "ivIconChat");
        chat = AppDriver.settle(1000);
        assertTrue(chat instanceof ChatActivity);
        assertTrue(AppDriver.texts(chat).contains(mate.name));
        // Blocking oneself has nothing to confirm.
        DialogIgnore.newInstance(UserModel.getUserSocialUid()).show(((ChatActivity) chat).getSupportFragmentManager(), "dialogIgnore");
        AppDriver.settle(500);
        // Null means the dialog removed itself without asking anything.
        assertNull(((ChatActivity) chat).getSupportFragmentManager().findFragmentByTag("dialogIgnore"));
    }
}

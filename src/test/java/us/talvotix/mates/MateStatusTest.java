/*
 * Tests the two marks a user can put on a mate from her details screen: favourite and ignore.
 * favourite() asks the server itself, with the user's token, for favourite women in the same range
 * openAlice uses, and looks for Alice's id in the reply. The favourite test toggles the mark twice
 * and checks the button text, the server and the list badge in between. The ignore test first
 * gives Alice a stored message, a chat-list entry and a roster entry. After the confirmation it
 * expects all of them gone, the server answering 404 for her and her row missing from a wider
 * search.
 */
package us.talvotix.mates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import us.talvotix.Activities.MateDetailsActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MateStatusTest extends AppTest {

    private static boolean favourite() {
        // True only if the JSON reply holds "id":"100000000000001" exactly, so any other mate in
        // the reply does not count.
        return Server.call("GET", "mates?radius=1&min_age=25&max_age=50&gender=female&only_favorites=true",
                UserModel.getUserServerToken(), null).contains("\"id\":\"" + Mates.ALICE + "\"");
    }

    @Test
    public void favouriteIsAddedAndRemoved() {
        MoviesActivity movies = Mates.login();
        MateDetailsActivity details = Mates.openAlice();
        AppDriver.click(details, "ibAddFavorite");
        assertTrue(AppDriver.texts(details).contains(details.getString(R.string.IS_FAVORITE)));
        // The server update is not awaited by the click, so the test polls until the favourite
        // shows up there.
        AppDriver.until("the favourite on the server", 10000, MateStatusTest::favourite);

        Mates.back(details, movies);
        Drawable badge = ((ImageView) Mates.row("Alice").findViewById(R.id.ivBadge)).getDrawable();
        assertEquals(R.drawable.ic_favorite, shadowOf(badge).getCreatedFromResId());

        // Reopening from the row keeps the filter from openAlice. A second tap on the same button
        // removes the favourite again.
        Mates.row("Alice").findViewById(R.id.btnMateDetails).performClick();
        details = (MateDetailsActivity) AppDriver.settle(2000);
        AppDriver.click(details, "ibAddFavorite");
        assertTrue(AppDriver.texts(details).contains(details.getString(R.string.ADD_FAVORITE)));
        AppDriver.until("the favourite gone from the server", 10000, () -> !favourite());
    }

    @Test
    public void ignoredMateLeavesTheListTheChatsAndTheRoster() throws Exception {
        MoviesActivity movies = Mates.login();
        MateDetailsActivity details = Mates.openAlice();
        // a chat with her: a message, her chat-list entry, her roster entry
        ChatMessageModel.addMessageToDatabase(new Date(), Constants.MESSAGE_TYPE.RECEIVED_MESSAGE, Mates.ALICE, "hi", "m1");
        MatesFromChat.getModelToUid(Mates.ALICE);
        // The roster entry's address is Alice's uid joined to the user's chat server with "@".
        String jid = Mates.ALICE + "@" + UserModel.getCurrentUserModel().getChatUrl();
        // The roster stays null until the chat connection is up, so it is waited for before an
        // entry is added.
        AppDriver.until("the chat roster", 30000, () -> ChatSystem.getInstance().getRoster() != null);
        Roster roster = ChatSystem.getInstance().getRoster();
        roster.createEntry(jid, "Alice", null);
        AppDriver.until("the roster entry", 10000, () -> roster.getEntry(jid) != null);

        AppDriver.click(details, "ibIgnore");
        AppDriver.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the ignore opens a new MoviesActivity. The test needs a different instance
        // from movies, showing pager page 1.
        Activity after = AppDriver.settle(2000);
        assertTrue(after instanceof MoviesActivity && after != movies);
        assertEquals(1, ((ViewPager) after.findViewById(R.id.pager)).getCurrentItem());
        // the cleared task's screens end once the new one shows
        AppDriver.controller(details).destroy();
        AppDriver.controller(movies).destroy();
        // A 404 for Alice's user record, asked with the user's token, is taken as the sign that
        // the ignore reached the server.
        AppDriver.until("the ignore on the server", 10000, () ->
                Server.call("GET", "users/" + Mates.ALICE, UserModel.getUserServerToken(), null).startsWith("404"));
        assertTrue(ChatMessageModel.getChatsList(Mates.ALICE).isEmpty());
        assertNull(MatesFromChat.getModelIfExists(Mates.ALICE));
        // An empty string here means no stored movie list remains for her.
        assertEquals("", MatesMoviesModel.getFullListOnMateMovies(Mates.ALICE));
        assertNull(roster.getEntry(jid));
        // the women within 30 mi, the nearest first, without her
        Mates.filter(30, 18, 60, false, true, false);
        // A non-empty list keeps the missing row from passing just because nothing was loaded.
        assertTrue(Mates.list().getCount() > 0);
        assertNull(Mates.row("Alice"));
    }
}

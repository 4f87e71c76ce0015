package us.talvotix.chat;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J31: chats with no stored messages (they went to the user's other device) get their history
 * from the chat server's archive, with the user's own messages on their side, again after
 * logging out and in (J33).
 */
public class HistoryTest extends AppTest {

    @Test
    public void fetchesHistory() throws Exception {
        Mate mate = Mate.create(), other = Mate.create();
        MoviesActivity movies = Mate.login();
        // A second session of the same user under another resource: messages to the user reach it
        // too, and what it sends counts as the user's own.
        Mate tablet = new Mate(Mate.uid(), "", UserModel.getUserServerToken(), "Tablet");
        mate.subscribe(Mate.uid());
        other.subscribe(Mate.uid());
        mate.send(Mate.uid(), "old news");
        other.send(Mate.uid(), "other news");
        AppDriver.until("the tablet gets them", 10000, () -> tablet.received.containsAll(Arrays.asList("old news", "other news")));
        Thread.sleep(1000); // the archive's times are whole seconds
        tablet.send(mate.id, "my answer");
        AppDriver.until("the mate gets it", 10000, () -> mate.received.contains("my answer"));
        // The app's store has none of these messages, so its only source is the server's archive.
        tablet.connection.disconnect();
        // Taken after every message was sent, so each stored time must fall before it.
        Date fetched = new Date();

        ListView list = (ListView) Mate.tab(movies, 2).findViewById(R.id.listView);
        AppDriver.until("the rows with history", 30000, () -> AppDriver.texts(list).containsAll(Arrays.asList("my answer", "other news")));
        // stored at the times they were sent, not at the time they were fetched
        for (ChatMessageModel message : ChatMessageModel.getChatsList(mate.id)) {
            assertTrue(message.getTimeStamp().before(fetched));
        }
        // the rows were ordered before the history came, so the mate's row is found by its text
        list.getChildAt(AppDriver.texts(list.getChildAt(0)).contains("my answer") ? 0 : 1).findViewById(R.id.btnMateChat).performClick();
        Activity chat = AppDriver.settle(1000);
        List<String> texts = AppDriver.texts(chat);
        assertTrue(texts.containsAll(Arrays.asList("my answer", "old news")));
        // the newest first; the day's header after its messages, so it is drawn above them
        String header = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(fetched);
        // The texts run newest first: the answer, the older message, then the day's header.
        assertTrue(texts.indexOf("my answer") < texts.indexOf("old news") && texts.indexOf("old news") < texts.indexOf(header));
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.recyclerView);
        for (int i = 0; i < messages.getChildCount(); i++) {
            View bubble = messages.getChildAt(i);
            if (AppDriver.texts(bubble).contains("my answer") || AppDriver.texts(bubble).contains("old news")) {
                // Only the user's own bubbles (right side) have the delivered mark.
                assertEquals(AppDriver.texts(bubble).contains("my answer"), bubble.findViewById(R.id.delivered) != null);
            }
        }

        Mate.back(chat, movies);
        // Log out is on the third tab of the profile screen.
        AppDriver.click(movies, "btnProfile");
        ((TabLayout) AppDriver.settle(1500).findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppDriver.settle(1000);
        AppDriver.click(AppDriver.current, "btnLogOut");
        AppDriver.click(AppDriver.settle(3000), "btnLogin");
        AppDriver.until("the movies screen", 60000, () -> AppDriver.current instanceof MoviesActivity);
        ListView again = (ListView) Mate.tab((MoviesActivity) AppDriver.current, 2).findViewById(R.id.listView);
        // After logging in again the rows must come back from the archive as before.
        AppDriver.until("the history again", 30000, () -> AppDriver.texts(again).containsAll(Arrays.asList("my answer", "other news")));
    }
}

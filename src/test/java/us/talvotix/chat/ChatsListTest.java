package us.talvotix.chat;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Chat.ChatActivity;
import us.talvotix.R;

import static org.junit.Assert.assertTrue;

/**
 * J33: the Chats tab lists the roster's mate with the last message and the number of unread
 * ones; the row opens the chat (J30), which reads them.
 */
public class ChatsListTest extends AppTest {

    @Test
    public void listsMateWithUnreadCount() throws Exception {
        Mate mate = Mate.create();
        MoviesActivity movies = Mate.login();
        View chats = Mate.tab(movies, 2);
        AppDriver.until("the chat connection", 20000, () -> Mate.app().isAuthenticated());

        mate.subscribe(Mate.uid());
        mate.send(Mate.uid(), "one");
        mate.send(Mate.uid(), "two");
        ListView list = (ListView) chats.findViewById(R.id.listView);
        AppDriver.until("the row", 20000, () -> list.getChildCount() == 1
                && AppDriver.texts(list).containsAll(Arrays.asList(mate.name, "two", "2")));

        list.getChildAt(0).findViewById(R.id.btnMateChat).performClick();
        Activity chat = AppDriver.settle(1000);
        assertTrue(chat instanceof ChatActivity);
        assertTrue(AppDriver.texts(chat).containsAll(Arrays.asList(mate.name, "one", "two")));
        Mate.back(chat, movies);
        AppDriver.until("read", 10000, () -> !AppDriver.texts(list).contains("2"));
        assertTrue(AppDriver.texts(list).contains("two"));
    }
}

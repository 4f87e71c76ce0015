package us.talvotix.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppTest;
import us.talvotix.AppDriver;
import us.talvotix.Chat.ChatActivity;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.R;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J33: the Chats tab lists the roster's mates, the newest chat first, with the last message and
 * the number of unread ones; the row opens the chat (J30), which reads them. With no chats it
 * shows the empty state, also on a movies screen rebuilt from a notification.
 */
public class ChatsListTest extends AppTest {

    @Test
    public void listsMatesNewestFirstWithUnreadCount() throws Exception {
        Mate mate = Mate.create();
        MoviesActivity movies = Mate.login();
        Mate.tab(movies, 2);
        AppDriver.until("the chat connection", 20000, () -> Mate.app().isAuthenticated());

        // a first message from a mate not in the roster yet; tapping its notification rebuilds the screen
        Mate other = Mate.create();
        other.send(Mate.uid(), "first");
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        AppDriver.until("the notification", 15000, () -> notifications.getNotification(101) != null);
        notifications.getNotification(101).contentIntent.send();
        // Sending the content intent starts a new movies screen, which settle returns as the
        // current activity.
        MoviesActivity rebuilt = (MoviesActivity) AppDriver.settle(1000);
        // the cleared task's screen ends once the new one shows
        AppDriver.controller(movies).destroy();
        // The rebuilt screen holds its own fragments, so the Chats tab's views are taken from it,
        // not from the first screen.
        View chats = Mate.tab(rebuilt, 2);
        other.send(Mate.uid(), "second");
        // Waits on the database rather than the screen, because the list gets no row while the
        // sender is not in the roster.
        AppDriver.until("the second message", 10000, () -> "second".equals(ChatMessageModel.getLastMessage(other.id).getMessageBody()));
        AppDriver.settle(1000);
        // The empty state still shows: the stored messages of a mate outside the roster give no
        // row.
        assertTrue(chats.findViewById(R.id.tvYouNeedSet).isShown());
        // the unread badge shows on the tab bar
        TabLayout tabs = (TabLayout) rebuilt.findViewById(R.id.tab_layout);
        // The badge is visible only if the tab icon's color differs from the bar's background.
        assertNotEquals(((ColorDrawable) tabs.getBackground()).getColor(),
                ((GradientDrawable) tabs.getTabAt(2).getIcon()).getColor().getDefaultColor());

        mate.subscribe(Mate.uid());
        mate.send(Mate.uid(), "one");
        mate.send(Mate.uid(), "two");
        ListView list = (ListView) chats.findViewById(R.id.listView);
        // One row with the mate's name, the last message "two" and the unread count 2.
        AppDriver.until("the row", 20000, () -> list.getChildCount() == 1
                && AppDriver.texts(list).containsAll(Arrays.asList(mate.name, "two", "2")));
        // two chats, the newest first whatever the roster's order
        other.subscribe(Mate.uid());
        AppDriver.until("the mate on top", 20000, () -> list.getChildCount() == 2
                && AppDriver.texts(list.getChildAt(0)).contains("two"));
        other.send(Mate.uid(), "three");
        AppDriver.until("the other on top", 20000, () -> AppDriver.texts(list.getChildAt(0)).contains("three"));

        // Row 1 is the first mate now, since the other's "three" is newer.
        list.getChildAt(1).findViewById(R.id.btnMateChat).performClick();
        Activity chat = AppDriver.settle(1000);
        assertTrue(chat instanceof ChatActivity);
        assertTrue(AppDriver.texts(chat).containsAll(Arrays.asList(mate.name, "one", "two")));
        Mate.back(chat, rebuilt);
        // Opening the chat marks its messages read, so the count 2 leaves the list while the last
        // message stays.
        AppDriver.until("read", 10000, () -> !AppDriver.texts(list).contains("2"));
        assertTrue(AppDriver.texts(list).contains("two"));
    }
}

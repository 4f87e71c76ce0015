package us.talvotix.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.IStoreBox;
import us.talvotix.R;
import us.talvotix.Utils.TalvoTixSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the Application, the login screen, and the rules the start rests on. */
public class StartTest extends AppTest {

    /** J05: the login screen's slideshow turns its four pages by itself. */
    @Test
    public void slideshowRotates() {
        // The test relies on the pager and the dot strip being laid out as soon as the launched
        // activity is returned.
        Activity main = AppDriver.launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.slide_pager);
        assertEquals(4, pager.getAdapter().getCount());
        int first = pager.getCurrentItem();
        // The page must have changed within 2.5 s without any user input.
        AppDriver.settle(2500);
        assertNotEquals(first, pager.getCurrentItem());
        // one dot, the current page's, is white
        TabLayout dots = (TabLayout) main.findViewById(R.id.tab_slider);
        for (int i = 0; i < 4; i++) {
            // This cast assumes every dot icon is a GradientDrawable; any other drawable fails the
            // test with a ClassCastException.
            int color = ((GradientDrawable) dots.getTabAt(i).getIcon()).getColor().getDefaultColor();
            // Exactly one dot is white, and it is the current page's dot.
            assertEquals(i == pager.getCurrentItem(), color == Color.WHITE);
        }
        // Paused (another screen on top), it stands; resumed, it turns again, one page at a time.
        AppDriver.controller(main).pause();
        int paused = pager.getCurrentItem();
        // Ten seconds paused must not turn the page at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(paused, pager.getCurrentItem());
        AppDriver.controller(main).resume();
        // 3.1 s after resume must give exactly one step. The modulo covers the wrap from the last
        // page, 3, back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals((paused + 1) % 4, pager.getCurrentItem());
    }

    /** J07: the first back press only warns; a second one within 2 s stops the alarms and leaves. */
    @Test
    public void doubleBackLeaves() {
        Activity main = AppDriver.launch();
        // This broadcast is expected to leave at least one alarm scheduled, so the zero check
        // below proves that leaving removed it.
        main.sendBroadcast(new android.content.Intent("us.talvotix.MOVIES_UPDATE"));
        AppDriver.settle(500);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().size() > 0);

        // No time is idled between the two presses, so the second one is well inside the 2 s
        // window.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    /** The user row saved is the one the app reads back as the current user. */
    @Test
    public void currentUserIsTheSavedOne() {
        UserModel user = UserModel.getCurrentUserModel();
        user.setUserName("Ann");
        user.save();
        // Writing another model after the save must not change which user row is read back.
        ChatMessageModel.addMessageToDatabase(new java.util.Date(), Constants.MESSAGE_TYPE.RECEIVED_MESSAGE, "m1", "hi", "s1");
        assertEquals("Ann", UserModel.getCurrentUserModel().getUserName());
    }

    /** A model query with arguments, order and limit: a mate's unread messages, newest first. */
    @Test
    public void unreadMessagesQuery() {
        for (String body : new String[]{"one", "two", "three"}) {
            ChatMessageModel.addMessageToDatabase(new java.util.Date(), Constants.MESSAGE_TYPE.RECEIVED_MESSAGE, "m1", body, body);
        }
        ChatMessageModel.addMessageToDatabase(new java.util.Date(), Constants.MESSAGE_TYPE.RECEIVED_MESSAGE, "m2", "other", "o");
        // The last message inserted comes first.
        assertEquals("three", ChatMessageModel.getLastUnreadMessages("m1").get(0).getMessageBody());
        assertEquals(3, ChatMessageModel.getLastUnreadMessages("m1").size());
        // A single call must clear all three unread messages, not just the newest.
        ChatMessageModel.setLastMessageAsRead("m1");
        assertTrue(ChatMessageModel.getLastUnreadMessages("m1").isEmpty());
        // Marking m1 as read leaves another mate's unread message untouched.
        assertEquals(1, ChatMessageModel.getLastUnreadMessages("m2").size());
    }

    /** IStoreBox flags start false (the fixed bool resource) and keep what is saved. */
    @Test
    public void storeBoxFlags() {
        IStoreBox store = TalvoTixSystem.getInstance().getStoreBox(RuntimeEnvironment.getApplication());
        assertFalse(store.isShowedTooltipMovieDetails());
        assertFalse(store.isNeedToUpdateMatesList());
        store.setShowedTooltipMovieDetails(true);
        store.setNeedToUpdateMatesList(true);
        // A fresh lookup must see what was saved through the first one.
        IStoreBox again = TalvoTixSystem.getInstance().getStoreBox(RuntimeEnvironment.getApplication());
        assertTrue(again.isShowedTooltipMovieDetails());
        assertTrue(again.isNeedToUpdateMatesList());
        // A flag that was never set stays false, so the two setters above do not change other
        // flags.
        assertFalse(again.isShowedMessageInterested());
    }
}

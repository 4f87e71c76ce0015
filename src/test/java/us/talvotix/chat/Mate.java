package us.talvotix.chat;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppDriver;
import us.talvotix.Chat.ChatActivity;
import us.talvotix.Chat.ChatSystem;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;
import us.talvotix.Session;


/**
 * A chat account logged in to prosody with Smack, as another phone would be: by default a new
 * user made on the backend next to the test user (its id puts the newest such user first in the
 * mates list).
 */
public class Mate {
    public final String id;
    public final String name;
    public final XMPPTCPConnection connection;
    /** Bodies of the chat messages this account received. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public static Mate create() throws Exception {
        // The id falls with time: Long.MAX_VALUE minus milliseconds × 1000 minus up to 999. At
        // 1,000,000,000,000 ms that is 9222372036854775807 minus the random part, so each later
        // create() gets a smaller id. The random part keeps users made in the same millisecond
        // apart.
        String reply = Server.call("POST", "users", null, "provider=facebook&token=t" + new Random().nextLong()
                + "&id=00" + (Long.MAX_VALUE - System.currentTimeMillis() * 1000 - new Random().nextInt(1000))
                + "&latitude=" + Session.LATITUDE + "&longitude=" + Session.LONGITUDE);
        // substring(4) drops the three-digit status and its space.
        JsonObject user = new JsonParser().parse(reply.substring(4)).getAsJsonObject();
        // The backend's access token serves as the chat password; "Phone" is the connection's
        // resource.
        return new Mate(user.get("id").getAsString(), user.get("name").getAsString(), user.get("access_token").getAsString(), "Phone");
    }

    public Mate(String id, String name, String password, String resource) throws Exception {
        this.id = id;
        this.name = name;
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(id, password)
                .setServiceName("localhost").setHost("localhost").setPort(5222).setResource(resource).build());
        // accept_all makes this account grant the user's subscription request without a step of
        // its own, which the tests' handshake waits for.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // Creating the manager turns on Smack's automatic delivery receipts, which by default
        // answer only senders this account is subscribed with.
        DeliveryReceiptManager.getInstanceFor(connection);
        // The listener runs on Smack's threads while tests read the list, hence the copy-on-write
        // list.
        connection.addAsyncStanzaListener(stanza -> {
            // Chat states and receipts arrive as messages without a body and are not recorded.
            if (((Message) stanza).getBody() != null) {
                received.add(((Message) stanza).getBody());
            }
        }, stanza -> stanza instanceof Message);
        connection.connect();
        connection.login();
    }

    public void send(String uid, String body) throws Exception {
        Message message = new Message(uid + "@localhost", Message.Type.chat);
        message.setBody(body);
        connection.sendStanza(message);
    }

    public void typing(String uid, ChatState state) throws Exception {
        // No type is set; the message carries only the chat state.
        Message message = new Message(uid + "@localhost");
        message.addExtension(new ChatStateExtension(state));
        connection.sendStanza(message);
    }

    /**
     * Asks to see the user's presence, as the mate's app does when it shows their chat; the user's
     * app accepts, which puts this mate into its roster (the chats list).
     */
    public void subscribe(String uid) throws Exception {
        Presence presence = new Presence(Presence.Type.subscribe);
        presence.setTo(uid + "@localhost");
        connection.sendStanza(presence);
        // Done once the user has accepted: to or both in this account's roster.
        AppDriver.until("the subscription", 10000, () -> subscription(uid) == ItemType.to || subscription(uid) == ItemType.both);
    }

    /** This account's subscription with the user, or null when the user is not in its roster. */
    public ItemType subscription(String uid) {
        RosterEntry entry = Roster.getInstanceFor(connection).getEntry(uid + "@localhost");
        return entry == null ? null : entry.getType();
    }

    /** A new user logged in to the app. */
    public static MoviesActivity login() {
        return Session.login();
    }

    public static String uid() {
        return UserModel.getUserSocialUid();
    }

    /** The app's chat connection. */
    public static AbstractXMPPConnection app() {
        return ChatSystem.getInstance().getConnection(uid(), UserModel.getUserServerToken());
    }

    /** The root view of a tab of the movies screen, after selecting it. */
    public static View tab(MoviesActivity movies, int position) {
        ViewPager pager = (ViewPager) movies.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        AppDriver.settle(500);
        // For a position the pager already shows, instantiateItem gives back the fragment it
        // holds, whose view is the one on screen.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** The first row of the mates tab, which is the newest mate made by create(). */
    public static View firstMate(MoviesActivity movies) {
        ListView list = (ListView) tab(movies, 1).findViewById(R.id.listView);
        AppDriver.until("the mates list", 30000, () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /** Opens the chat with the first mate of the mates tab, once the chat connection is up. */
    public static ChatActivity openChat(MoviesActivity movies) {
        firstMate(movies).findViewById(R.id.ibOpenChat).performClick();
        AppDriver.settle(1000);
        // The chat screen is returned only after the app's chat connection is authenticated.
        AppDriver.until("the chat connection", 20000, () -> app().isAuthenticated());
        return (ChatActivity) AppDriver.current;
    }

    public static void say(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        AppDriver.click(chat, "btnSend");
    }

    /** The back key on a screen, back to the one below it. */
    public static void back(Activity from, Activity to) {
        // Robolectric does not move between activities on its own: the one left is ended, and the
        // one below is restarted and resumed by hand. current must point to it for later clicks.
        from.onBackPressed();
        AppDriver.leave(from);
        AppDriver.controller(to).restart().resume();
        AppDriver.current = to;
        AppDriver.settle(500);
    }
}

/*
 * Runs one XMPP chat session through Smack as a lazily created singleton that owns the connection,
 * its configuration builder and its roster, and registers itself as the listener for chats, roster
 * changes and delivery receipts. getConnection creates the connection and roster, but it does not
 * connect or log in. The roster and sending methods only act after getConnection has run and the
 * connection is up. Text messages, both received and sent, are stored through ChatMessageModel,
 * and each saved one is announced on the EventBus so screens can refresh. Delivery receipts later
 * mark those rows delivered by stanza id. stopConnection drops everything, so the next getInstance
 * starts a new session.
 */
package us.talvotix.Chat;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Utils.MessageEvent;

/**
 * One instance serves as the listener for every callback it registers, so chat, roster, receipt
 * and stanza events all arrive here.
 */
public class ChatSystem implements ChatManagerListener, ChatMessageListener, RosterListener, RosterLoadedListener, ReceiptReceivedListener,
        StanzaListener {

    /**
     * Set by getInstance and cleared by stopConnection, so the object a caller held before
     * stopConnection is no longer the one getInstance returns.
     */
    private static ChatSystem chatSystem;
    /**
     * A mate whose archive was requested once is not requested again until stopConnection ends
     * the session.
     */
    private static ArrayList<String> blockArchiveUids;
    /**
     * Built once from the first credentials given; later getConnection calls with other
     * credentials reuse it until stopConnection clears it.
     */
    private XMPPTCPConnectionConfiguration.Builder builder;
    private AbstractXMPPConnection connection;
    private Roster roster;

    /**
     * Disconnects before dropping the references, then clears the static archive list, which
     * outlives instances and would otherwise keep blocking archive requests in the next session.
     */
    public void stopConnection() {
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        roster = null;
        connection = null;
        builder = null;
        chatSystem = null;
        blockArchiveUids.clear();
    }

    /**
     * Wraps the given text in a Stanza whose toXML returns it unchanged, so the text must already
     * be a complete stanza; nothing is sent without a live connection.
     */
    public void sendToServerCustomStanza(final CharSequence stanzaString) {
        if (connection != null && connection.isConnected()) {
            Stanza stanza = new Stanza() {
                CharSequence tempStanza = stanzaString;

                @Override
                public CharSequence toXML() {
                    return tempStanza;
                }
            };
            try {
                // This filter rejects every stanza, so no reply is passed to processPacket through
                // this call.
                connection.sendStanzaWithResponseCallback(stanza, new StanzaFilter() {

                    @Override
                    public boolean accept(Stanza stanza) {
                        return false;
                    }
                }, this);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps a chat mate only when it has a non-empty last unread message; the order is the one
     * getAllMatesFromChat returns.
     */
    public static List<MatesFromChat> getListOfMatesForNotifications() {

        List<MatesFromChat> result = new ArrayList<>();
        List<MatesFromChat> matesFromChatList = MatesFromChat.getAllMatesFromChat();
        for (MatesFromChat matesFromChat : matesFromChatList) {
            String lastMessage = ChatMessageModel.getLastUnreadMessageIfExist(matesFromChat.getMateSocialUid());
            if (!TextUtils.isEmpty(lastMessage)) {
                result.add(matesFromChat);
            }
        }
        return result;
    }

    /**
     * Builds the list from the current roster, so it is empty before getConnection and after
     * stopConnection; mates are sorted with the most recent last message first.
     */
    public static ArrayList<MatesFromChat> getListOfMatesInChat() {
        ArrayList<MatesFromChat> result = new ArrayList<>();
        Roster roster = ChatSystem.getInstance().getRoster();
        if (roster != null) {
            Collection<RosterEntry> entries = roster.getEntries();
            ArrayList<String> arrayForQuery = new ArrayList<>();
            for (RosterEntry entry : entries) {
                try {
                    // The mate uid is the part of the JID before '@', e.g. "123@host" gives "123";
                    // a JID with no '@' is used whole.
                    String[] jidParts = entry.getUser().split("@");
                    arrayForQuery.add(jidParts[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (arrayForQuery.size() > 0) {
                for (String mateFacebookUid : arrayForQuery) {
                    result.add(MatesFromChat.getModelToUid(mateFacebookUid));
                }
            }
            // Bubble sort, descending by last-message time: each pass i pushes the oldest of
            // arr[0..i] to index i. With times [10, 30, 20], pass i=2 swaps at j=0 to [30, 10,
            // 20], then at j=1 to [30, 20, 10]. Each comparison reads both mates' last messages,
            // so n mates cost about n² lookups.
            if (result.size() > 1) {
                MatesFromChat[] arr = new MatesFromChat[result.size()];
                arr = result.toArray(arr);
                for (int i = arr.length - 1; i >= 0; i--) {
                    for (int j = 0; j < i; j++) {
                        ChatMessageModel chatMessageModel = ChatMessageModel.getLastMessage(arr[j].getMateSocialUid());
                        ChatMessageModel nextChatMessageModel = ChatMessageModel.getLastMessage(arr[j + 1].getMateSocialUid());
                        if (chatMessageModel.getTimeStamp().getTime() < nextChatMessageModel.getTimeStamp().getTime()) {
                            MatesFromChat t = arr[j];
                            arr[j] = arr[j + 1];
                            arr[j + 1] = t;
                        }
                    }
                }
                result = new ArrayList<>(Arrays.asList(arr));

            }
        }
        return result;
    }


    private ChatSystem() {
    }

    /**
     * Also creates the static archive list the first time; stopConnection clears that list but
     * keeps it, so it is created only once.
     */
    public static ChatSystem getInstance() {
        if (chatSystem == null) {
            chatSystem = new ChatSystem();
            if (blockArchiveUids == null) {
                blockArchiveUids = new ArrayList<>();
            }
        }
        return chatSystem;
    }

    /**
     * Host and service name both come from the current user's chat URL, TLS is required, and port
     * 5222 is the standard XMPP client port.
     */
    private XMPPTCPConnectionConfiguration.Builder getBuilder(String user, String password) {
        if (builder == null) {
            builder = XMPPTCPConnectionConfiguration.builder();
            builder.setUsernameAndPassword(user, password);
            builder.setServiceName(UserModel.getCurrentUserModel().getChatUrl());
            builder.setHost(UserModel.getCurrentUserModel().getChatUrl());
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            builder.setResource("Android");
            builder.setPort(5222);
        }

        return builder;
    }

    /**
     * Created once per session; a live connection is reused and the credentials passed in are then
     * ignored.
     */
    public AbstractXMPPConnection getConnection(@NonNull String user, @NonNull String password) {
        if (connection == null) {
            connection = new XMPPTCPConnection(getBuilder(user, password).build());
            //set callback to gcm
            connection.addConnectionListener(new ConnectionListener() {
                @Override
                public void connected(XMPPConnection xmppConnection) {

                }

                @Override
                public void authenticated(XMPPConnection xmppConnection, boolean b) {
                    // Runs after each successful login, so the push token is registered again
                    // whenever the session authenticates.
                    sentRegistrationForPush();
                }

                @Override
                public void connectionClosed() {

                }

                @Override
                public void connectionClosedOnError(Exception e) {

                }

                @Override
                public void reconnectionSuccessful() {

                }

                @Override
                public void reconnectingIn(int i) {

                }

                @Override
                public void reconnectionFailed(Exception e) {

                }
            });
            // A static default that applies to rosters created afterwards, so it must come before
            // getInstanceFor for this roster to accept subscription requests automatically.
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
            roster = Roster.getInstanceFor(connection);
            // Makes the roster load during login, which leads to onRosterLoaded and the refresh
            // event it posts.
            roster.setRosterLoadedAtLogin(true);
            roster.addRosterListener(this);
            roster.addRosterLoadedListener(this);
            // Receipts for sent messages arrive in onReceiptReceived through this registration.
            DeliveryReceiptManager deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(connection);
            deliveryReceiptManager.addReceiptReceivedListener(this);
        }
        return connection;
    }

    /**
     * Asks for each mate's history at most once per session; see blockArchiveUids. True when it
     * was asked now.
     */
    public boolean getArchive(String mateSocialUid) {
        // The uid is marked before the request is queued, so any later call for it returns false.
        if (!blockArchiveUids.contains(mateSocialUid)) {
            blockArchiveUids.add(mateSocialUid);
            ArchiveRequest.putRequest(mateSocialUid);
            return true;
        }
        return false;
    }

    /**
     * Returns null until getConnection has set the roster and after stopConnection has cleared it.
     */
    public Roster getRoster() {
        if (connection != null && roster != null) {
            roster = Roster.getInstanceFor(connection);
            return roster;
        } else {
            return null;
        }
    }

    @Override
    public void processMessage(final Chat chat, final Message message) {
        // The sender's local JID part is the mate uid. A message with a body is stored; a bodyless
        // one is treated as a typing notice.
        if (message.getFrom() != null) {
            String[] jidParts = message.getFrom().split("@");
            String mateUid = jidParts[0];
            MatesFromChat mateFromChatModel = MatesFromChat.getModelToUid(mateUid);
            if (!TextUtils.isEmpty(message.getBody())) {
                addMessageToDatabase(Constants.MESSAGE_TYPE.RECEIVED_MESSAGE, mateUid, chat, message);
            } else if (mateUid.equals(UserModel.getCurrentUserModel().getMateUidFromChat())) {
                final String msg_xml = message.toXML().toString();
                // Searches the serialized message for the state's name; a state other than
                // composing or paused leaves the indicator unchanged.
                if (msg_xml.contains(ChatState.composing.toString())) {
                    ChatActivity.typedText(true);
                } else if (msg_xml.contains(ChatState.paused.toString()))
                    ChatActivity.typedText(false);
            }
        }
    }

    private void addMessageToDatabase(int messageType, String mateUid, Chat chat, Message message) {
        // Stamped with local time, not the server's, and stored with the stanza id so a later
        // receipt can find the row by that id.
        boolean isSaved = ChatMessageModel.addMessageToDatabase(new Date(), messageType, mateUid, message.getBody(), message.getStanzaId());
        // Nothing is posted when the model reports the message was not saved.
        if (isSaved) {
            EventBus.getDefault().post(new MessageEvent("PAGE_CHANGED"));
            EventBus.getDefault().post(new ChatMessage(chat, message));
        }
    }

    @Override
    public void chatCreated(final Chat chat, final boolean createdLocally) {
        // Only chats started by the other side get this object as their message listener here.
        if (!createdLocally)
            chat.addMessageListener(this);
    }


    //roster
    @Override
    public void entriesAdded(Collection<String> addresses) {
        EventBus.getDefault().post(new MessageEvent("PAGE_CHANGED"));
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        Presence subscribe = new Presence(Presence.Type.subscribe);
    }

    /**
     * For each removed address, deletes that mate's stored messages, clears the chat subscription
     * in both models and posts a refresh event, so n removals post n events.
     */
    @Override
    public void entriesDeleted(Collection<String> addresses) {
        for (String address : addresses) {
            String mateUid = getFacebookUidFromAddress(address);
            ChatMessageModel.deleteMessages(mateUid);
            MatesModel.chatSubscribe(mateUid, false);
            MatesFromChat.chatSubscribe(mateUid, false);
            EventBus.getDefault().post(new MessageEvent("PAGE_CHANGED"));
        }
    }

    private String getFacebookUidFromAddress(String address) {
        // Returns the part before the first '@', or null for a null address.
        return address == null ? null : address.split("@")[0];
    }

    @Override
    public void presenceChanged(Presence presence) {

    }

    /**
     * The posted event lets screens rebuild lists such as getListOfMatesInChat once the roster has
     * loaded.
     */
    @Override
    public void onRosterLoaded(Roster roster) {
        Collection<RosterEntry> rosterEntries = roster.getEntries();
        EventBus.getDefault().post(new MessageEvent("PAGE_CHANGED"));
    }

    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
    }

    @Override
    public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza stanza) {
        // The stanza is cast to Message. receiptId is the id of the original message, which
        // addMessageToDatabase stored, so setDelivered can find that row.
        DeliveryReceipt dr = DeliveryReceipt.from((Message) stanza);
        if (dr != null) {
            boolean savedToDatabase = ChatMessageModel.setDelivered(receiptId);
            if (savedToDatabase) {
                // The event carries no chat, only the receipt stanza.
                EventBus.getDefault().post(new ChatMessage(null, (Message) stanza));
            }
        }
    }

    /**
     * Builds a chat-type message that requests a delivery receipt and carries a delay stamp of the
     * current time. The message is stored as sent and then handed to the chat.
     */
    public void sendMessage(Activity activity, Chat chat, String textMessage, String mateId) {
        // Goes through the static instance, so this needs an existing instance; without a
        // connection the user is told.
        if (chatSystem.returnToLoginScreenIfNoInternet(activity) && connection != null && connection.isConnected()) {
            try {
                Message m = new Message();
                m.setTo(chat.getParticipant());
                m.setType(Message.Type.chat);
                m.setBody(textMessage);
                DeliveryReceiptRequest.addTo(m); //request delivery receipt
                m.addExtension(new DelayInformation(new Date(System.currentTimeMillis())));
                if (connection != null && connection.isConnected()) {
                    // Stored first, so that a receipt arriving at once finds the row.
                    addMessageToDatabase(Constants.MESSAGE_TYPE.SENT_MESSAGE, mateId, chat, m);
                    chat.sendMessage(m);
                } else {
                    Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_LONG).show();
                }

            } catch (SmackException.NotConnectedException | NullPointerException e) {
                e.printStackTrace();
                if (activity != null) {
                    activity.finish();
                }
            }
        } else {
            // Reached when there is no network, in which case the activity has already been
            // finished, or when the XMPP connection is missing or down.
            Toast.makeText(activity, activity.getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only checks for an active network, not the XMPP link. It returns true when a network exists;
     * otherwise it finishes the activity and returns false.
     */
    public boolean returnToLoginScreenIfNoInternet(Activity activity) { // finishes the activity when there is no internet connection
        if (InternetStatus.Disconnected == isNetworkConnected(activity)) {
            activity.finish();
            return false;
        } else {
            return true;
        }
    }

    public InternetStatus isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a null active network counts as disconnected.
        if (cm.getActiveNetworkInfo() != null) return InternetStatus.Connected;
        else return InternetStatus.Disconnected;
    }

    private enum InternetStatus {
        Connected,
        Disconnected
    }

    /**
     * Builds the mate's JID from the uid and the user's chat URL. If a roster entry exists, it
     * removes it and clears the subscription in both models. Every path returns false.
     */
    public static boolean blockMate(String mateUid) {
        final String jid = mateUid + "@" + UserModel.getCurrentUserModel().getChatUrl();
        if (ChatSystem.getInstance().connection != null) {
            try {
                Roster roster = ChatSystem.getInstance().getRoster();
                RosterEntry rosterEntry = roster.getEntry(jid);
                if (rosterEntry != null) {
                    roster.removeEntry(roster.getEntry(jid));
                    MatesModel.chatSubscribe(mateUid, false);
                    MatesFromChat.chatSubscribe(mateUid, false);
                }
            } catch (SmackException.NoResponseException | SmackException.NotLoggedInException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //region push sender
    public void sentRegistrationForPush() {
        UserModel userModel = UserModel.getCurrentUserModel();
        try {
            if (!TextUtils.isEmpty(userModel.getGcmToken())
                    && connection.isConnected()) {
                IQ resultIQ = new RegistrationIQ(userModel.getGcmToken(), userModel.getSocialUid());
                connection.sendIqWithResponseCallback(resultIQ, this);
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }
    //endregion

    public enum Composing {
        /**
         * Maps the two typing states onto the chat-state values sent by sendIsComposing.
         */
        isTyping(ChatState.composing), stoppedTyping(ChatState.paused);

        private ChatState state;

        Composing(ChatState state) {
            this.state = state;
        }

        public ChatState getState() {
            return state;
        }
    }

    /**
     * Sends a bodyless message with a chat-state extension to the mate's JID, which processMessage
     * on the receiving side reads as a typing notice. Returns true only when sendStanza did not
     * throw.
     */
    public boolean sendIsComposing(Composing composing, String mateSocialUid) {
        boolean sent = false;
        if (connection != null && connection.isConnected()) {
            try {
                final Message msg = new Message();
                msg.setTo(mateSocialUid + "@" + UserModel.getCurrentUserModel().getChatUrl());
                msg.setBody(null);
                msg.addExtension(new ChatStateExtension(composing.getState()));
                connection.sendStanza(msg);
                sent = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    public void selfUnregister() {
        // An in-band registration request with remove, which asks the server to delete this
        // account. It is sent through sendToServerCustomStanza, so nothing happens without a live
        // connection.
        CharSequence stanzaString = "<iq type='set' id='unreg1'>" +
                "<query xmlns='jabber:iq:register'>" +
                "<remove></remove>" +
                "</query>" +
                "</iq>";
        sendToServerCustomStanza(stanzaString);
    }
}

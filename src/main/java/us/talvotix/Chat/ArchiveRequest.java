/*
 * putRequest builds an archive query limited to one mate's address and registers one synchronous
 * listener for both the archived results and the final IQ reply. Only then does it send the query.
 * Each forwarded message that has a body, involves the mate and is not yet stored under its stanza
 * id is saved as received or sent, depending on its sender. The IQ reply ends the exchange: the
 * listener removes itself, the last message is marked read and the event goes out on the main
 * looper. The static block registers the parser for result elements when the class loads.
 */
package us.talvotix.Chat;

import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import java.util.Date;

import us.talvotix.Database.ChatMessageModel;
import us.talvotix.Database.Constants;
import us.talvotix.Database.UserModel;
import us.talvotix.Utils.MessageEvent;

/**
 * Fetches the history with one mate from the chat server's message archive (XEP-0313), stores it
 * as read messages and then posts "ARCHIVE" on the main thread.
 */
public class ArchiveRequest {

    /**
     * Archive protocol namespace, used both in the query and to match the result elements.
     */
    private static final String NAMESPACE = "urn:xmpp:mam:2";

    static {
        // Each archived message comes wrapped as <result><forwarded>...</forwarded></result>.
        ProviderManager.addExtensionProvider("result", NAMESPACE, new ExtensionElementProvider<Forwarded>() {
            @Override
            public Forwarded parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
                // Moves from the opening result tag to the forwarded element inside it.
                parser.nextTag();
                Forwarded forwarded = new ForwardedProvider().parse(parser);
                // Leaves the parser on the closing result tag, where Smack expects an extension
                // provider to stop.
                parser.nextTag();
                return forwarded;
            }
        });
    }

    public static void putRequest(final String mateSocialUid) {
        // The connection and the chat domain both come from the current user model.
        UserModel userModel = UserModel.getCurrentUserModel();
        final AbstractXMPPConnection connection = ChatSystem.getInstance().getConnection(userModel.getSocialUid(), userModel.getServerToken());
        // Bare address of the mate. Senders are matched by prefix, so an address with a resource
        // after it still counts.
        final String mateJid = mateSocialUid + "@" + userModel.getChatUrl();
        // A chat deleted a moment ago is no longer in the roster and must not come back.
        if (!connection.isAuthenticated() || Roster.getInstanceFor(connection).getEntry(mateJid) == null) {
            return;
        }
        // The child element carries a data form with the fixed FORM_TYPE and a "with" field, which
        // asks only for messages exchanged with the mate.
        final IQ query = new IQ("query", NAMESPACE) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // Closes the query start tag before the form is appended as its content.
                xml.rightAngleBracket();
                xml.append("<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE' type='hidden'><value>")
                        .append(NAMESPACE).append("</value></field><field var='with'><value>")
                        .append(mateJid).append("</value></field></x>");
                return xml;
            }
        };
        // Archive queries are sent as set requests.
        query.setType(IQ.Type.set);
        // One synchronous listener sees the archived messages and then the answer to the query,
        // in the order the server sends them.
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The only IQ that reaches here is the reply matching this query's id.
                if (packet instanceof IQ) {
                    // Removed first, so later results of other queries are no longer handled by
                    // this listener.
                    connection.removeSyncStanzaListener(this);
                    ChatMessageModel.setLastMessageAsRead(mateSocialUid);
                    // Subscribers receive ARCHIVE on the main thread even though this listener
                    // runs on a Smack thread.
                    new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new MessageEvent(Constants.ARCHIVE)));
                    return;
                }
                // Non-IQ packets passed the extension filter, so the forwarded element is present.
                Forwarded forwarded = packet.getExtension(Forwarded.ELEMENT, Forwarded.NAMESPACE);
                Stanza stanza = forwarded.getForwardedPacket();
                boolean received = stanza.getFrom() != null && stanza.getFrom().startsWith(mateJid);
                // Results of queries for other mates pass this filter too, and a message may be
                // stored already (it came while the history was asked for).
                if (stanza instanceof Message && ((Message) stanza).getBody() != null
                        && (received || stanza.getTo() != null && stanza.getTo().startsWith(mateJid))
                        && new Select().from(ChatMessageModel.class).where("StanzaId = ?", stanza.getStanzaId()).executeSingle() == null) {
                    // The archive's delay stamp gives the original time; a message without one is
                    // dated now.
                    Date time = forwarded.getDelayInformation() != null ? forwarded.getDelayInformation().getStamp() : new Date();
                    ChatMessageModel.addMessageToDatabase(time,
                            received ? Constants.MESSAGE_TYPE.RECEIVED_MESSAGE : Constants.MESSAGE_TYPE.SENT_MESSAGE,
                            mateSocialUid, ((Message) stanza).getBody(), stanza.getStanzaId());
                }
            }
        }, new OrFilter(new StanzaExtensionFilter(Forwarded.ELEMENT, Forwarded.NAMESPACE), new StanzaIdFilter(query)));
        try {
            // Sent only after the listener is in place, so no result can arrive unseen.
            connection.sendStanza(query);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }
}

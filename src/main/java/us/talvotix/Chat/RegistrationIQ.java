/*
 * Builds an IQ of type set with a register child element, addressed to the current user's chat
 * server and carrying the token in a key element; the stanza id joins "register@" with the social
 * id.
 */
package us.talvotix.Chat;

import org.jivesoftware.smack.packet.IQ;

import us.talvotix.Database.UserModel;

public class RegistrationIQ extends IQ
{
    private String token;

    public RegistrationIQ(String token, String socialId)
    {
        super("register", "https://gcm-http.googleapis.com/gcm");
        this.token = token;
        setType(Type.set);
        setTo(UserModel.getCurrentUserModel().getChatUrl());
        setStanzaId("register@" + socialId);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder)
    {
        // Closes the opening child tag before the key element is appended.
        iqChildElementXmlStringBuilder.rightAngleBracket();
        iqChildElementXmlStringBuilder.element("key", token);
        return iqChildElementXmlStringBuilder;
    }
}

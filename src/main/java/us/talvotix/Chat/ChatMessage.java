package us.talvotix.Chat;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;

/**
 * EventBus event posted by ChatSystem for a stored message. A null chat means a delivery receipt
 * for a message that is already stored.
 */
public class ChatMessage {
    /**
     * Null for a delivery receipt; ChatActivity checks it before use.
     */
    private final Chat chat;
    private final Message message;

    public ChatMessage(Chat chat, Message message) {
        this.chat = chat;
        this.message = message;
    }

    public Chat getChat() {
        return chat;
    }

    public Message getMessage() {
        return message;
    }
}

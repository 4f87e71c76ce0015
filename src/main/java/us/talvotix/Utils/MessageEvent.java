package us.talvotix.Utils;

/**
 * EventBus payload: a message tag plus either a numeric or a string value; the unused value stays
 * 0 or null.
 */
public class MessageEvent {
    public String message;
    public String stringValue;
    public long value;

    public MessageEvent(String message) {
        this.message = message;
    }

    public MessageEvent(String message, long value) {
        this.message = message;
        this.value = value;
    }

    public MessageEvent(String message, String stringValue) {
        this.message = message;
        this.stringValue = stringValue;
    }
}

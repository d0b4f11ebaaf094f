package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves: a text
 * message.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}

package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves: the one
 * type of message that SendThread uses.
 */
public interface Message {
}

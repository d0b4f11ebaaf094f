package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves: the
 * connection that Connector.open("sms://...") gives on a phone that can send messages.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}

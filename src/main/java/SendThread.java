import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a purchase as a text message to sms://number, then tells the midlet whether it went
 * through. Any failure, such as a phone with no sms:// connection, is reported as not sent.
 */
final class SendThread implements Runnable {
    private final CheatMidlet owner;
    private final String number;
    private final String command;

    SendThread(CheatMidlet owner, String number, String command) {
        this.owner = owner;
        this.number = number;
        this.command = command;
    }

    public void run() {
        boolean sent = false;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(command);
            conn.send(msg);
            sent = true;
        } catch (Throwable e) {
            sent = false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        owner.onSendResult(sent);
    }
}

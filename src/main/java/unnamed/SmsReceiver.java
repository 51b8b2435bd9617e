/*
 * Receives binary SMS on port 16590 through the push registry. registerPush ties that port to the
 * MIDletPOPS class for any sender, receiveMessage reads one message when the registry lists active
 * connections, and getPayload returns its bytes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public final class SmsReceiver {

    private static String smsInboundUrl = "sms://:16590";
    private static String smsInboundMidlet = "MIDletPOPS";
    private static String smsSender = "*";
    private String[] connections;
    private BinaryMessage message;

    public SmsReceiver() {
        message = null;
    }

    public boolean hasPendingConnections() {
        boolean flag = true;
        // Asks only for connections that have input waiting.
        connections = PushRegistry.listConnections(true);
        if (connections == null || connections.length == 0) {
            flag = false;
        }
        return flag;
    }

    /**
     * Needs a message from receiveMessage first; message is null until then.
     */
    public byte[] getPayload() {
        return message.getPayloadData();
    }

    /**
     * Registration failures are ignored, which leaves push unregistered.
     */
    public static void registerPush() {
        try {
            PushRegistry.registerConnection(smsInboundUrl, smsInboundMidlet, smsSender);
            return;
        } catch (ClassNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }

    public void receiveMessage() {
        try {
            if (!hasPendingConnections()) {
                return;
            }
            // The connection is closed in finally even when receive throws; security and I/O
            // errors leave message unchanged.
            MessageConnection messageconnection = (MessageConnection) Connector.open(smsInboundUrl);
            try {
                message = (BinaryMessage) messageconnection.receive();
            } finally {
                messageconnection.close();
            }
            return;
        } catch (SecurityException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }
}

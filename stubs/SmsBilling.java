/*
 * Stand-in for the phone operator's paid text message (SMS billing), which can't be had here.
 * MicroEmulator loads it with "--impl SmsBilling"; it registers itself for the "sms" scheme. It
 * answers unpaid: send refuses with an IOException. Only a test's own call to pay() makes it send,
 * and then it keeps the address and the text of what was sent for that test to read.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsBilling extends ConnectorAdapter implements ImplementationInitialization {

    private static boolean paid = false;
    public static String sentTo;
    public static String sentText;

    /** For tests only: the operator takes the payment from now on. */
    public static void pay() {
        paid = true;
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Sms();
    }

    static class Sms implements MessageConnection {

        /**
         * The type is ignored and a text message always comes back, where WMA gives a binary
         * message for "binary".
         */
        public Message newMessage(String type) {
            return new Text();
        }

        public Message newMessage(String type, String address) {
            Message m = newMessage(type);
            m.setAddress(address);
            return m;
        }

        public void send(Message message) throws IOException {
            if (!paid) {
                throw new IOException("not paid");
            }
            sentTo = message.getAddress();
            sentText = ((TextMessage) message).getPayloadText();
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        /**
         * This throws at once, where WMA's receive blocks until a message arrives.
         */
        public Message receive() throws IOException {
            throw new IOException("no messages");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}

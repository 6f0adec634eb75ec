/*
 * Sends one text message on a background thread, first through a MessageConnection and, if that
 * throws, as a datagram to the same address. The static sending flag lets only one send run at a
 * time. Callers poll isSending and getStatus, which return -1 for true or success and 0 otherwise.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	private static boolean sending = false;
	private static int status = 0;
	private String address;
	private String payload;

	public static int sendMessage(String operator, String content) {
		if (sending) {
			return 0;
		}
		new SmsSender(operator, content);
		return -1;
	}

	private SmsSender(String op, String con) {
		// status is reset so a poll during this send does not report the previous result.
		status = 0;
		sending = true;
		// The operator string with ":276" appended is used both to open the connection and as the
		// message address.
		address = new StringBuffer().append(op).append(":276").toString();
		payload = con;
		try {
			new Thread(this).start();
		} catch (Exception ex) {
			// Clearing the flag when the thread cannot start stops later calls from being refused.
			sending = false;
		}
	}

	public final void run() {
		try {
			MessageConnection mc = (MessageConnection) Connector.open(address);
			TextMessage mb = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
			mb.setAddress(address);
			mb.setPayloadText(payload);
			mc.send(mb);
			mc.close();
			sending = false;
			status = -1;
			return;
		} catch (Throwable t) {
			// fall back to a datagram connection
			try {
				DatagramConnection dc = (DatagramConnection) Connector.open(address);
				Datagram db = dc.newDatagram(payload.getBytes(), payload.getBytes().length, address);
				dc.send(db);
				dc.close();
				sending = false;
				status = -1;
				return;
			} catch (Throwable t2) {
				sending = false;
				status = 0;
			}
		}
	}

	public static int isSending() {
		if (sending) {
			return -1;
		}
		return 0;
	}

	public static int getStatus() {
		return status;
	}

}

/*
 * Holds the bought features as flags saved to the record store "cheat", and buys them by SMS.
 * unlock(n) builds the payment request with SmsPayment from /dcn.bin and the MIDlet properties
 * Pay-CpId, Pay-GameId, Pay-Channel, Pay-Model and Pay-Amount-<n>, then sends its text messages
 * through javax.wireless.messaging. Only when every message was sent is flags[n] set and saved;
 * any failure leaves it at 0 and tells the player. The emulator has no SMS service and refuses
 * "sms://", so there every purchase answers unpaid.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// The saved feature flags and the SMS purchase that sets them.
public final class SaveData {

	// Times a message whose sending failed with an IOException is tried again, per purchase.
	private static final int MAX_RETRIES = 1;

	// Feature flags, 1 when set: 1 and 3 are bought by unlock, 2 is bought with spirit.
	public int[] flags = new int[5];

	// Buy feature n by SMS; only a sent payment sets flags[n] and saves it, a failure is shown.
	public void unlock(int n) {
		if (flags[n] == 1) {
			GameState.screen.showDialog("T\u00ednh n\u0103ng \u0111\u01b0\u1ee3c b\u1eadt", 2, 2, null);
			return;
		}
		PaymentInfo payment;
		try {
			payment = SmsPayment.createPayment(setting("Pay-CpId"), setting("Pay-GameId"),
					setting("Pay-Channel"), setting("Pay-Model"),
					Integer.parseInt(setting("Pay-Amount-" + n)));
		} catch (Exception e) {
			fail("Kh\u00f4ng t\u1ea1o \u0111\u01b0\u1ee3c y\u00eau c\u1ea7u thanh to\u00e1n", e);
			return;
		}
		try {
			send(payment);
		} catch (Exception e) {
			fail("Kh\u00f4ng g\u1eedi \u0111\u01b0\u1ee3c tin nh\u1eafn, t\u00ednh n\u0103ng ch\u01b0a m\u1edf", e);
			return;
		}
		flags[n] = 1;
		TextUtil.saveValue(flags, "cheat", 1);
		GameState.screen.showDialog("T\u00ednh n\u0103ng \u0111\u01b0\u1ee3c b\u1eadt", 2, 2, null);
	}

	// Read a purchase setting from the MIDlet properties (null when it is missing).
	private static String setting(String name) {
		return GameState.midlet.getAppProperty(name);
	}

	// Tell the player that the purchase failed, with the exception's message where there is one.
	private static void fail(String text, Exception e) {
		StringBuffer sb = new StringBuffer(text);
		if (e.getMessage() != null) {
			sb.append(": ").append(e.getMessage());
		}
		GameState.screen.showDialog(sb.toString(), 2, 2, null);
	}

	// Send payment.fee texts of the payment body to its number, trying a failed send again
	// MAX_RETRIES times in all; attemptCount counts every try and timestamp marks the last.
	private static void send(PaymentInfo payment) throws IOException {
		int sent = 0;
		while (sent < payment.fee) {
			payment.attemptCount++;
			payment.timestamp = System.currentTimeMillis();
			try {
				sendText("sms://" + payment.phoneNumber, payment.contentInsuranceFee);
				sent++;
			} catch (IOException e) {
				if (payment.retryCount >= MAX_RETRIES) {
					throw e;
				}
				payment.retryCount++;
			}
		}
	}

	// Open an SMS connection to the address, send one text message through it and close it.
	// message is kept as a Message so that loading this class needs no messaging class: where
	// the host has none, the refused Connector.open fails first.
	private static void sendText(String address, String text) throws IOException {
		MessageConnection connection = (MessageConnection) Connector.open(address);
		try {
			Message message = connection.newMessage(MessageConnection.TEXT_MESSAGE);
			((TextMessage) message).setPayloadText(text);
			connection.send(message);
		} finally {
			connection.close();
		}
	}
}

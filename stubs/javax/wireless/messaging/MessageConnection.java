/*
 * Stands in for javax.wireless.messaging.MessageConnection of the JSR 120 Wireless Messaging API,
 * which no package registry serves. Only the members that the purchase code calls are declared.
 * The emulator has no SMS service: Connector.open("sms://...") is refused there, so no
 * implementation of this interface exists in the project.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

// A connection that makes and sends messages, opened by Connector.open("sms://" + number).
public interface MessageConnection extends Connection {

	// Type name of a text message, for newMessage.
	public static final String TEXT_MESSAGE = "text";

	// Make an empty message of the given type, addressed to the connection's number.
	public Message newMessage(String type);

	// Send a message.
	public void send(Message msg) throws IOException;
}

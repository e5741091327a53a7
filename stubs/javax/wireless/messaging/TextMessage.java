/*
 * Stands in for javax.wireless.messaging.TextMessage of the JSR 120 Wireless Messaging API, which
 * no package registry serves. Only the member that the purchase code calls is declared.
 */
package javax.wireless.messaging;

// A message whose payload is text.
public interface TextMessage extends Message {

	// Set the text that the message carries.
	public void setPayloadText(String data);
}

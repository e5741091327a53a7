/*
 * Stands in for javax.wireless.messaging.Message of the JSR 120 Wireless Messaging API, which no
 * package registry serves. Only what the purchase code uses is declared: the type itself.
 */
package javax.wireless.messaging;

// A message that a MessageConnection makes and sends.
public interface Message {
}

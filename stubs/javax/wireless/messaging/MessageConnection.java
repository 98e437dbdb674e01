/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator lacks: only what
 * the payment library calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks JSR 120's receive, listener and segment methods.
 */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	/** A new message of the given type, addressed to the connection's number. */
	Message newMessage(String type);

	void send(Message message) throws IOException;
}

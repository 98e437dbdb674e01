/*
 * Stand-in for the phone's SMS: what MicroEmulator's Connector opens for "sms://<number>". It
 * sends nothing; it records each message (number and text), prints it, and keeps it in sent().
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private static final Vector SENT = new Vector();

	private String number;

	public javax.microedition.io.Connection open(String name) throws IOException {
		number = name.substring("sms://".length());
		return this;
	}

	public Message newMessage(String type) {
		// JSR 120 also accepts binary messages here; this stub refuses them.
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException("only text messages: " + type);
		return new Text(number);
	}

	/** Refuses a number that is not all digits, as a phone would. */
	public void send(Message message) throws IOException {
		Text text = (Text) message;
		if (text.number.length() == 0 || !text.number.matches("[0-9]+"))
			throw new IOException("invalid number: " + text.number);
		System.out.println("SMS to " + text.number + ": " + text.payload);
		SENT.addElement(new String[] { text.number, text.payload });
	}

	/**
	 * Sends still work after close, unlike JSR 120.
	 */
	public void close() {
	}

	/** Every message sent so far, oldest first, each as { number, text }. */
	public static Vector sent() {
		return SENT;
	}

	static final class Text implements TextMessage {
		final String number;
		String payload;

		Text(String number) {
			this.number = number;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}

// Stand-in for MicroEmulator's JSR-120 SMS connection org.microemu.cldc.sms.Connection (the class
// that Connector looks up for "sms://"; the one in microemu-jsr-120 2.0.3 opens null, so this one
// must come before that jar on the class path). Instead of a network it "sends" a text message by
// appending one line "<number>\t<text>" to the outbox file named by the system property
// lightpilot.sms.outbox (UTF-8). In the text, backslash, newline and carriage return are written
// as \\, \n and \r, so each message stays one line. Without the property send() throws
// IOException. Only text messages are sent; receiving is not supported.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	/** System property naming the outbox file. */
	public static final String OUTBOX_PROPERTY = "lightpilot.sms.outbox";

	private static final String SCHEME = "sms://";

	/** The URL the connection was opened with, e.g. "sms://+46701234567". */
	private String url;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!name.startsWith(SCHEME)) {
			throw new IllegalArgumentException("Not an sms URL: " + name);
		}
		Connection connection = new Connection();
		connection.url = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, url);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Only text messages are supported: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public void send(Message message) throws IOException {
		if (!(message instanceof TextMessage)) {
			throw new IllegalArgumentException("Only text messages are supported");
		}
		String address = message.getAddress();
		if (address == null || !address.startsWith(SCHEME) || address.length() == SCHEME.length()) {
			throw new IllegalArgumentException("No recipient: " + address);
		}
		String outbox = System.getProperty(OUTBOX_PROPERTY);
		if (outbox == null) {
			throw new IOException("No SMS outbox: system property " + OUTBOX_PROPERTY + " is not set");
		}
		String text = ((TextMessage) message).getPayloadText();
		StringBuffer line = new StringBuffer(address.substring(SCHEME.length())).append('\t');
		for (int i = 0; text != null && i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				line.append("\\\\");
			} else if (c == '\n') {
				line.append("\\n");
			} else if (c == '\r') {
				line.append("\\r");
			} else {
				line.append(c);
			}
		}
		line.append('\n');
		synchronized (Connection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
			try {
				out.write(line.toString());
			} finally {
				out.close();
			}
		}
	}

	public Message receive() throws IOException {
		throw new IOException("Receiving is not supported");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("Receiving is not supported");
	}

	public void close() throws IOException {
	}

	/** A text message as newMessage makes it. */
	private static class Text implements TextMessage {

		private String address;
		private String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		/** Messages are not received here, and the spec gives null for unsent ones. */
		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String data) {
			this.payload = data;
		}
	}
}

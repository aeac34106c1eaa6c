/*
 * Stand-in for the phone's SMS radio: a MessageConnection inside this JVM. "sms://:PORT" listens on
 * PORT; "sms://NUMBER:PORT" or "sms://NUMBER" sends. A message sent to any number is delivered to
 * the connection listening on its port (the number stands for this phone), queued until receive()
 * takes it; a message without a port reaches no listener. A port has one listener at a time.
 */
package smsradio;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class SmsConnection implements MessageConnection {

	/** Listening connections by port. */
	private static final Hashtable listening = new Hashtable();

	private final String number;
	private final String port;
	private final Vector queue = new Vector();
	private MessageListener listener;

	SmsConnection(String url) throws IOException {
		String[] parts = parse(url);
		number = parts[0];
		port = parts[1];
		if (number.length() == 0 && port.length() > 0) {
			if (listening.containsKey(port)) {
				throw new IOException("port " + port + " is in use");
			}
			listening.put(port, this);
		}
	}

	/** Splits "sms://NUMBER:PORT" into number and port, either of them possibly empty. */
	private static String[] parse(String url) throws IOException {
		if (url == null || !url.startsWith("sms://")) {
			throw new IOException("not an SMS address: " + url);
		}
		String rest = url.substring("sms://".length());
		int colon = rest.indexOf(':');
		if (colon == -1) {
			return new String[] { rest, "" };
		}
		return new String[] { rest.substring(0, colon), rest.substring(colon + 1) };
	}

	public Message newMessage(String type) {
		return newMessage(type, number.length() > 0 ? "sms://" + number + (port.length() > 0 ? ":" + port : "") : null);
	}

	public Message newMessage(String type, String address) {
		SmsMessage message = TEXT_MESSAGE.equals(type) ? (SmsMessage) new SmsMessage.Text() : new SmsMessage.Binary();
		message.setAddress(address);
		return message;
	}

	/**
	 * Always 1 in this stub, whatever the payload; WMA counts the segments needed, and gives 0 if
	 * the message can't be sent.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		synchronized (queue) {
			while (queue.isEmpty()) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException(e.toString());
				}
			}
			Message message = (Message) queue.elementAt(0);
			queue.removeElementAt(0);
			return message;
		}
	}

	public void send(Message message) throws IOException {
		String[] to = parse(message.getAddress());
		if (to[0].length() == 0) {
			throw new IOException("no number to send to: " + message.getAddress());
		}
		SmsConnection target = to[1].length() > 0 ? (SmsConnection) listening.get(to[1]) : null;
		if (target != null) {
			target.deliver(((SmsMessage) message).copy("sms://" + to[0] + ":" + to[1]));
		}
	}

	private void deliver(Message message) {
		synchronized (queue) {
			queue.addElement(message);
			queue.notifyAll();
		}
		MessageListener current = listener;
		if (current != null) {
			current.notifyIncomingMessage(this);
		}
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		this.listener = listener;
	}

	/**
	 * Only frees the port; later calls still work here, unlike GCF, where I/O after close throws
	 * IOException.
	 */
	public void close() throws IOException {
		if (listening.get(port) == this) {
			listening.remove(port);
		}
	}
}

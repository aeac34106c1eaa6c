/*
 * Test helper that launches the program in a headless emulator, the way the launcher does, and
 * stands in for a second phone that texts it on the program's port. waitFor polls a condition
 * until it holds or time runs out. The find methods pick a message out of a store's list by its
 * text. compress builds the binary payload of a compressed SMS: a first byte that adds the
 * language code and the message type, followed by the coder's bytes.
 */
package smszipper.main;

import static org.junit.Assert.fail;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ArithmeticCoder;
import unnamed.Holder;
import unnamed.LanguageUtils;
import unnamed.StoredMessage;

/** Starts the program as the launcher does and plays the other phone that texts it. */
final class Phone {
	static final String NUMBER = "5550100";

	interface Condition {
		boolean holds() throws Exception;
	}

	static Main start() throws Exception {
		// The record stores are kept in memory instead of on disk, and the named class provides
		// the SMS connection.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--impl", "smsradio.SmsRadio",
				"smszipper.main.Main" });
		// Waits for a non-null mainMenu, not just for the MIDlet, so startApp has finished before
		// any test uses it.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main && ((Main) MIDletBridge.getCurrentMIDlet()).mainMenu != null);
		return (Main) MIDletBridge.getCurrentMIDlet();
	}

	static void waitFor(Condition condition) throws Exception {
		// Checks every 50 ms for up to 20000 ms, then fails the test.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (RuntimeException e) {
				// a store's loadAll gives null while a message is being added to it: look again
			}
		}
		fail("timed out");
	}

	static StoredMessage find(StoredMessage[] all, String body) {
		for (int i = 0; i < all.length; i++) {
			if (all[i].body.equals(body)) {
				return all[i];
			}
		}
		return null;
	}

	static Holder find(Holder[] all, String text) {
		for (int i = 0; i < all.length; i++) {
			if (all[i].value.equals(text)) {
				return all[i];
			}
		}
		return null;
	}

	static byte[] compress(String language, int type, String text) throws Exception {
		// Order 2 is the same as Main.Compr_level's initial value.
		ArithmeticCoder coder = ArithmeticCoder.create(LanguageUtils.codebookPath(language), 2, 32768);
		coder.encode(text);
		byte[] coded = coder.toByteArray();
		byte[] payload = new byte[coded.length + 1];
		// For example, a German message of type 20 starts with German's code plus 20.
		payload[0] = (byte) (LanguageUtils.toLanguageCode(language) + type);
		System.arraycopy(coded, 0, payload, 1, coded.length);
		return payload;
	}

	static void sendBinary(byte[] payload) throws Exception {
		MessageConnection connection = (MessageConnection) Connector.open("sms://" + NUMBER + ":" + Main.SMS_PORT);
		BinaryMessage message = (BinaryMessage) connection.newMessage(MessageConnection.BINARY_MESSAGE);
		message.setPayloadData(payload);
		connection.send(message);
	}

	static void sendText(String text) throws Exception {
		MessageConnection connection = (MessageConnection) Connector.open("sms://" + NUMBER + ":" + Main.SMS_PORT);
		TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
		message.setPayloadText(text);
		connection.send(message);
	}
}

/*
 * Sends each kind of incoming SMS to one started program and checks where it ends up: plain text,
 * a compressed message with a sent time, a dated message, raw bytes, broken payloads, an unknown
 * language and a licence. Each test waits on the store it expects to change, because messages are
 * received on another thread.
 */
package smszipper.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.StoredMessage;

/** Each kind of incoming SMS, sent by another phone to the started program, reaches its place. */
public class ReceiveTest {
	private static Main main;

	@BeforeClass
	public static void start() throws Exception {
		main = Phone.start();
	}

	private static StoredMessage inboxMessage(String body) {
		return Phone.find(Main.SMS_Store.loadAll(), body);
	}

	private static StoredMessage waitForInbox(final String body) throws Exception {
		Phone.waitFor(() -> inboxMessage(body) != null);
		return inboxMessage(body);
	}

	/**
	 * Writes the low count bytes of value, highest first, as chars below 256. bytes(0x1234, 2)
	 * gives the chars 0x12 and 0x34.
	 */
	private static String bytes(long value, int count) {
		StringBuffer text = new StringBuffer();
		for (int i = count - 1; i >= 0; i--) {
			text.append((char) ((value >> (8 * i)) & 0xff));
		}
		return text.toString();
	}

	@Test
	public void plainTextLandsInTheInboxWithItsSender() throws Exception {
		Phone.sendText("plain words");
		assertEquals(Phone.NUMBER, waitForInbox("plain words").address);
	}

	@Test
	public void type20KeepsTheSentDateFromItsTwoTimeBytes() throws Exception {
		Phone.sendBinary(Phone.compress("German", 20, bytes(0x1234, 2) + "Bis heute Abend"));
		StoredMessage message = waitForInbox("Bis heute Abend");
		// The two bytes carry seconds, stored as milliseconds: 0x1234 * 1000 = 4660000.
		assertEquals(0x1234 * 1000L, message.sentDate);
		assertEquals(20, message.flags);
	}

	@Test
	public void type40WaitsInTheDatedStoreUntilItsTime() throws Exception {
		// Four-byte times in seconds: one an hour ahead and one a minute ago.
		long future = System.currentTimeMillis() / 1000 + 3600;
		long past = System.currentTimeMillis() / 1000 - 60;
		Phone.sendBinary(Phone.compress("English", 40, bytes(future, 4) + "later"));
		Phone.waitFor(() -> Main.Dated_Store.list().length == 1);
		Phone.sendBinary(Phone.compress("English", 40, bytes(past, 4) + "now"));
		Phone.waitFor(() -> Main.Dated_Store.list().length == 2);

		// Called directly rather than waiting for the timer; only the message whose time has
		// passed moves to the inbox.
		main.deliverDatedMessages();

		assertEquals(past * 1000, inboxMessage("now").timestamp);
		assertNull(inboxMessage("later"));
		StoredMessage[] waiting = Main.Dated_Store.list();
		assertEquals(1, waiting.length);
		assertEquals("later", waiting[0].body);
		assertEquals(future * 1000, waiting[0].timestamp);
	}

	@Test
	public void type60IsStoredAsItsBytes() throws Exception {
		Phone.sendBinary(new byte[] { 61, 'r', 'a', 'w' });
		assertEquals(60, waitForInbox("raw").flags);
	}

	@Test
	public void aMessageThatFailsDoesNotStopTheNextOnes() throws Exception {
		// Two bytes are too short for a four-byte time. Each broken message is followed by a plain
		// one, to show that receiving carries on.
		Phone.sendBinary(Phone.compress("English", 40, "ab"));
		Phone.sendText("after a dated one too short for its time");
		waitForInbox("after a dated one too short for its time");
		Phone.sendBinary(new byte[0]);
		Phone.sendText("after an empty one");
		waitForInbox("after an empty one");
	}

	@Test
	public void anUnknownLanguageIsKeptUndecodedWithANoticeInTheInbox() throws Exception {
		// The first byte names no known language, so the bytes are kept and a notice is put in the
		// inbox instead.
		Phone.sendBinary(new byte[] { 9, 1, 2, 3 });
		Phone.waitFor(() -> Main.UndecodedSMS_Store.store.getNumRecords() == 1);
		waitForInbox("This SMS was encoded in 9. Download the full version of SMSzipper");
	}

	@Test
	public void aLicenceIsDecodedIntoRecordOneOfTheLicenseStore() throws Exception {
		byte[] coded = Phone.compress("English", 0, "premium");
		// The payload is the bytes 100 and ';' followed by the coded text without its leading type
		// byte, and the licence record should read back as "100;premium".
		byte[] payload = new byte[coded.length + 2];
		payload[0] = 100;
		payload[1] = ';';
		System.arraycopy(coded, 1, payload, 2, coded.length - 1);
		Phone.sendBinary(payload);
		final RecordStore licenses = RecordStore.openRecordStore("LicenseStore", false);
		Phone.waitFor(() -> licenses.getRecordSize(1) > 0);
		assertEquals("100;premium", new String(licenses.getRecord(1)));
	}
}

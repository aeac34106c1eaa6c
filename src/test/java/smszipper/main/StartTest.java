/*
 * Starts the program once and checks that its labels are in English and that a compressed SMS from
 * the other phone reaches the inbox decoded, with its sender.
 */
package smszipper.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.StoredMessage;

public class StartTest {

	@Test
	public void startsInEnglishAndDecodesACompressedSmsIntoTheInbox() throws Exception {
		Main main = Phone.start();
		assertEquals("Exit", main.exitCommand.getLabel());

		Phone.sendBinary(Phone.compress("English", 0, "Can you call me when you get home tonight?"));

		Phone.waitFor(() -> Main.SMS_Store.loadAll().length == 1);
		StoredMessage received = Main.SMS_Store.loadAll()[0];
		assertEquals("Can you call me when you get home tonight?", received.body);
		assertEquals(Phone.NUMBER, received.address);
	}
}
